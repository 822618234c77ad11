/*
 * One shared, synchronized list that screens are added to and removed from; finishAll asks every
 * listed screen to finish.
 */
package com.jaltatia.tpplc.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's open screens, in the order they were created.
 */
public class ActivityStack {
	private static final ActivityStack instance = new ActivityStack();
	private final List<Activity> activities = new ArrayList<Activity>();

	public static ActivityStack getInstance() {
		return instance;
	}

	public synchronized void register(Activity activity) {
		// A screen registered twice appears twice, and each unregister removes one entry.
		activities.add(activity);
	}

	public synchronized void unregister(Activity activity) {
		activities.remove(activity);
	}

	public synchronized int size() {
		return activities.size();
	}

	public void finishAll() {
		List<Activity> open;
		synchronized (this) {
			// The copy is taken under the lock and finish is called outside it. A screen that
			// unregisters during the loop therefore cannot change the list being iterated.
			open = new ArrayList<Activity>(activities);
		}
		for (Activity activity : open) {
			activity.finish();
		}
	}
}
