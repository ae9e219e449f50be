package com.alrelia.todaychina;

import android.app.Activity;
import android.content.Context;

import java.util.Stack;

/**
 * The app's open activities, in the order they were created.
 */
public class ActiivtyStack {
	private static ActiivtyStack instance;
	/**
	 * java.util.Stack synchronizes each call, but the exitApp loop as a whole is not atomic.
	 */
	private final Stack<Activity> activities = new Stack<Activity>();

	public static synchronized ActiivtyStack getAcitvityManager() {
		if (instance == null) instance = new ActiivtyStack();
		return instance;
	}

	/**
	 * Duplicates are not checked, so pushing the same activity twice keeps two entries.
	 */
	public void pushActivity(Activity activity) {
		activities.add(activity);
	}

	/** Takes the activity off the stack and finishes it. */
	public void popActivity(Activity activity) {
		if (activity == null) return;
		// Removing before finish keeps exitApp's peek loop from meeting this activity again.
		activities.remove(activity);
		if (!activity.isFinishing()) activity.finish();
	}

	/** Leaves the stack without finishing, for an activity that is already going away. */
	public void removeActivity(Activity activity) {
		// For onDestroy, where calling finish again is not needed.
		activities.remove(activity);
	}

	/** Finishes every activity and ends the app. */
	public void exitApp(Context context) {
		while (!activities.isEmpty()) popActivity(activities.peek());
	}
}
