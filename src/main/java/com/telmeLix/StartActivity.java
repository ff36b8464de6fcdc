/*
 * Runs the start screen and links its ad and loading callbacks to the launch of other screens. CMS
 * callbacks forward start events to the LoadingManager, and they set initDone through init() when
 * the start interstitial closes or the loading screen hides. A screen is launched by
 * startNewActivity, which stores the target class and finish flag in fields and then checks the
 * storage permission. startTarget opens that screen once the permission is granted, whether it was
 * already held, granted in the system dialog, or granted in the app's settings page. Banner
 * callbacks act only when Resources.isMultiDerivats is set.
 */
package com.telmeLix;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.kovacnicaCmsLibrary.CMSFragmentActivity;
import com.kovacnicaCmsLibrary.CMSMain;
import com.kpn.KPNMain;
import com.telmeLix.helpers.LoadingManager;
import com.telmeLix.helpers.appHelpers.TelmeLix;
import com.telmeLix.helpers.appHelpers.Resources;
import com.telmeLix.models.Constants;

public class StartActivity extends CMSFragmentActivity implements LoadingManager.ILoadingManagerCallback {

	/**
	 * Set to true in onCreate and again in onResume when the user returns from another screen.
	 */
	public static boolean STILL_ALIVE = true;		//when app is started it's alive

	RelativeLayout adView;

	boolean isFreeEdit, isBlender, isMirror, isPip, 
	isFaceSwap, isSplash, isCollage, isBackgroundEraser;
	
	ImageView freeEdit, blender, mirror, pip, faceSwap, 	//components in main screen
	splash, collage, backgroundEraser;

	/**
	 * Sent as the "path_share" extra by startTarget, then cleared, so only the next launched
	 * screen receives it.
	 */
	String pathFromShare;									//if user open activity from sharing

	LinearLayout optionHolder;

	//for multiderivats
	int numberOfEnabled;
	final int FREE_EDIT = 0, BLENDER = 1, MIRROR = 2, PIP = 3, FACE_SWAP = 4, SPLASH = 5,
			COLLAGE = 6, BACKGROUND_ERASER = 7;

	/**
	 * Cleared in onResume when the user comes back from another screen.
	 */
	boolean clicked = false;								//check if user click more then one time
	
	/**
	 * startTarget reads this after the permission flow, which may end in a later callback, so it
	 * must be set before checkPermissionAndRun runs.
	 */
	boolean finishAfter = false;							//after start new activity finish or not

	//listener that does nothing on click
	public DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Constants.resetSettings();							//once app is started, constants are cleared and resetted to default values
		Constants.getInstance(getApplicationContext());		//constans for getting values outside this activity

