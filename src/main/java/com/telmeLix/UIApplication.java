/*
 * Application entry point that starts the CMS library, measures the screen and sets up the shared
 * image loader before any screen runs. onCreate calls getScreenSizeInInches, which fills the
 * static size fields (screenInches, inches, scale, WIDTH, HEIGHT) that other code reads without a
 * Context. The static helpers isOnline, checkForNative and getNativeColor can be called from
 * anywhere; the last two read their values from the Constants store.
 */
package com.telmeLix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.facebook.ads.AdSettings;
import com.kovacnicaCmsLibrary.CMSMain;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.telmeLix.models.Constants;

public class UIApplication extends MultiDexApplication{
	public static double screenInches = 0;
	public static float scale;
	public static float HEIGHT, WIDTH;
	/**
	 * Diagonal in inches taken from the resource display metrics; getScreenSizeInInches computes
	 * it separately from its return value.
	 */
	public static double inches;

	@Override
	public void onCreate() {
		super.onCreate();
		// Each flag is true only when its string resource equals "YES", ignoring case.
		CMSMain.startCMS(getString(R.string.CMSfromServer).equalsIgnoreCase("YES"),
				getString(R.string.crossPromotion).equalsIgnoreCase("YES"));
			// Called here for its side effects as well: it sets scale, inches, WIDTH and HEIGHT.
			screenInches = getScreenSizeInInches(getApplicationContext());
		initImageLoader();
		AdSettings.addTestDevice("a302a2748dcefebce1d62e1a840a4bca");

        AdSettings.addTestDevice("eca12d540a2116eb962fcc28091cbef5");

        AdSettings.addTestDevice("410280d2fe58bdb324d418d17bdab050");

        AdSettings.addTestDevice("537DB7B75D936D3B9309FC171CF732C6");

        AdSettings.addTestDevice("0EAB152358A5F1232120F3EFB1A0841E");

        AdSettings.addTestDevice("80608fe8c3da50845a0e08546055d102");

        AdSettings.addTestDevice("39563592f187877aa63ce28e45d6117b");

        AdSettings.addTestDevice("359746c9dfa1876653770890d5b0570b");

        AdSettings.addTestDevice("a9b19d8b7cfeec38285c70b0ea7c0cd8");
	}



	/**
	 * ImageLoader must be initialised once before any load. RGB_565 stores no alpha and uses half
	 * the memory of ARGB_8888, and the weak memory cache lets the GC reclaim cached bitmaps.
	 */
	private void initImageLoader() {
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
        		.cacheOnDisc(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions).memoryCache(new WeakMemoryCache());

        ImageLoaderConfiguration config = builder.build();
        ImageLoader.getInstance().init(config);
    }

	/**
	 * The return value is the diagonal from the window's default display. For example, 1080x1920
	 * at 480 dpi gives 2.25 and 4.0 inches, and sqrt(5.0625 + 16) ≈ 4.59.
	 */
	public static double getScreenSizeInInches(Context context) {
		double x = 0, y = 0, wi = 0, hi = 0;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		int dens = dm.densityDpi;
		wi = (double) width / (double) dens;
		hi = (double) height / (double) dens;
		x = Math.pow(wi, 2);
		y = Math.pow(hi, 2);

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		inches = Math.sqrt(metrics.widthPixels * metrics.widthPixels + metrics.heightPixels * metrics.heightPixels) / metrics.densityDpi;

		// larger screens get a bigger scale factor
		scale = context.getResources().getDisplayMetrics().density;
		// The density is doubled above 9 inches and raised by half above 6. With a density of 2.0,
		// a 10-inch screen gets 4.0, a 7-inch screen 3.0, and a 5-inch screen stays at 2.0.
		if(inches > 9){
			scale = scale*2;	
		}else if(inches>6){
			scale = (float) (scale*1.5);
		}


		Display display = wm.getDefaultDisplay();
		WIDTH=display.getWidth();
		HEIGHT=display.getHeight();

		return Math.sqrt(x + y);


	}

	public static boolean isOnline(Context con) {
		ConnectivityManager cm = (ConnectivityManager) con
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns true only when there is an active network and it reports itself connected; with
		// no network at all it returns false.
		return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
	}


	/**
	 * True when the key is absent or its value is exactly "YES"; unlike onCreate, this comparison
	 * is case-sensitive.
	 */
	public static boolean checkForNative(String viId, Context context){
		return Constants.getInstance(context).getValue(viId)==null ||  Constants.getInstance(context).getValue(viId).equals("YES");
	}

	public static int getNativeColor(Context context){
		// Defaults to opaque white. "nativeTextColor" is preferred over "nativeAdsTextColor", and
		// the value is stored without '#', e.g. "FF0000" gives red. A value that fails to parse is
		// swallowed, so white is kept.
		int color = 0xffffffff;
		try {
			if(Constants.getInstance(context).getValue("nativeTextColor") != null) {
				color = Color.parseColor("#" + Constants.getInstance(context).getValue("nativeTextColor"));
			}else if(Constants.getInstance(context).getValue("nativeAdsTextColor") != null) {
				color = Color.parseColor("#" + Constants.getInstance(context).getValue("nativeAdsTextColor"));
			}
		}catch (Exception e){
		}

		return color;
	}

}
