package com.zalnolio.cloudcc;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * activity manager for screen shot
 */
public class CCHelperActivityManager {
	private static CCHelperActivityManager instance;
	private CCHelperLogger logger;
	/**
	 * Started activities, most recently started first, without duplicates.
	 */
	private List<Activity> activities;
	private Map<Activity, ScreenShotCallback> activityScreenShotCallbacks;
	/**
	 * Entries whose dialog is no longer showing are pruned each time a screen shot is taken.
	 */
	private Map<Dialog, ScreenShotCallback> dialogScreenShotCallbacks;
	private TopView topView;
	private Activity resumedActivity;
	private Activity topViewActivity;

	public CCHelperActivityManager() {
		logger = CCHelperLogger.getInstance();
		activities = Collections.synchronizedList(new LinkedList<Activity>());
		activityScreenShotCallbacks = Collections
				.synchronizedMap(new HashMap<Activity, ScreenShotCallback>());
		dialogScreenShotCallbacks = Collections
				.synchronizedMap(new HashMap<Dialog, ScreenShotCallback>());
	}

	public static CCHelperActivityManager getInstance() {
		synchronized (CCHelperActivityManager.class) {
			if (instance == null) {
				instance = new CCHelperActivityManager();
			}
			return instance;
		}
	}

	synchronized void setResumedActivity(Activity activity) {
		resumedActivity = activity;
	}

	synchronized Activity getResumedActivity() {
		return resumedActivity;
	}

	synchronized void clearResumedActivity(Activity activity) {
		if (resumedActivity == activity) {
			resumedActivity = null;
		}
	}

	synchronized void addActivity(Activity activity) {
		if (activity != null) {
			if (!activities.contains(activity)) {
				// Inserted at index 0 so that get(0) is the newest started activity, which
				// getScreenShot falls back to.
				activities.add(0, activity);
			}
			addTopView(activity);
		}
	}

	synchronized void removeActivity(Activity activity) {
		if (activity != null) {
			if (activities.contains(activity)) {
				activities.remove(activity);
			}
			removeTopView(activity);
		}
	}

	/**
	 * add customization activity screen callback
	 * 
	 * @param activity
	 *            the activity return the screen image
	 * @param callback
	 *            when called getScreenShot() method callback will be executed
	 */
	public synchronized void addScreenShotCallbackForActivity(
			Activity activity, ScreenShotCallback callback) {
		// Replaces any earlier callback for this activity. A null callback is allowed and means
		// the decor view is captured.
		if (activityScreenShotCallbacks.containsKey(activity)) {
			activityScreenShotCallbacks.remove(activity);
		}
		activityScreenShotCallbacks.put(activity, callback);
	}

	/**
	 * remove customization activity callback
	 */
	public synchronized void removeScreenShotCallbackForActivity(
			Activity activity) {
		if (activityScreenShotCallbacks.containsKey(activity)) {
			activityScreenShotCallbacks.remove(activity);
		}
	}

	/**
	 * add customization dialog screen callback; while the dialog shows it is drawn on top of the
	 * screen shot (a null callback captures its decor view)
	 */
	public synchronized void addScreenShotCallbackForDialog(Dialog dialog,
			ScreenShotCallback callback) {
		dialogScreenShotCallbacks.put(dialog, callback);
	}

	/**
	 * get android current software interface screen capture.
	 */
	public synchronized Bitmap getScreenShot() {
		// Prefers the resumed activity, then the newest started one, and returns null when there
		// is neither. If a callback or capture throws, null is returned and no dialog is drawn.
		Bitmap screenShot = null;
		Activity currentActivity = resumedActivity;
		try {
			if (currentActivity != null) {
				screenShot = getActivityScreenShot(currentActivity);
			} else if (!activities.isEmpty()) {
				screenShot = getActivityScreenShot(activities.get(0));
			}
		} catch (Exception e) {
			logger.d("getScreenShot:" + e.getMessage());
			return null;
		}
		return addDialogsToScreenShot(screenShot);
	}

	/**
	 * add the top view to the window of the given activity
	 */
	private void addTopView(Activity activity) {
		// The top view is attached to at most one activity window at a time. Attaching to a new
		// activity first detaches it from the old one.
		if (topView == null || topViewActivity == activity) {
			return;
		}

		if (topViewActivity != null) {
			removeTopView(topViewActivity);
			// removeTopView does not reset the owner, so it is cleared here.
			topViewActivity = null;
		}

		if (activity == null) {
			return;
		}

		WindowManager windowManager = activity.getWindowManager();
		if (windowManager == null) {
			return;
		}

		try {
			Log.d("xxx", "addActiviyTopView:" + activity);
			windowManager.addView(topView, topView.getWindowManagerLayoutParams());
			// The owner is recorded only after addView succeeds, so a failed add leaves no owner.
			topViewActivity = activity;
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("xxx", "addActiviyTopView:" + e.getMessage());
		}
	}

	/**
	 * remove the top view from the window of the given activity
	 */
	private void removeTopView(Activity activity) {
		if (topView == null) {
			return;
		}

		// Only the activity that currently holds the top view can detach it.
		if (activity != topViewActivity) {
			return;
		}

		if (activity == null) {
			return;
		}

		WindowManager windowManager = activity.getWindowManager();
		if (windowManager == null) {
			return;
		}

		try {
			Log.d("xxx", "removeActiviyTopView:" + activity);
			windowManager.removeViewImmediate(topView);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("xxx", "removeActiviyTopView:" + activity);
		}
	}

