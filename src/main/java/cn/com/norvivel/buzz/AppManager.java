package cn.com.norvivel.buzz;

import android.app.Activity;
import android.content.Context;

import java.util.Stack;

/**
 * The stack of the app's open activities (each adds itself in onCreate).
 */
public class AppManager {

	private static AppManager instance;
	private final Stack<Activity> activityStack = new Stack<Activity>();

	private AppManager() {
	}

	public static synchronized AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.remove(activity);
		activityStack.add(activity);
	}

	/** Removes the activity from the stack and finishes it unless it is already finishing. */
	public void finishActivity(Activity activity) {
		if (activity != null) {
			activityStack.remove(activity);
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/** Finishes the activities above the topmost one of the given class. */
	public void finishToActivity(Class<?> cls) {
		for (int i = activityStack.size() - 1; i >= 0; i--) {
			if (activityStack.get(i).getClass().equals(cls)) {
				while (activityStack.size() > i + 1) {
					finishActivity(activityStack.peek());
				}
				return;
			}
		}
	}

	/** Leaves the app by finishing every tracked activity; the process itself is left alone. */
	public void AppExit(Context context) {
		while (!activityStack.isEmpty()) {
			finishActivity(activityStack.peek());
		}
	}
}
