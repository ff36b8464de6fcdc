// Stand-in for the maker's CMS ad service; has no ads of its own.
// A banner, native ad or interstitial exists only where a test or a run handed one in through
// the offer* hooks; callbacks are posted to the main looper so they never re-enter onResume.
package com.kovacnicaCmsLibrary;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.kovacnicaCmsLibrary.models.ads.CMSAd;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CMSMain {

	/** Callbacks of the service; empty defaults, screens override the ones they need. */
	public interface CMSMainInterface {
		default void cmsStarted() {}
		default void optionsReady() {}
		default void dataReady() {}
		default void allSelected() {}
		default void allSelectedFromGallery() {}
		default void allSelectedFromResources() {}
		default void bannerAvaiableForActionID(String actionID) {}
		default void bannerUnavaibleForActionID(String actionID) {}
		default void nativeAvaiableForActionID(String actionID) {}
		default void nativeUnavaiableForActionID(String actionID) {}
		default void nativeDidClick(String adID) {}
		default void startInterstitialAvaiableForActionID(String actionID) {}
		default void startInterstitialUnavaiableForActionID(String actionID) {}
		default void takeoverADdisplayedForActionID(String actionID) {}
		default void takeoverADhiddenForActionID(String actionID) {}
		default void videoRewardedForActionID(String actionID) {}
		default void videoRewardedAvaiableForActionID(String actionID) {}
		default void videoRewardedUnavaiableForActionID(String actionID) {}
	}

	/** Start action id; null means the app's string resource cms_app_start. */
	public static String startActionID;

	private static boolean started, startReported, nativeUsed;
	private static Activity current;
	private static CMSMainInterface listener;
	private static CMSAd nativeAd;
	private static final Map<String, ViewGroup> banners = new HashMap<>();
	private static final Set<String> interstitials = new HashSet<>();

	public static void offerBanner(String actionID, ViewGroup view) {
		banners.put(actionID, view);
	}

	public static void offerNativeAd(CMSAd ad) {
		nativeAd = ad;
		nativeUsed = false;
	}

	public static void offerInterstitial(String actionID) {
		interstitials.add(actionID);
	}

	public static void reset() {
		started = startReported = nativeUsed = false;
		current = null;
		listener = null;
		nativeAd = null;
		startActionID = null;
		banners.clear();
		interstitials.clear();
	}


	public static void startCMS(boolean fromServer, boolean crossPromotion) {
		started = true;
		startReported = false;
	}

	public static void resume(final Activity activity, final CMSMainInterface l) {
		current = activity;
		listener = l;
		post(new Runnable() {
			@Override
			public void run() {
				report(activity, l);
			}
		});
	}

	public static void pause(Activity activity) {
		if (current == activity) {
			current = null;
			listener = null;
		}
	}

	public static ViewGroup bannerViewForActionID(Activity activity, String actionID) {
		ViewGroup v = banners.get(actionID);
		// A banner moves between screens, so it leaves its old parent first.
		if (v != null && v.getParent() instanceof ViewGroup)
			((ViewGroup) v.getParent()).removeView(v);
		return v;
	}

	public static boolean isADreadyForActionID(Activity activity, String actionID) {
		return interstitials.contains(actionID);
	}

	public static boolean showInterstitialForActionID(Activity activity, String actionID) {
		return show(activity instanceof CMSMainInterface ? (CMSMainInterface) activity : listener, actionID);
	}

	public static boolean showExitInterstitialForActionID(Activity activity, String actionID) {
		return showInterstitialForActionID(activity, actionID);
	}

	public static CMSAd getNativeAdForActionID(Context context, String actionID) {
		return nativeAd;
	}

	public static void nativeAdUsed(Context context, String adID) {
		if (nativeAd != null)
			nativeUsed = true;
	}

	public static boolean shouldRemoveNativeAd() {
		return nativeUsed;
	}

	/** Called by CMSAd when a registered view is clicked. */
	public static void adClicked(String adID) {
		if (listener != null)
			listener.nativeDidClick(adID);
	}


	private static void report(Activity a, CMSMainInterface l) {
		if (listener != l)
			return; // paused or replaced before the post ran
		if (started && !startReported) {
			startReported = true;
			String start = startActionID != null ? startActionID : resourceAction(a, "cms_app_start");
			l.cmsStarted();
			if (interstitials.contains(start)) {
				l.startInterstitialAvaiableForActionID(start);
				show(l, start);
			} else {
				l.startInterstitialUnavaiableForActionID(start);
			}
			return;
		}
		String banner = resourceAction(a, "cms_banner");
		if (banners.containsKey(banner))
			l.bannerAvaiableForActionID(banner);
		else
			l.bannerUnavaibleForActionID(banner);
		if (nativeAd != null)
			l.nativeAvaiableForActionID(resourceAction(a, "cms_native"));
	}

	private static boolean show(final CMSMainInterface l, final String actionID) {
		if (l == null || !interstitials.remove(actionID))
			return false;
		l.takeoverADdisplayedForActionID(actionID);
		post(new Runnable() {
			@Override
			public void run() {
				l.takeoverADhiddenForActionID(actionID);
			}
		});
		return true;
	}

	/** The app's action id stored in a string resource, or the name itself when it has none. */
	private static String resourceAction(Context c, String name) {
		int id = c.getResources().getIdentifier(name, "string", c.getPackageName());
		return id == 0 ? name : c.getString(id);
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