	private void removeDismissedDialogs() {
		Iterator<Map.Entry<Dialog, ScreenShotCallback>> iterator = dialogScreenShotCallbacks
				.entrySet().iterator();
		while (iterator.hasNext()) {
			Dialog dialog = iterator.next().getKey();
			if (dialog == null || !dialog.isShowing()) {
				iterator.remove();
			}
		}
	}

	/**
	 * draws the overlay onto the basic bitmap at the given position
	 * 
	 * @return the basic bitmap, or null if it is missing or recycled
	 */
	private Bitmap drawOverlay(Bitmap basic, Bitmap overlay, float overlayX,
			float overalyY) {
		// If there is no usable base, the overlay is recycled and null is returned. Otherwise the
		// overlay is drawn into basic in place, and Canvas requires basic to be mutable.
		if (basic == null || basic.isRecycled()) {
			if (overlay != null) {
				overlay.recycle();
			}
			basic = null;
		} else if (overlay != null && !overlay.isRecycled()) {
			Canvas screenCanvas = new Canvas(basic);
			screenCanvas.save();
			screenCanvas.drawBitmap(overlay, overlayX, overalyY, null);
			screenCanvas.restore();
		}
		return basic;
	}

	/**
	 * draws the first showing dialog onto the screen shot
	 */
	private Bitmap addDialogsToScreenShot(Bitmap screen) {
		removeDismissedDialogs();
		if (dialogScreenShotCallbacks.isEmpty()) {
			return screen;
		}

		Dialog[] dialogs = dialogScreenShotCallbacks.keySet().toArray(new Dialog[0]);
		if (dialogs == null || dialogs.length <= 0) {
			return screen;
		}

		Bitmap basic = screen;
		// Only one dialog is drawn. With several dialogs, HashMap key order decides which one.
		Dialog dialog = dialogs[0];
		ScreenShotCallback callback = dialogScreenShotCallbacks.get(dialog);
		if (dialog != null) {
			Bitmap d = getDialogScreenShot(dialog, callback);
			WindowManager.LayoutParams params = dialog.getWindow()
					.getAttributes();
			// The dialog image is placed at the x and y offsets from its window attributes.
			basic = drawOverlay(basic, d, params.x, params.y);
		}
		return basic;
	}

	private Bitmap getDialogScreenShot(Dialog dialog, ScreenShotCallback callback) {
		Bitmap screenShot = null;
		// A callback's bitmap is preferred; if the callback returns null, the dialog's decor view
		// is captured instead.
		if (callback != null) {
			screenShot = callback.getScreenShot();
			if (screenShot == null) {
				screenShot = captureDialogView(dialog);
			}
		} else {
			screenShot = captureDialogView(dialog);
		}
		return screenShot;
	}

	/**
	 * get specified activity interface.
	 */
	private Bitmap getActivityScreenShot(Activity activity) {
		Bitmap screenShot = null;
		// Same rule for activities: a missing or null callback, or a null result, falls back to
		// capturing the decor view.
		if (activityScreenShotCallbacks.containsKey(activity)) {
			ScreenShotCallback callback = activityScreenShotCallbacks
					.get(activity);
			if (callback == null) {
				screenShot = captureActivityView(activity);
			} else {
				screenShot = callback.getScreenShot();
				if (screenShot == null) {
					// call getScreenShot() method return nothing
					screenShot = captureActivityView(activity);
				}
			}
		} else {
			screenShot = captureActivityView(activity);
		}
		return screenShot;
	}

	private Bitmap captureActivityView(Activity activity) {
		Bitmap screenShot = null;
		if (activity != null) {
			Window window = activity.getWindow();
			if (window != null) {
				View decorView = window.getDecorView();
				if (decorView != null) {
					screenShot = captureView(decorView);
				}
			}
		}
		return screenShot;
	}

	private Bitmap captureDialogView(Dialog dialog) {
		Bitmap screenShot = null;
		if (dialog != null) {
			Window window = dialog.getWindow();
			if (window != null) {
				View decorView = window.getDecorView();
				if (decorView != null) {
					screenShot = captureView(decorView);
				}
			}
		}
		return screenShot;
	}

	/**
	 * capture special view.
	 */
	private Bitmap captureView(View specialView) {
		Bitmap specialViewBitmap = null;
		if (specialView != null) {
			specialView.setDrawingCacheEnabled(true);
			Bitmap viewBitmap = specialView.getDrawingCache();
			// When no cache can be built, null is returned and the drawing cache stays enabled.
			if (viewBitmap == null) {
				logger.e("failed getViewBitmap(" + specialView + ")");
			} else {
				specialViewBitmap = Bitmap.createBitmap(viewBitmap);
				specialView.destroyDrawingCache();
			}
		}
		return specialViewBitmap;
	}

	public interface ScreenShotCallback {
		/**
		 * callback sdk for screen capture. Interface return Bitmap final
		 * screen`s shot
		 */
		Bitmap getScreenShot();
	}
}