		STILL_ALIVE = true;
	}

	@Override
	public void cmsStarted() {
		super.cmsStarted();

		// Passes this activity as the callback and the start action ID. The last argument is true
		// only when the config value "showLoadingAfterCMSRestart" equals "YES" in any case, e.g.
		// "yes" gives true and "NO" gives false.
		LoadingManager.getInstance().cmsStarted(this, 
			getString(R.string.cms_app_start), 
			Constants.getInstance(this).getValue("showLoadingAfterCMSRestart").equalsIgnoreCase("YES"));

	}

	/**
	 * The two callers shown check this before calling init, so through them it runs at most once
	 * per activity instance.
	 */
	boolean initDone = false;
	
	//called from LoadingManager
	public void init() {
		initDone = true;

	}
	
	@Override
	public void onResume() {
		// Runs when any of the three return flags is set: it marks the app alive again, restores
		// default settings and allows clicks again.
		if(TelmeLix.backFromMain || TelmeLix.backFromEditor || TelmeLix.backFromFinish) {

			STILL_ALIVE = true;

			Constants.resetSettings();

			TelmeLix.backFromMain = false;

			clicked = false;
		}	

		super.onResume();
	}

	@Override
	public void bannerAvaiableForActionID(String actionID) {		//from CMS
		// Outside multi-derivative builds the banner is ignored and super is not called either.
		if(Resources.isMultiDerivats) {
			ViewGroup banner = CMSMain.bannerViewForActionID(this, 
					getString(R.string.cms_banner));

			if  (banner != null) {

				// The holder is looked up each time and emptied first, so only the newest banner
				// stays inside it.
				adView = (RelativeLayout) findViewById(R.id.adView);
				adView.removeAllViews();

				adView.addView(banner);
				adView.setVisibility(View.VISIBLE);
				adView.requestFocus();
			}
			// Called even when the CMS returned no banner view.
			super.bannerAvaiableForActionID(actionID);
		}
	}

	@Override
	public void bannerUnavaibleForActionID(String actionID) {		//from CMS
		// adView stays null until a banner has been shown once.
		if(Resources.isMultiDerivats)
			if(adView != null)
				adView.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		// When an exit interstitial is shown, finishing waits for takeoverADhiddenForActionID with
		// the exit action ID; otherwise the activity finishes now.
		if (!CMSMain.showExitInterstitialForActionID(this, getString(R.string.cms_app_exit)))
			finish();
		
		TelmeLix.LOADING_HIDE = false;
	}

	/**
	 * The launch may finish later in a permission or settings callback, so the target and finish
	 * flag are stored in fields, not passed along.
	 */
	protected void startNewActivity(Class<?> target, boolean finish) {
		finishAfter = finish;
		activityToStart = target;
		checkPermissionAndRun();
	}
	
	/**
	 * Used both for the permission request and for the settings screen opened for a result, so
	 * both result callbacks check it.
	 */
	static final int REQUEST_EXTERNAL_STORAGE_CODE = 102;	//Permissions RequestCode
	
	Class<?> activityToStart ;								//activity that will be started

	public void checkPermissionAndRun() {
		// The answer arrives in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE_CODE);
		} else {
			startTarget(activityToStart);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// An empty result, as when the request is interrupted, does nothing; only index 0 is read
		// because one permission is requested.
		if (grantResults.length > 0) {
			if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if(requestCode == REQUEST_EXTERNAL_STORAGE_CODE) {
					startTarget(activityToStart);
				}  
			} else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
				if(requestCode == REQUEST_EXTERNAL_STORAGE_CODE) {
					// True when the user denied the permission but may still be asked, so the
					// dialog offers a new request; otherwise a denied request can only be undone
					// in the system settings.
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(getString(R.string.permission_denied));
						builder.setMessage(getString(R.string.permission_storage_gallery));
						builder.setPositiveButton(getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// The activity waits for the new request's result.
										((Dialog) dialog).setOnDismissListener(null);
										ActivityCompat.requestPermissions(StartActivity.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												REQUEST_EXTERNAL_STORAGE_CODE);
									}
								});

						builder.setNegativeButton(getString(R.string.no),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										if (!Resources.isMultiDerivats)
											finish();

									}
								});
						// Builder.setOnDismissListener exists only from API 17; on older devices
						// only the button listeners run.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									// Runs after "no" or a dismiss without a button; "yes"
									// removes it first.
									if (!Resources.isMultiDerivats)
										finish();
								}
							});
						}
						builder.show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(getString(R.string.permission_denied));
						builder.setMessage(getString(R.string.permission_storage_gallery_settings));
						builder.setPositiveButton(getString(R.string.goToSettings),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// The activity waits for onActivityResult.
										((Dialog) dialog).setOnDismissListener(null);
										// Opens this app's details page through a "package:" URI
										// that holds the package name.
										Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

										Uri uri = Uri.fromParts("package", getPackageName(), null);
										intent.setData(uri);

										// The result comes back to onActivityResult with the same
										// code, which checks the permission again.
										startActivityForResult(intent, REQUEST_EXTERNAL_STORAGE_CODE);
									}
								});

						builder.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										if (!Resources.isMultiDerivats)
											finish();

									}
								});

						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									if (!Resources.isMultiDerivats)
										finish();
								}
							});
						}
						builder.show();
					}
				}
			}     
		}
	}

	//after user change permissions in Settings
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUEST_EXTERNAL_STORAGE_CODE) {
			// resultCode is not used; the permission state alone decides. If it is still missing,
			// nothing is launched.
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				startTarget(activityToStart);
			}
		}
	}

	/**
	 * Every launch carries "startNewActivity" set to true; the share path goes along only once.
	 */
	private void startTarget(Class<?> target) {
		Intent i = new Intent(StartActivity.this, target);
		i.putExtra("startNewActivity", true);
		if(pathFromShare != null)
			i.putExtra("path_share", pathFromShare);

		pathFromShare = null;
		startActivity(i);

		// The current screen is finished only after the new one has been started.
		if(finishAfter)
			finish();
		
	}

	@Override
	public void takeoverADhiddenForActionID(String action) {
		super.takeoverADhiddenForActionID(action);

		// When the start interstitial closes, init runs if it has not yet; when the exit
		// interstitial closes, the finish that onBackPressed deferred takes place.
		if(action.equals(getString(R.string.cms_app_start)) && !initDone) {
			init();
		}
		else if(action.equals(getString(R.string.cms_app_exit))) {
			finish();
		}
	}

	@Override
	public void startInterstitialUnavaiableForActionID(String actionID) {
		super.startInterstitialUnavaiableForActionID(actionID);

		// Both start-interstitial callbacks hide the loading state, notify LoadingManager and
		// start KPNMain; only the "available" one sets startShowed.
		TelmeLix.LOADING_HIDE = true;
		LoadingManager.getInstance().startInterstitialUnavaiableForActionID();

		KPNMain.INSTANCE.start(this);
	}

	
	boolean startShowed = false;
	
	@Override
	public void startInterstitialAvaiableForActionID(String actionID) {
		super.startInterstitialAvaiableForActionID(actionID);

		// With this set, onLoadingHidden skips init, which is then left to
		// takeoverADhiddenForActionID when the interstitial closes.
		startShowed = true;
		TelmeLix.LOADING_HIDE = true;
		LoadingManager.getInstance().startInterstitialAvaiableForActionID();

		KPNMain.INSTANCE.start(this);
	}

	@Override
	public void onLoadingHidden() {
		TelmeLix.LOADING_HIDE = true;
		// With no start interstitial shown, hiding the loading screen is what triggers init.
		if(!startShowed) {
			if(!initDone)
				init();
		}
	}
}
