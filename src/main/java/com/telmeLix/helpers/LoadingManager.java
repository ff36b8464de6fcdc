package com.telmeLix.helpers;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Full-screen loading view shown while the ad service starts. It closes when the start
 * interstitial is known to be available or not, or after a timeout, and then tells the listener.
 */
public class LoadingManager {

	public interface ILoadingManagerCallback {
		void onLoadingHidden();
	}

	/**
	 * After 8 s the view closes on its own, even if the ad service never answers.
	 */
	private static final long TIMEOUT_MS = 8000;
	private static LoadingManager instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * This is posted on the main looper, so hide always runs on the UI thread.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};
	private ILoadingManagerCallback listener;
	private View loadingView;
	private boolean hiddenBefore;

	public static synchronized LoadingManager getInstance() {
		if (instance == null)
			instance = new LoadingManager();
		return instance;
	}

	public void setLoadingManagerListener(ILoadingManagerCallback listener) {
		this.listener = listener;
	}

	/** Shows the loading view over the activity for the given ad action. */
	public void onCreate(Activity activity, String action) {
		show(activity, action);
	}

	/** The ad service (re)started: shows the loading view again only when asked and it was closed before. */
	public void cmsStarted(Activity activity, String action, boolean showAgain) {
		// The view is not shown on a first start, because hiddenBefore is still false, and not
		// while one is already up.
		if (showAgain && hiddenBefore && loadingView == null)
			show(activity, action);
	}

	public void startInterstitialAvaiableForActionID() {
		hide();
	}

	public void startInterstitialUnavaiableForActionID() {
		hide();
	}

	private void show(Activity activity, String action) {
		// Any view still up is removed first, so two loading views never stack.
		removeView();
		FrameLayout frame = new FrameLayout(activity);
		frame.setBackgroundColor(Color.argb(200, 0, 0, 0));
		// Swallows touches meant for the screen below
		frame.setClickable(true);
		frame.addView(new ProgressBar(activity), new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		activity.addContentView(frame, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		loadingView = frame;
		Log.d("LoadingManager", "loading for " + action);
		// The timeout is restarted, so only the latest show's 8 s count.
		handler.removeCallbacks(timeout);
		handler.postDelayed(timeout, TIMEOUT_MS);
	}

	private void hide() {
		handler.removeCallbacks(timeout);
		if (loadingView != null) {
			removeView();
			hiddenBefore = true;
		}
		// The listener hears every hide, so a timeout followed by a late ad answer reaches it
		// twice.
		if (listener != null)
			listener.onLoadingHidden();
	}

	private void removeView() {
		if (loadingView != null && loadingView.getParent() instanceof ViewGroup)
			((ViewGroup) loadingView.getParent()).removeView(loadingView);
		// The reference is cleared even when the view had no parent, so cmsStarted sees it as
		// closed.
		loadingView = null;
	}
}
