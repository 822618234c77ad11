/*
 * Handler that passes each message to a listener held only by a weak reference, so it does not
 * keep the listener alive; after stop, messages are logged and dropped.
 */
package com.jaltatia.tpplc.core2;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class StaticHandler extends Handler {
  public boolean destroyed = false;

  WeakReference<MessageListener> listenerRef;

  public interface MessageListener {
    public void onMessage(Message msg);
  }

  public StaticHandler(MessageListener l) {
    super();
    listenerRef = new WeakReference<MessageListener>(l);
  }

  private boolean stopped = false;

  public void stop() {
    stopped = true;
  }

  @Override
  public void handleMessage(Message msg) {
    if(stopped) {
      Log.d("StaticHandler", "got message, but the handler is stopped!");
      return;
    }
    // If the listener has already been collected, the message is silently ignored.
    MessageListener l = listenerRef.get();
    if (l != null) {
      l.onMessage(msg);
    }
  }
}
