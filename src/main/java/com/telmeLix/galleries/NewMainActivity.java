/*
 * Shows a photo picker where the user picks gallery images or takes a camera photo, then passes
 * the chosen paths on and closes. onCreate checks storage permission, picks the ad action for
 * leaving, builds the grid and buttons through init and may start the loading screen. The picker
 * grid reports loading through startProgressBar and stopProgressBar, and reports selection through
 * the item callbacks, which show or hide the OK button or finish through jobDone. The ad library
 * calls back to fill banner and native slots and to report interstitials. Static flags on TelmeLix
 * and StartActivity carry state between screens, and this class both reads and resets them.
 */
package com.telmeLix.galleries;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.models.ads.CMSAd;
import com.kpn.KPNMain;
import com.telmeLix.R;
import com.telmeLix.StartActivity;
import com.telmeLix.UIApplication;
import com.telmeLix.helpers.CameraHelper;
import com.telmeLix.helpers.GalleryHelper;
import com.telmeLix.helpers.LoadingManager;
import com.telmeLix.helpers.appHelpers.TelmeLix;
import com.telmeLix.helpers.appHelpers.Resources;
import com.telmeLix.models.Constants;

import java.util.ArrayList;

import me.crosswall.photo.pick.PickConfig;
import me.crosswall.photo.pick.adapter.ThumbPhotoAdapter;
import me.crosswall.photo.pick.model.NativeSettings;
import me.crosswall.photo.pick.views.CustomPickPhotoView;

/**
 * Acts as listener for three sources at once: grid item events, ad library events and the grid's
 * progress reports; several callbacks it does not need are left empty.
 */
public class NewMainActivity extends AppCompatActivity implements ThumbPhotoAdapter.IItemsListener, CMSMain.CMSMainInterface, CustomPickPhotoView.IProgressSetter {
    /**
     * Layout to inflate in place of activity_new_main; it stays -1, and the default is used,
     * unless it is changed before onCreate reaches setContentView.
     */
    protected int contentView = -1;
    /**
     * Ad action used on back press, chosen in onCreate; takeoverADhiddenForActionID compares
     * hidden ads against it.
     */
    String action;
    Activity activity;
    CustomPickPhotoView gridGallery;
    Button btnGalleryOk;
    Handler handler;
    ImageView imgNoMedia;
    /**
     * Target for jobDone; it is not assigned in this class, and while it is null jobDone only
     * stores the paths statically and finishes.
     */
    protected Intent intent;
    /**
     * Selection limit shared by all instances and read in initGalleryView; 1 or less gives single
     * pick, and exactly 1 also keeps the OK button hidden.
     */
    public static int CURRENT_MAX_SELECT = 10;
    /**
     * Path from the path_share extra, preselected the first time the grid reports loading
     * finished.
     */
    public String pathFromShare;
    public ArrayList<CMSAd> mynativeAds;

    int numberOfSelectedImages;
    public ImageView progressBar;
    Button btnCamera;

    CameraHelper cameraHelper;
    GalleryHelper mGalleryHelper;
    boolean isCMSReady;
    private RelativeLayout bannerLayout;

