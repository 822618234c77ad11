/*
 * Gives each fragment its own StaticHandler with the fragment as listener: the handler is created
 * in onCreate, and in onDestroy it is stopped and flagged destroyed. Subclasses override the empty
 * onMessage to handle what it delivers.
 */
package com.jaltatia.tpplc.core2;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.jaltatia.tpplc.R;

public class BaseFragment extends Fragment implements StaticHandler.MessageListener {

    protected StaticHandler messageHandler;

    public void startActivityWithTransition(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
        // overridePendingTransition has to come right after the start call so the two slide
        // animations replace the default transition for that launch.
        getActivity().overridePendingTransition(R.anim.translate_between_interface_right_in, R.anim.translate_between_interface_left_out);
    }

    @Override
    public void onMessage(Message msg){
    	
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageHandler = new StaticHandler(this);
    }
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	messageHandler.stop();
    	messageHandler.destroyed = true;
    }


}
