/*
 * Shows a four-column grid of the drawables whose names start with "collages_" and, when one is
 * tapped, opens the collage gallery once write access to external storage is granted. A tap stores
 * the adapter's tag and a selection limit of four in shared static state, sets activityToStart,
 * then calls checkPermissionAndRun. The grant can arrive through the permission callback or, after
 * a trip to the app's settings screen, through onActivityResult; each path calls startTarget. The
 * screen also reacts to CMS banner and interstitial callbacks, and on back press it finishes
 * either at once or after the interstitial for its action is hidden.
 */
package com.telmeLix;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.kovacnicaCmsLibrary.CMSActivity;
import com.kovacnicaCmsLibrary.CMSMain;
import com.kpn.KPNMain;
import com.telmeLix.adapters.ChoseCollageAdapter;
import com.telmeLix.galleries.NewCollageGallery;
import com.telmeLix.galleries.NewMainActivity;
import com.telmeLix.helpers.LoadingManager;
import com.telmeLix.helpers.appHelpers.TelmeLix;
import com.telmeLix.helpers.appHelpers.Resources;
import com.telmeLix.models.Constants;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class ChoseCollageActivity extends CMSActivity implements
        ChoseCollageAdapter.ChooseCollageAdapterListener {
    private RelativeLayout root, adView,container;
    private ImageView back;
    private RecyclerView collageGridView;
    /**
     * Parallel lists filled by listRaw, so index i of names is the drawable name whose id is at
     * index i of resources.
     */
    public ArrayList<Integer> resources;
    public ArrayList<String> names;
    /**
     * CMS action ID chosen in onCreate; onBackPressed shows an interstitial for it and
     * takeoverADhiddenForActionID finishes only when it matches.
     */
    String action;
    /**
     * Set in onClick before the permission check, because every path that ends in startTarget
     * reads it from here.
     */
    Class<?> activityToStart;
    static final int REQUEST_EXTERNAL_STORAGE_CODE = 102;
    /**
     * Does nothing, so the configuration-error dialog's OK button only dismisses it.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };
    ChoseCollageAdapter mCollageAdapter;
    /**
     * Makes stopSelf clear the lists just once.
     */
    protected boolean memoryClean = false;

    private void findViews() {
        root = (RelativeLayout) findViewById(R.id.root);
        adView = (RelativeLayout) findViewById(R.id.adView);
        container = (RelativeLayout) findViewById(R.id.container);
        back = (ImageView) findViewById(R.id.back);
        collageGridView = (RecyclerView) findViewById(R.id.collageGridView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chose_collage);

        findViews();

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        back.setImageResource(getResources().getIdentifier("back_btn",
                "drawable", getPackageName()));
        // When the app is not multi-derivative, this screen is the first one, so back is hidden
        // and the back action becomes the exit action.
        if (!Resources.isMultiDerivats) {
            back.setVisibility(View.GONE);
        }
        // Must run before the adapter is built, since the adapter is given the resources list
        // filled here.
        listRaw("collages_");
        mCollageAdapter = new ChoseCollageAdapter(getApplicationContext(), resources);
        mCollageAdapter.setMyListener(this);
        collageGridView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 4));
        collageGridView.setAdapter(mCollageAdapter);
        Resources r = new Resources();
        String errors = r.checkSettingsConfiguration(getApplicationContext());
        // An empty string from checkSettingsConfiguration means no problems; anything else is
        // shown as-is in a dialog.
        if (!errors.equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(errors)
                    .setNeutralButton("OK", dialogClickListener).show();
        }
        if (Resources.isMultiDerivats) {
            action = getString(R.string.cms_back);
        } else {
            action = getString(R.string.cms_app_exit);
        }
        // The loading screen appears only for a single-derivative app, and only while LOADING_HIDE
        // is still false.
        if (!Resources.isMultiDerivats) {
            if (!TelmeLix.LOADING_HIDE) {
                LoadingManager.getInstance().setLoadingManagerListener(null);
                LoadingManager.getInstance().onCreate(this, getString(R.string.cms_app_start));
            }
        }

    }

    // Collects the drawables whose names start with the given prefix
    public void listRaw(String prefix) {
        // Reads the public fields of the generated drawable class by reflection, and
        // Class.getFields returns them in no set order, so the grid order is not guaranteed to be
        // alphabetical.
        Field[] fields = R.drawable.class.getFields();

        // A list already handed to the adapter is emptied here, and the adapter is not given the
        // new list that replaces it.
        if(resources != null){
            resources.clear();
        }
        resources = new ArrayList<Integer>();

        if(names != null) {
            names.clear();
        }
        names = new ArrayList<String>();

        for (Field field : fields) {
            // With prefix "collages_", a drawable named "collages_3" is kept and "collage_3" is
            // skipped.
            if (field.getName().startsWith(prefix)) {
                int resImg = getResources().getIdentifier(field.getName(),
                        "drawable", getPackageName());
                String name = field.getName();
                names.add(name);
                resources.add(resImg);
            }
        }
    }

    @Override
    public void onClick(int tag) {
        // The adapter's tag is kept on the shared singleton, and the gallery may select at most
        // four images.
        TelmeLix.getInstance().CURRENT_COLLAGE = tag;
        NewMainActivity.CURRENT_MAX_SELECT = 4;
        activityToStart = NewCollageGallery.class;
        checkPermissionAndRun();
    }

    public void checkPermissionAndRun() {
        // If you do not have permission, request it
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The request is answered asynchronously in onRequestPermissionsResult under code 102.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_EXTERNAL_STORAGE_CODE);
        }else{
            // Start the selected activity if the permission exists
            startTarget(activityToStart);
        }
    }

    @Override
    public void onResume(){
        // Drops any loading-manager listener before the base class resumes.
        LoadingManager.getInstance().setLoadingManagerListener(null);
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array, such as after an interrupted request, leaves the screen as it is.
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Only one permission is ever requested with this code, so index 0 is its result.
                if (requestCode == REQUEST_EXTERNAL_STORAGE_CODE)
                startTarget(activityToStart);
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if (requestCode == REQUEST_EXTERNAL_STORAGE_CODE) {
                    // True means the user denied without choosing "don't ask again", so a dialog
                    // can offer to ask again; false after a denial means asking again would be
                    // refused, so the user is sent to settings instead.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.permission_denied));
                        builder.setMessage(getString(R.string.permission_storage_gallery));

                        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ActivityCompat.requestPermissions(ChoseCollageActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_EXTERNAL_STORAGE_CODE);

                            }
                        });

                        builder.setNegativeButton( getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        builder.show();


                    } else {

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.permission_denied));
                        builder.setMessage(getString(R.string.permission_storage_gallery_settings));

                        builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Opens this app's details page in system settings; returning from
                                // it arrives in onActivityResult with the same request code.
                                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package",ChoseCollageActivity.this.getPackageName(), null);
                                i.setData(uri);
                                startActivityForResult(i, REQUEST_EXTERNAL_STORAGE_CODE);
                            }
                        });

                        builder.setNegativeButton( getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EXTERNAL_STORAGE_CODE) {
            // Returning from settings carries no grant result, so the permission is checked again
            // directly.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                startTarget(activityToStart);
            }
        }
    }

    @Override
    public void bannerAvaiableForActionID(String actionID) {
        // The banner is looked up by the cms_banner action, not by the actionID passed in.
        ViewGroup banner = CMSMain.bannerViewForActionID(this,
                this.getString(R.string.cms_banner));
        // Replaces any banner already shown, so repeated callbacks do not stack views.
        if (banner != null && adView!=null) {
            adView.removeAllViews();
            adView.addView(banner);
            adView.setVisibility(View.VISIBLE);
        }
        super.bannerAvaiableForActionID(actionID);
    }

    @Override
    public void bannerUnavaibleForActionID(String actionID) {
        if (adView!=null){
            adView.setVisibility(View.GONE);
        }
    }

    private void startTarget(Class<?> target) {
        Intent i = new Intent(this, target);
        // Flags the new screen as freshly started from this one.
        i.putExtra("startNewActivity", true);

        // Forwards a shared path from the intent that launched this screen, when one is present.
        String pathFromShare = getIntent().getStringExtra("path_share");
        if (pathFromShare != null) {
            i.putExtra("path_share", pathFromShare);
        }
        // Leaves a reference to this activity on the singleton so the opened screen can reach it.
        TelmeLix.getInstance().mChoseCollageActivity = this;
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        // Marks a return from this screen and, for a single-derivative app, lets the loading
        // screen show again on the next start.
        TelmeLix.backFromMain = true;
        if(!Resources.isMultiDerivats) {
            TelmeLix.LOADING_HIDE = false;
        }
        // If an interstitial is shown, finishing is deferred to takeoverADhiddenForActionID.
        if (!showInterstitial(action)) {
            finish();
        }
    }

    private boolean showInterstitial(String action) {

        // The exit action uses the exit interstitial call, and every other action uses the
        // ordinary one.
        if (action
                .equalsIgnoreCase(getString(R.string.cms_app_exit))) {
            return CMSMain.showExitInterstitialForActionID(this, action);
        } else {
            return CMSMain.showInterstitialForActionID(this, action);
        }
    }

    @Override
    public void takeoverADhiddenForActionID(String actionID) {
        super.takeoverADhiddenForActionID(actionID);
        // Only the interstitial started by back press closes this screen; other actions'
        // interstitials leave it open.
        if (actionID.equalsIgnoreCase(action)) {
            finish();
        }
    }

    @Override
    protected void onStop() {
        // Lists are cleared only when the activity is actually finishing, not when it merely goes
        // to the background.
        if (isFinishing()) {
            stopSelf();
        }
        super.onStop();
    }

    public void stopSelf() {
        if (!memoryClean) {

            if (resources != null) {
                resources.clear();
            }

            if (names != null) {
                names.clear();
            }
            memoryClean = true;
        }
    }

    @Override
    public void cmsStarted() {
        super.cmsStarted();
        // Shows loading after a CMS restart only when the "showLoadingAfterCMSRestart" setting
        // equals YES, ignoring case.
        LoadingManager.getInstance().cmsStarted(this,  getString(R.string.cms_app_start),   Constants.getInstance(this).getValue("showLoadingAfterCMSRestart").equalsIgnoreCase("YES"));
        KPNMain.INSTANCE.start(this);
    }

    @Override
    public void startInterstitialUnavaiableForActionID(String actionID) {
        super.startInterstitialUnavaiableForActionID(actionID);
        // The start interstitial has been resolved, so the loading screen is marked hidden.
        TelmeLix.LOADING_HIDE = true;
        LoadingManager.getInstance().startInterstitialUnavaiableForActionID();
        // KPN is started here when no start interstitial is available, and also in cmsStarted.
        KPNMain.INSTANCE.start(this);

    }

    @Override
    public void startInterstitialAvaiableForActionID(String actionID) {
        super.startInterstitialAvaiableForActionID(actionID);
        // Here the flag is set as well, but KPN is not started.
        TelmeLix.LOADING_HIDE = true;
        LoadingManager.getInstance().startInterstitialAvaiableForActionID();
    }
}