    /**
     * Neutral-button handler for the settings error dialog; it does nothing, so the button only
     * dismisses the dialog, as AlertDialog buttons do by default.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Without storage write permission the screen closes before any layout exists; onResume
        // repeats the same check.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            finish();
        } else {

            // If StartActivity is still alive, leaving goes back to it and the back action is
            // used; otherwise leaving exits the app and the exit action is used.
            action = StartActivity.STILL_ALIVE ? getString(R.string.cms_back) : getString(R.string.cms_app_exit);
            Log.d("Akcija", action);

            // Configuration errors are shown only on a fresh start, not on return from face
            // select; an empty error string means nothing to show.
            if (!StartActivity.STILL_ALIVE && !TelmeLix.isBackFromFaceSelect) {
                Resources r = new Resources();

                String errors = r.checkSettingsConfiguration(getApplicationContext());
                if (!errors.equals("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(errors)
                            .setNeutralButton("OK", dialogClickListener)
                            .show();
                }
            }
            // Reset right after the check, so the skip applies to a single return only.
            TelmeLix.isBackFromFaceSelect = false;

            // requestWindowFeature has to run before setContentView, or the platform throws when
            // the feature is requested after content is added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (contentView != -1) {
                setContentView(contentView);
            } else {
                setContentView(R.layout.activity_new_main);
            }
            Intent i = getIntent();
            // The extra defaults to true, so jobDone starts the intent unless the caller passes
            // false.
            setStartNewActivity(i.getBooleanExtra("startNewActivity", true));

            pathFromShare = i.getStringExtra("path_share");

            activity = this;

            numberOfSelectedImages = 0;
            // init must follow setContentView, because it looks up its views in the inflated
            // layout.
            init();

            // The loading screen starts only if neither flag is set; the interstitial callbacks
            // set LOADING_HIDE, so later instances skip it.
            if (!Resources.isMultiDerivats && !TelmeLix.LOADING_HIDE) {
                LoadingManager.getInstance().setLoadingManagerListener(null);
                LoadingManager.getInstance().onCreate(this, getString(R.string.cms_app_start));
            }
        }
    }

    public void onCMSReady(boolean cmsReadyStatus) {
        isCMSReady = cmsReadyStatus;
    }

    @Override
    public void nativeAvaiableForActionID(String actionID) {
        // Native ads reach the grid only for the gallery's native action, and only when
        // UIApplication.checkForNative accepts the nativeGallery key.
        if (actionID.equalsIgnoreCase(getString(R.string.cms_native))) {
            if (UIApplication.checkForNative("nativeGallery", getApplicationContext())) {
                gridGallery.refreshNativeAds(true, actionID);
            }
        }
    }

    @Override
    public void nativeUnavaiableForActionID(String actionID) {

    }

    @Override
    public void nativeDidClick(String actionID) {
        gridGallery.onNativeClick(actionID);
    }

    @Override
    public void bannerAvaiableForActionID(String actionID) {
        // The banner is always looked up for this screen's banner action, whatever actionID
        // arrived; old views are removed first, so repeated callbacks leave a single banner.
        ViewGroup bannerView = CMSMain.bannerViewForActionID(this, getString(R.string.cms_banner));
        if (bannerView != null) {
            bannerLayout.removeAllViews();
            bannerLayout.addView(bannerView);
            bannerLayout.requestFocus();
            bannerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True until the first focus change, when the window has been laid out and infoTextView
     * reports its real height.
     */
    boolean firstIn = true;
    @Override
    public void bannerUnavaibleForActionID(String actionID) {
        // The null check covers a callback that arrives before init has found the banner view.
        if(bannerLayout!=null)
            bannerLayout.setVisibility(View.GONE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (firstIn) {
            if(Constants.getInstance(getApplicationContext()).isBlender()){
                // When isBlender is true, bottom padding equal to the info text height keeps the
                // last grid row clear of that text.
                gridGallery.setPadding(0,0,0,findViewById(R.id.infoTextView).getHeight());
            }
            firstIn = false;
        }
    }

    @Override
    public void startInterstitialUnavaiableForActionID(String actionID) {
        // Once the interstitial outcome is known, shown or not, LOADING_HIDE is set before KPNMain
        // starts, so onCreate skips the loading screen later.
        TelmeLix.LOADING_HIDE = true;

        LoadingManager.getInstance().startInterstitialUnavaiableForActionID();
        KPNMain.INSTANCE.start(this);
    }

    @Override
    public void startInterstitialAvaiableForActionID(String actionID) {
        TelmeLix.LOADING_HIDE = true;

        LoadingManager.getInstance().startInterstitialAvaiableForActionID();
        KPNMain.INSTANCE.start(this);
    }

    @Override
    public void videoRewardedForActionID(String actionID) {

    }

    @Override
    public void videoRewardedAvaiableForActionID(String actionID) {

    }

    @Override
    public void videoRewardedUnavaiableForActionID(String actionID) {

    }


    @Override
    public void startProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
        // A repeat count of 20 plays the rotation 21 times, after which it stops even if loading
        // goes on.
        Animation mLoadAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_picture);
        mLoadAnimation.setRepeatCount(20);
        progressBar.startAnimation(mLoadAnimation);
    }

    /**
     * Path of a just-taken camera photo, set in onActivityResult, selected on the next
     * stopProgressBar and cleared in onPause.
     */
    String newPath = null;
    /**
     * Limits selecting the shared path to the first stopProgressBar call.
     */
    boolean firstTime = true;

    @Override
    public void stopProgressBar() {
        progressBar.setVisibility(View.GONE);
        progressBar.clearAnimation();

        if (firstTime) {
            firstTime = false;
            // Preselect the image that was shared into the app
            if (pathFromShare != null && !pathFromShare.equals("")) {
                gridGallery.select(pathFromShare);
            }
        }

        // Runs on every stop, so the camera photo is selected whenever the grid reports loading
        // finished while newPath is set.
        if (newPath != null && !newPath.equals("")) {
            gridGallery.select(newPath);
        }
    }

    private void startAnimationOfProgress() {
        progressBar.setVisibility(View.VISIBLE);
        Animation mLoadAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_picture);
        mLoadAnimation.setRepeatCount(20);
        progressBar.startAnimation(mLoadAnimation);
    }

    private void init() {

        cameraHelper = new CameraHelper(this);
        initGalleryView();

        // The background drawable is found by the name bg at run time; if none exists,
        // getIdentifier returns 0 and the view is left without a background.
        findViewById(R.id.content).
                setBackgroundResource(getResources().getIdentifier("bg",
                        "drawable", getPackageName()));
        isCMSReady = false;
        // Stored in a field because the banner callbacks fill and hide this layout later.
        bannerLayout = (RelativeLayout) findViewById(R.id.adView);
        handler = new Handler();
        imgNoMedia = (ImageView) findViewById(R.id.imgNoMedia);

        btnGalleryOk = (Button) findViewById(R.id.btnGalleryOk);
        // Both buttons share one listener, which branches on the view id.
        btnGalleryOk.setOnClickListener(mOkClickListener);
        btnCamera = (Button) findViewById(R.id.btnCamera);
        btnCamera.setOnClickListener(mOkClickListener);

        mGalleryHelper = new GalleryHelper();
    }


    private void initGalleryView() {
        progressBar = (ImageView) findViewById(R.id.progressBar);
        gridGallery = (CustomPickPhotoView) findViewById(R.id.gridGallery);
        if (gridGallery != null) {
            gridGallery.setProgressSetter(this);
        }

        // Both drawables are looked up by name at run time; a missing one yields 0.
        int errorImage = getResources().getIdentifier("no_picture",
                "drawable", getPackageName());

        int selectedImage = getResources().getIdentifier("picture_thumb_selected",
                "drawable", getPackageName());
        // For example, a limit of 10 gives multi pick with at most 10 images, while a limit of 1
        // gives single pick.
        boolean isSingle = CURRENT_MAX_SELECT <= 1;
        gridGallery.setup(
                CustomPickPhotoView.TYPE.GALLERY_WITH_IMAGES,
                null,
                R.layout.custom_item_pickphoto_view,
                4,
                isSingle ? PickConfig.MODE_SINGLE_PICK : PickConfig.MODE_MULTIP_PICK,
                CURRENT_MAX_SELECT,
                true,
                errorImage,
                selectedImage,
                0,
                7, 2
        );

        NativeSettings mNativeSettings = new NativeSettings(this);
        // The stored colors carry no hash, so one is prepended; Color.parseColor throws
        // IllegalArgumentException if the stored text is not a valid color.
        mNativeSettings.setNativeBgdColor(Color.parseColor("#" + Constants.getInstance(this).getValue("nativeGalleryBgdColor")));
        mNativeSettings.setNativeTitleColor(Color.parseColor("#" + Constants.getInstance(this).getValue("nativeGalleryTitleColor")));
        mNativeSettings.setNativeCtaTextColor(Color.parseColor("#" + Constants.getInstance(this).getValue("nativeGalleryCtaTextColor")));
        mNativeSettings.setNativeCtaBgdColor(Color.parseColor("#" + Constants.getInstance(this).getValue("nativeGalleryCtaBgdColor")));

        // The stroke and radius flags turn on only for the text YES in any letter case; any other
        // value turns them off.
        mNativeSettings.setNativeCtaStroke(Constants.getInstance(this).getValue("nativeGalleryCtaStroke").equalsIgnoreCase("YES"));
        mNativeSettings.setNativeCtaStrokeColor(Color.parseColor("#" + Constants.getInstance(this).getValue("nativeGalleryCtaStrokeColor")));
        mNativeSettings.setNativeCtaRadius(Constants.getInstance(this).getValue("nativeGalleryCtaRadius").equalsIgnoreCase("YES"));

        gridGallery.setNativeSettings(mNativeSettings);

    }

    @Override
    public void cmsStarted() {
        // The last argument is true only when showLoadingAfterCMSRestart is YES in any letter
        // case.
        LoadingManager.getInstance().cmsStarted(this, getString(R.string.cms_app_start), Constants.getInstance(this).getValue("showLoadingAfterCMSRestart").equalsIgnoreCase("YES"));
    }

    @Override
    public void optionsReady() {

    }

    @Override
    public void dataReady() {

    }

    @Override
    public void allSelected() {

    }

    @Override
    public void allSelectedFromGallery() {

    }

    @Override
    public void allSelectedFromResources() {

    }

    /**
     * Stops the spinner first, then asks the grid to reload all its content.
     */
    public void refreshGallery() {
        progressBar.setVisibility(View.GONE);
        progressBar.clearAnimation();
        gridGallery.refreshAll();

    }

    /**
     * Request code shared by dispatchTakePictureIntent and onActivityResult to recognise the
     * camera result.
     */
    protected static final int REQUEST_IMAGE_CAPTURE = 1313;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            // Cleared on any camera result so the camera button works again; the button sets it to
            // block a second launch.
            TelmeLix.isCameraOn = false;
            if (resultCode == RESULT_OK) {
                startAnimationOfProgress();
                // The path is saved before handleBigCameraPhoto runs, so stopProgressBar can
                // select the new photo.
                newPath = cameraHelper.output.getAbsolutePath();
                cameraHelper.handleBigCameraPhoto();
            } else if (resultCode == RESULT_CANCELED) {
                // On cancel the prepared output file is deleted so the unused file does not
                // remain.
                if (cameraHelper.output != null) {
                    cameraHelper.output.delete();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        CMSMain.pause(this);
        // A photo path set on return from the camera lives only until the next pause, so later
        // reloads do not select it again.
        newPath = null;
    }

    boolean alreadyClicked = false;

    View.OnClickListener mOkClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btnGalleryOk) {
                jobDone();
            } else if (v.getId() == R.id.btnCamera) {
                // The static flag stops a double tap from launching the camera twice before the
                // first result comes back.
                if (!TelmeLix.isCameraOn) {
                    TelmeLix.isCameraOn = true;
                    cameraHelper.dispatchTakePictureIntent(REQUEST_IMAGE_CAPTURE);
                }
            }
        }
    };

    /**
     * Guards the auto-finish in itemSelected so jobDone runs at most once per resume.
     */
    boolean alreadySelected = false;

    /** Set once back is pressed, so only the interstitial shown then closes this screen. */
    boolean backPressed = false;

    boolean startNewActivity = true;

    @Override
    public void onResume() {
        // Reset on each resume, so auto-finish can fire again after the user returns.
        alreadySelected = false;

        LoadingManager.getInstance().setLoadingManagerListener(null);
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            finish();
        } else {
            // After a return from the editor or finish screen, a ready back interstitial is shown;
            // both flags are cleared so it is not shown again on the next resume.
            if (TelmeLix.backFromEditor || TelmeLix.backFromFinish) {
                if (CMSMain.isADreadyForActionID(this, getString(R.string.cms_back))) {
                    CMSMain.showInterstitialForActionID(this, getString(R.string.cms_back));
                }
                TelmeLix.backFromEditor = false;
                TelmeLix.backFromFinish = false;
            }
            // The ad library receives this activity for both arguments.
            CMSMain.resume(this, this);
        }
    }

    @Override
    public void onBackPressed() {
        // If no interstitial shows, the screen finishes here; if one shows,
        // takeoverADhiddenForActionID finishes it once that ad is hidden.
        TelmeLix.backFromMain = true;
        backPressed = true;

        if (!showInterstitial(action)) {
            // The global selection count is reset unless WANT_TO_ADD_NEW_IMAGES is set.
            if (!TelmeLix.WANT_TO_ADD_NEW_IMAGES) {
                TelmeLix.NUM_OF_SELECTED_IMAGES = 0;
            }
            finish();
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The camera helper's bitmap is saved along with a flag telling whether it was non-null.
        outState.putParcelable("viewbitmap", cameraHelper.mImageBitmap);
        outState.putBoolean(
                "imageviewvisibility", cameraHelper.mImageBitmap != null);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Read after super, into the helper built in onCreate; the value is null if no bitmap was
        // saved.
        cameraHelper.mImageBitmap = savedInstanceState.getParcelable("viewbitmap");
    }

    private boolean showInterstitial(String action) {
        boolean shown;
        // The exit action uses the library's exit variant and any other action uses the normal
        // one; the result tells whether an ad actually appeared.
        if (action.equalsIgnoreCase(getString(R.string.cms_app_exit))) {
            shown = CMSMain.showExitInterstitialForActionID(this, action);
        } else {
            shown = CMSMain.showInterstitialForActionID(this, action);
        }
        return shown;
    }

    @Override
    public void takeoverADdisplayedForActionID(String actionID) {
        Log.d("Akcija", "takeoverADdisplayedForActionID " + actionID);
    }

    @Override
    public void takeoverADhiddenForActionID(String actionID) {
        // Only the ad for this screen's own action, shown on back, closes the activity. Ads hidden
        // for other action IDs, or shown on resume, are ignored.
        if (backPressed && actionID.equalsIgnoreCase(action)) {
            if (!TelmeLix.WANT_TO_ADD_NEW_IMAGES) {
                TelmeLix.NUM_OF_SELECTED_IMAGES = 0;
            }
            finish();
        }
    }


    public boolean isStartNewActivity() {
        return startNewActivity;
    }

    public void setStartNewActivity(boolean startNewActivity) {
        this.startNewActivity = startNewActivity;
    }

    /**
     * The selection is copied into an array and stored in TelmeLix.allPaths. With no intent
     * set, nothing is returned or started and the activity just finishes.
     */
    protected void jobDone() {
        // For example, two selected paths give a two-element array in the same order.
        ArrayList<String> selected = gridGallery.getSelectedImages();
        String[] allPath = new String[selected.size()];
        for (int i = 0; i < allPath.length; i++) {
            allPath[i] = selected.get(i);
        }
        // The paths are stored statically as well as in the intent.
        TelmeLix.allPaths = allPath;
        if (intent != null) {
            intent.putExtra("all_path", allPath);
            setResult(Activity.RESULT_OK, intent);
            // The result is set in every case, but the intent is also started only when
            // startNewActivity is true.
            if (isStartNewActivity()) {
                startActivity(intent);
            }
        }
        selected.clear();
        finish();
    }

    @Override
    public void itemClick(Object path) {

    }

    @Override
    public void itemSelected(Object path) {
        // With free edit and single photo both on, the first selection finishes the screen at
        // once; alreadySelected stops a second event from calling jobDone again.
        if (Constants.getInstance(getApplicationContext()).isFreeEdit() && Constants.getInstance(getApplicationContext()).isSinglePhoto() && !alreadySelected) {
            alreadySelected = true;
            jobDone();
        }
        // The OK button appears on selection unless the limit is exactly 1 or isBlender is true.
        if (CURRENT_MAX_SELECT != 1&&!Constants.getInstance(getApplicationContext()).isBlender()) {
            btnGalleryOk.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void itemDeselected(Object path) {
        // Hidden only once the last selection has been removed.
        if (gridGallery.getSelectedImages().size() == 0) {
            btnGalleryOk.setVisibility(View.GONE);
        }
    }

    @Override
    public void itemSingleClicked(Object path) {
        // In single pick a click ends the screen directly through jobDone.
        jobDone();
        findViewById(R.id.infoTextView).setVisibility(View.GONE);
    }

    @Override
    public void itemNumOverflow(Object path) {
        Toast.makeText(getApplicationContext(), getString(R.string.MoreThenXPhotosSelectedMessage), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void itemMaxReached(Object path) {
    }

    /**
     * Resolves the label through its resource id, so the application label is expected to be a
     * string resource.
     */
    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return context.getString(stringId);
    }

    @Override
    protected void onStop() {
        // If stopping without finishing, native ads are cleared from the grid when the library
        // asks for it; if finishing, stopSelf releases the grid and spinner.
        if (!this.isFinishing() && CMSMain.shouldRemoveNativeAd()) {
            if (gridGallery != null)
              gridGallery.refreshNativeAds(false, null);
        } else if (this.isFinishing()) {
            stopSelf();
        }
        super.onStop();
    }

    /**
     * Makes stopSelf do its cleanup only once, however many times it is called.
     */
    protected boolean memoryClean = false;
    public void stopSelf(){
        if(!memoryClean) {
            if (gridGallery != null) {
                gridGallery.stop();
            }
            if (progressBar != null) {
                progressBar.clearAnimation();
            }
            memoryClean = true;
        }
    }
}
