/*
 * Start screen of the photo editor that decides which editing tool the user goes to and can show a
 * native ad in place of the logo. init reads each tool's enabled flag from the Constants singleton
 * and collects a (drawable name, tool id) pair for each enabled tool. With exactly one tool, that
 * tool opens at once; with two or more, the pairs feed a four-column NewStartAdapter grid, and
 * taps come back through onNewStartAdapterClick. Before each launch the code changes shared state
 * that later screens read: the tool flags and single-photo and background settings in Constants,
 * its aspect and format lists, and the static NewMainActivity.CURRENT_MAX_SELECT. Native ads come
 * from CMSMain, are drawn by showNativeAd and are hidden again by removeNativeAd.
 */
package com.telmeLix;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.customComponents.CMSAutoResizeTextView;
import com.kovacnicaCmsLibrary.models.ads.CMSAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.telmeLix.adapters.NewStartAdapter;
import com.telmeLix.galleries.BgdEraserGallery;
import com.telmeLix.galleries.BlenderGallery;
import com.telmeLix.galleries.ColorSplashGallery;
import com.telmeLix.galleries.FaceSwapGallery;
import com.telmeLix.galleries.FreeHandGallery;
import com.telmeLix.galleries.MirrorGallery;
import com.telmeLix.galleries.NewMainActivity;
import com.telmeLix.galleries.PipGallery;
import com.telmeLix.helpers.ImageHelper;
import com.telmeLix.helpers.LoadingManager;
import com.telmeLix.helpers.NativeAdTitleFormat;
import com.telmeLix.helpers.appHelpers.TelmeLix;
import com.telmeLix.helpers.appHelpers.Resources;
import com.telmeLix.models.Constants;

import java.util.ArrayList;
import java.util.List;

public class NewStartActivity extends StartActivity implements NewStartAdapter.NewStartAdapterListener {
    /**
     * Root of the native ad block. showNativeAd makes it visible and hides logoPreview;
     * removeNativeAd does the reverse, so only one of the two shows at a time.
     */
    private View nativeAd;
    /**
     * Holds the ad's title, image and button. It stays INVISIBLE, which keeps its layout space,
     * while pgLoading spins and until the ad image finishes loading.
     */
    private LinearLayout llNativeItemRoot;
    private CMSAutoResizeTextView txtNativeAdTitle;
    private ImageView imgNativeAd;
    /**
     * Container for the view the ad object requires to be shown. Its children are replaced each
     * time an ad is displayed.
     */
    private RelativeLayout rlMustViewHolder;
    private CMSAutoResizeTextView txtNativeAdButtonTitle;
    private ProgressBar pgLoading;
    private ImageView logoPreview;
    private RelativeLayout root;

    /**
     * Grid entries built by init, in a fixed order: mirror, collage, pip, blender, free edit,
     * background eraser, splash, face swap. Each pair holds a drawable name and the tool id the
     * adapter passes back on a tap.
     */
    ArrayList<Pair<String, Integer>> elementsInfo;
    /**
     * Created only when two or more tools are enabled. With zero or one tool it stays null and the
     * grid gets no adapter.
     */
    NewStartAdapter mNewStartAdapter;
    private RecyclerView optionsGridView;

    private void findViews() {
        root = (RelativeLayout) findViewById(R.id.root);
        adView = (RelativeLayout) findViewById(R.id.adView);
        optionsGridView = (RecyclerView) findViewById(R.id.optionsGridView);

        nativeAd = findViewById(R.id.nativeAd);
        llNativeItemRoot = (LinearLayout) findViewById(R.id.llNativeItemRoot);
        txtNativeAdTitle = (CMSAutoResizeTextView) findViewById(R.id.txtNativeAdTitle);
        imgNativeAd = (ImageView) findViewById(R.id.imgNativeAd);
        rlMustViewHolder = (RelativeLayout) findViewById(R.id.rlMustViewHolder);
        txtNativeAdButtonTitle = (CMSAutoResizeTextView) findViewById(R.id.txtNativeAdButtonTitle);
        pgLoading = (ProgressBar) findViewById(R.id.pgLoading);
        logoPreview = (ImageView) findViewById(R.id.logoPreview);

        // Looks the logo up by resource name at runtime rather than through R, so any drawable
        // named "logo" in the package is used. getIdentifier returns 0 when no such drawable
        // exists.
        logoPreview.setImageResource(getResources().getIdentifier("logo", "drawable", getPackageName()));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_start);

        findViews();

        // A path passed in by another screen comes first. A share intent (ACTION_SEND carrying a
        // stream) then replaces it with the path part of the shared Uri. Later, the collage flow
        // forwards this path.
        pathFromShare = getIntent().getStringExtra("path_share");
        if (Intent.ACTION_SEND.equals(getIntent().getAction()) && getIntent().getParcelableExtra(Intent.EXTRA_STREAM) != null)
            pathFromShare = ((Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM)).getPath();

        // The background is also found by name ("bg_home"), so the drawable can be swapped without
        // changing code.
        int bgId = getResources().getIdentifier("bg_home", "drawable", getPackageName());
        root.setBackgroundResource(bgId);

        // When loading is not hidden, the LoadingManager starts with this activity as its
        // listener, and init is not called from here. Otherwise init runs straight away.
        if (!TelmeLix.LOADING_HIDE) {
            LoadingManager.getInstance().setLoadingManagerListener(this);
            LoadingManager.getInstance().onCreate(this, getString(R.string.cms_app_start));

        } else {
            init();
        }

    }

    @Override
    public void init() {
        // Must run after findViews, because the multi-tool branch below uses optionsGridView.
        super.init();
        elementsInfo = new ArrayList<>();

        // Counted from zero on every call, so running init again does not add to an earlier total.
        // numberOfEnabled always ends equal to elementsInfo.size().
        numberOfEnabled = 0;

        isMirror = Constants.getInstance(getApplicationContext()).isMirror();

        if (isMirror) {
            numberOfEnabled++;
            elementsInfo.add(new Pair<String, Integer>("mirrors_btn", MIRROR));
        }

        isCollage = Constants.getInstance(getApplicationContext()).isCollage();
        if (isCollage) {
            numberOfEnabled++;
            elementsInfo.add(new Pair<String, Integer>("collage_btn", COLLAGE));
        }

        isPip = Constants.getInstance(getApplicationContext()).isPip();
        if (isPip) {
            numberOfEnabled++;
            elementsInfo.add(new Pair<String, Integer>("picture_in_picture_btn", PIP));
        }

        isBlender = Constants.getInstance(getApplicationContext()).isBlender();
        if (isBlender) {
            numberOfEnabled++;
            elementsInfo.add(new Pair<String, Integer>("blenders_btn", BLENDER));
        }

        isFreeEdit = Constants.getInstance(getApplicationContext()).isFreeEdit();
        if (isFreeEdit) {
            numberOfEnabled++;
            elementsInfo.add(new Pair<String, Integer>("free_edit_btn", FREE_EDIT));
        }

        isBackgroundEraser = Constants.getInstance(getApplicationContext()).isBackgroundEraser();
        if (isBackgroundEraser) {
            numberOfEnabled++;
            elementsInfo.add(new Pair<String, Integer>("bgd_eraser_btn", BACKGROUND_ERASER));
        }

        isSplash = Constants.getInstance(getApplicationContext()).isSplash();
        if (isSplash) {
            numberOfEnabled++;
            elementsInfo.add(new Pair<String, Integer>("color_splash_btn", SPLASH));
        }

        isFaceSwap = Constants.getInstance(getApplicationContext()).isFaceSwap();
        if (isFaceSwap) {
            numberOfEnabled++;
            elementsInfo.add(new Pair<String, Integer>("face_swap_btn", FACE_SWAP));
        }

        // The number of enabled tools picks the path. With 0, nothing is set up. With 1, that tool
        // launches directly. With 2 or more, the selection grid is built.
        switch (numberOfEnabled) {

            case 0: // Do nothing
                break;
            case 1:  // Single option enabled: start it right away

                // Cleared before any launch in the single-tool path; it is cleared again once a
                // launch has been made.
                STILL_ALIVE = false;
                Resources.isMultiDerivats = false;

                // The first three checks read the flags again from Constants instead of using the
                // fields. The pip branch ends the switch itself. After a blender or mirror launch,
                // control falls through to the if blocks below, whose fields are all false when
                // only one tool is enabled. Example: only splash enabled, so the blender, mirror
                // and pip checks fail, and of the later blocks only isSplash is true.
                if (Constants.getInstance(getBaseContext()).isBlender()) {

                    // Blender is the only single-tool path that allows two photos to be picked.
                    NewMainActivity.CURRENT_MAX_SELECT = 2;
                    startNewActivity(BlenderGallery.class, true);
                    clicked = true;

                } else if (Constants.getInstance(getBaseContext()).isMirror()) {
                    // Mirror works on one photo with no background option.
                    Constants.getInstance(getApplicationContext()).setSinglePhoto(true);
                    Constants.getInstance(getApplicationContext()).setBackground(false);

                    // Removes the first format entry whose second value is TelmeLix.BACKGROUND and
                    // lowers formatCount to match, so the list and the count stay in step. The
                    // break stops after one removal, which also avoids reading shifted indexes. If
                    // no such entry exists, both stay unchanged.
                    for (int i = 0; i < Constants.formatResIDs.size(); ++i) {
                        android.util.Pair<Integer, Integer> p = Constants.formatResIDs.get(i);
                        if (p.second == TelmeLix.BACKGROUND) {
                            Constants.formatResIDs.remove(i);
                            Constants.getInstance(getApplicationContext()).formatCount--;
                            break;
                        }
                    }
                    // A static value that the gallery screens read as the maximum number of photos
                    // the user may pick.
                    NewMainActivity.CURRENT_MAX_SELECT = 1;
                    startNewActivity(MirrorGallery.class, true);
                    clicked = true;

                } else if (Constants.getInstance(getBaseContext()).isPip()) {

                    Constants.getInstance(getApplicationContext()).setSinglePhoto(true);

                    //Only Square format
                    for (int i = Constants.getInstance(getApplicationContext()).getAspects().size() - 1; i >= 0; --i) {

                        // The loop runs from the end so that each removal only shifts entries it
                        // has already checked. Example: ["1:1","4:3","16:9"] loses index 2, then
                        // index 1, and leaves ["1:1"].
                        if (!Constants.getInstance(getApplicationContext()).getAspects().get(i).equals("1:1"))
                            Constants.getInstance(getApplicationContext()).getAspects().remove(i);
                    }

                    //Remove background button
                    for (int i = 0; i < Constants.formatResIDs.size(); ++i) {
                        // Same BACKGROUND format removal as in the mirror branch.
                        android.util.Pair<Integer, Integer> p = Constants.formatResIDs.get(i);
                        if (p.second == TelmeLix.BACKGROUND) {
                            Constants.formatResIDs.remove(i);
                            Constants.getInstance(getApplicationContext()).formatCount--;
                            break;
                        }
                    }

                    NewMainActivity.CURRENT_MAX_SELECT = 1;
                    startNewActivity(PipGallery.class, true);
                    clicked = true;
                    STILL_ALIVE = false;
                    // Leaves the switch here, so none of the later isX blocks run for pip.
                    break;
                }

                // These blocks use the fields that init read at its start. With exactly one tool
                // enabled, at most one of them can be true.
                if (isFaceSwap) {
                    Constants.getInstance(getApplicationContext()).setSinglePhoto(true);
                    NewMainActivity.CURRENT_MAX_SELECT = 1;
                    startNewActivity(FaceSwapGallery.class, true);
                    clicked = true;
                }
                if (isCollage) {

                    //Only Square format
                    for (int i = Constants.getInstance(getApplicationContext()).getAspects().size() - 1; i >= 0; --i) {

                        if (!Constants.getInstance(getApplicationContext()).getAspects().get(i).equals("1:1"))
                            Constants.getInstance(getApplicationContext()).getAspects().remove(i);
                    }

                    // Collage goes to its own picker activity rather than a gallery started
                    // through startNewActivity.
                    Intent i = new Intent(this, ChoseCollageActivity.class);

                    if (pathFromShare != null)
                        i.putExtra("path_share", pathFromShare);
                    // Cleared after forwarding, so the shared path is used only once.
                    pathFromShare = null;

                    startActivity(i);
                    // In the single-tool path the start screen closes, because there is nothing to
                    // come back to. The tap handler does not call finish.
                    finish();
                    clicked = true;
                }
                if (isSplash) {

                    Constants.getInstance(getApplicationContext()).setSinglePhoto(true);
                    // Splash gets the same single-photo, no-background setup as mirror.
                    Constants.getInstance(getApplicationContext()).setBackground(false);

                    for (int i = 0; i < Constants.formatResIDs.size(); ++i) {
                        // Same BACKGROUND format removal as in the mirror branch.
                        android.util.Pair<Integer, Integer> p = Constants.formatResIDs.get(i);
                        if (p.second == TelmeLix.BACKGROUND) {
                            Constants.formatResIDs.remove(i);
                            Constants.getInstance(getApplicationContext()).formatCount--;
                            break;
                        }
                    }

                    NewMainActivity.CURRENT_MAX_SELECT = 1;
                    startNewActivity(ColorSplashGallery.class, true);
                    clicked = true;
                }
                if (isFreeEdit) {
                    // Free edit allows up to ten photos to be picked.
                    NewMainActivity.CURRENT_MAX_SELECT = 10;
                    startNewActivity(FreeHandGallery.class, true);
                    clicked = true;
                }
                if (isBackgroundEraser) {

                    Constants.getInstance(getApplicationContext()).setSinglePhoto(true);

                    NewMainActivity.CURRENT_MAX_SELECT = 1;
                    startNewActivity(BgdEraserGallery.class, true);
                }

                // Reached after the fall-through blocks. With zero matches nothing is launched,
                // but the flag is still cleared.
                STILL_ALIVE = false;
                break;

            default:

                // The adapter gets the count and the ordered pairs. Taps come back to
                // onNewStartAdapterClick because this activity is set as its listener.
                mNewStartAdapter = new NewStartAdapter(getApplicationContext(), numberOfEnabled, elementsInfo);
                mNewStartAdapter.setMyListener(this);

                // Four columns. Example: five enabled tools fill one full row plus one cell of a
                // second row.
                GridLayoutManager manager = new GridLayoutManager(getApplicationContext(), 4);

                optionsGridView.setLayoutManager(manager);
                optionsGridView.setAdapter(mNewStartAdapter);
                // Nested scrolling is turned off so the grid scrolls with its parent instead of on
                // its own.
                optionsGridView.setNestedScrollingEnabled(false);

                Resources r = new Resources();
                // Marks multi-tool mode. nativeAvaiableForActionID shows ads only while this is
                // true.
                Resources.isMultiDerivats = true;
                // checkSettingsConfiguration returns an empty string when nothing is wrong. Any
                // other text is shown as-is in a dialog, with the inherited dialogClickListener on
                // its button.
                String errors = r.checkSettingsConfiguration(getApplicationContext());
                if (!errors.equals("")) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(errors).setNeutralButton("OK", dialogClickListener).show();
                }
        }
    }

    @Override
    public void onResume() {
        // Reset before super, so taps work again when the user comes back from a tool. The
        // listener is registered again because the LoadingManager is a shared singleton.
        clicked = false;
        super.onResume();
        LoadingManager.getInstance().setLoadingManagerListener(this);
    }


    @Override
    public void onNewStartAdapterClick(int tag) {

        // Ignores further taps after the first launch until onResume resets the flag, so quick
        // repeated taps cannot open two screens.
        if (!clicked) {
            switch (tag) {

                // Each case turns off the other tools' flags in Constants, so the screen that
                // opens sees its own tool as the active one. Most cases do not set their own flag
                // and leave it as it was. The background eraser case is the one that sets its own
                // flag to true.
                case FREE_EDIT: //FreeHand

                    Constants.getInstance(getApplicationContext()).setBlender(false);
                    Constants.getInstance(getApplicationContext()).setMirror(false);
                    Constants.getInstance(getApplicationContext()).setPip(false);
                    Constants.getInstance(getApplicationContext()).setFaceSwap(false);
                    Constants.getInstance(getApplicationContext()).setSplash(false);
                    Constants.getInstance(getApplicationContext()).setCollage(false);
                    Constants.getInstance(getApplicationContext()).setBackgroundEraser(false);

                    // Free edit keeps singlePhoto as it was and allows up to ten photos.
                    NewMainActivity.CURRENT_MAX_SELECT = 10;
                    startNewActivity(FreeHandGallery.class, false);
                    clicked = true;
                    break;

                case BLENDER: //Blender

                    Constants.getInstance(getApplicationContext()).setFreeEdit(false);
                    Constants.getInstance(getApplicationContext()).setMirror(false);
                    Constants.getInstance(getApplicationContext()).setPip(false);
                    Constants.getInstance(getApplicationContext()).setFaceSwap(false);
                    Constants.getInstance(getApplicationContext()).setSplash(false);
                    Constants.getInstance(getApplicationContext()).setCollage(false);
                    Constants.getInstance(getApplicationContext()).setBackgroundEraser(false);

                    NewMainActivity.CURRENT_MAX_SELECT = 2;
                    startNewActivity(BlenderGallery.class, false);
                    clicked = true;
                    break;

                case MIRROR: //Mirror

                    Constants.getInstance(getApplicationContext()).setFreeEdit(false);
                    Constants.getInstance(getApplicationContext()).setBlender(false);
                    Constants.getInstance(getApplicationContext()).setPip(false);
                    // Mirror is forced to one photo with no background, as in the single-tool
                    // path.
                    Constants.getInstance(getApplicationContext()).setSinglePhoto(true);
                    Constants.getInstance(getApplicationContext()).setBackground(false);
                    Constants.getInstance(getApplicationContext()).setFaceSwap(false);
                    Constants.getInstance(getApplicationContext()).setSplash(false);
                    Constants.getInstance(getApplicationContext()).setCollage(false);
                    Constants.getInstance(getApplicationContext()).setBackgroundEraser(false);

                    // This runs on every mirror tap. After the BACKGROUND entry is gone, later
                    // taps find none, and formatCount is not lowered again.
                    for (int i = 0; i < Constants.formatResIDs.size(); ++i) {
                        android.util.Pair<Integer, Integer> p = Constants.formatResIDs.get(i);
                        if (p.second == TelmeLix.BACKGROUND) {
                            Constants.formatResIDs.remove(i);
                            Constants.getInstance(getApplicationContext()).formatCount--;
                            break;
                        }
                    }

                    NewMainActivity.CURRENT_MAX_SELECT = 1;
                    startNewActivity(MirrorGallery.class, false);
                    clicked = true;

                    break;

                case PIP: //Pip

                    Constants.getInstance(getApplicationContext()).setFreeEdit(false);
                    Constants.getInstance(getApplicationContext()).setBlender(false);
                    Constants.getInstance(getApplicationContext()).setMirror(false);
                    Constants.getInstance(getApplicationContext()).setFaceSwap(false);
                    Constants.getInstance(getApplicationContext()).setSplash(false);
                    Constants.getInstance(getApplicationContext()).setCollage(false);
                    Constants.getInstance(getApplicationContext()).setBackgroundEraser(false);

                    //Only Square format
                    for (int i = Constants.getInstance(getApplicationContext()).getAspects().size() - 1; i >= 0; --i) {

                        // Limits the shared aspect list to square, as in the single-tool path.
                        // Removal runs from the end, so only checked indexes shift.
                        if (!Constants.getInstance(getApplicationContext()).getAspects().get(i).equals("1:1"))
                            Constants.getInstance(getApplicationContext()).getAspects().remove(i);
                    }

                    //Remove background button
                    for (int i = 0; i < Constants.formatResIDs.size(); ++i) {
                        // Same single BACKGROUND format removal with the matching count decrement.
                        android.util.Pair<Integer, Integer> p = Constants.formatResIDs.get(i);
                        if (p.second == TelmeLix.BACKGROUND) {
                            Constants.formatResIDs.remove(i);
                            Constants.getInstance(getApplicationContext()).formatCount--;
                            break;
                        }
                    }

                    NewMainActivity.CURRENT_MAX_SELECT = 1;
                    startNewActivity(PipGallery.class, false);
                    clicked = true;
                    break;

                case FACE_SWAP: // Faceswap

                    Constants.getInstance(getApplicationContext()).setFreeEdit(false);
                    Constants.getInstance(getApplicationContext()).setBlender(false);
                    Constants.getInstance(getApplicationContext()).setPip(false);
                    // Face swap works on exactly one photo.
                    Constants.getInstance(getApplicationContext()).setSinglePhoto(true);
                    Constants.getInstance(getApplicationContext()).setMirror(false);
                    Constants.getInstance(getApplicationContext()).setSplash(false);
                    Constants.getInstance(getApplicationContext()).setCollage(false);
                    Constants.getInstance(getApplicationContext()).setBackgroundEraser(false);

                    NewMainActivity.CURRENT_MAX_SELECT = 1;
                    startNewActivity(FaceSwapGallery.class, false);
                    clicked = true;
                    break;

                case SPLASH: // Splash

                    Constants.getInstance(getApplicationContext()).setFreeEdit(false);
                    Constants.getInstance(getApplicationContext()).setBlender(false);
                    Constants.getInstance(getApplicationContext()).setPip(false);
                    Constants.getInstance(getApplicationContext()).setSinglePhoto(true);
                    Constants.getInstance(getApplicationContext()).setMirror(false);
                    Constants.getInstance(getApplicationContext()).setFaceSwap(false);
                    // Splash also turns off the background option before the format list is
                    // trimmed below.
                    Constants.getInstance(getApplicationContext()).setBackground(false);
                    Constants.getInstance(getApplicationContext()).setCollage(false);
                    Constants.getInstance(getApplicationContext()).setBackgroundEraser(false);

                    //Remove background button
                    for (int i = 0; i < Constants.formatResIDs.size(); ++i) {
                        // Same BACKGROUND format removal as for mirror and pip.
                        android.util.Pair<Integer, Integer> p = Constants.formatResIDs.get(i);
                        if (p.second == TelmeLix.BACKGROUND) {
                            Constants.formatResIDs.remove(i);
                            Constants.getInstance(getApplicationContext()).formatCount--;
                            break;
                        }
                    }

                    NewMainActivity.CURRENT_MAX_SELECT = 1;
                    startNewActivity(ColorSplashGallery.class, false);
                    clicked = true;
                    break;

                case COLLAGE: // Collage

                    Constants.getInstance(getApplicationContext()).setFreeEdit(false);
                    Constants.getInstance(getApplicationContext()).setBlender(false);
                    Constants.getInstance(getApplicationContext()).setPip(false);
                    // Collage is the one case that turns singlePhoto off.
                    Constants.getInstance(getApplicationContext()).setSinglePhoto(false);
                    Constants.getInstance(getApplicationContext()).setMirror(false);
                    Constants.getInstance(getApplicationContext()).setSplash(false);
                    Constants.getInstance(getApplicationContext()).setFaceSwap(false);
                    Constants.getInstance(getApplicationContext()).setBackgroundEraser(false);

                    //Only Square format
                    for (int i = Constants.getInstance(getApplicationContext()).getAspects().size() - 1; i >= 0; --i) {

                        // Collage is limited to the square aspect before its picker opens.
                        if (!Constants.getInstance(getApplicationContext()).getAspects().get(i).equals("1:1"))
                            Constants.getInstance(getApplicationContext()).getAspects().remove(i);
                    }

                    Intent i = new Intent(this, ChoseCollageActivity.class);

                    if (pathFromShare != null)
                        i.putExtra("path_share", pathFromShare);
                    // The share path goes only to this collage launch and is then cleared. This
                    // screen stays open, so the user can come back to it.
                    pathFromShare = null;

                    startActivity(i);
                    clicked = true;

                    break;

                case BACKGROUND_ERASER: // Bgd Eraser

                    Constants.getInstance(getApplicationContext()).setFreeEdit(false);
                    Constants.getInstance(getApplicationContext()).setBlender(false);
                    Constants.getInstance(getApplicationContext()).setPip(false);
                    Constants.getInstance(getApplicationContext()).setSinglePhoto(true);
                    Constants.getInstance(getApplicationContext()).setMirror(false);
                    Constants.getInstance(getApplicationContext()).setSplash(false);
                    Constants.getInstance(getApplicationContext()).setCollage(false);
                    Constants.getInstance(getApplicationContext()).setFaceSwap(false);
                    Constants.getInstance(getApplicationContext()).setPip(false);
                    // Unlike the other cases, this one sets its own tool flag to true.
                    Constants.getInstance(getApplicationContext()).setBackgroundEraser(true);

                    NewMainActivity.CURRENT_MAX_SELECT = 1;
                    startNewActivity(BgdEraserGallery.class, false);
                    clicked = true;

                    break;

                default:
                    // Tags that match no tool open the general NewMainActivity without changing
                    // any flag.
                    startNewActivity(NewMainActivity.class, false);
                    clicked = true;

                    break;
            }
        }
    }

    /**
     * True while an ad is on screen. It stops the availability callback from building the ad a
     * second time, and removeNativeAd sets it back to false.
     */
    boolean nativeShowed = false;

    @Override
    public void nativeAvaiableForActionID(String actionID) {
        // Ads appear only in multi-tool mode, when the CMS check for "nativeHome" passes, and when
        // no ad is already shown. The ad is fetched by the action id in the cms_native string
        // resource, not by the callback's argument.
        if (Resources.isMultiDerivats) {
            if (UIApplication.checkForNative("nativeHome", this.getApplicationContext()) && !nativeShowed) {
                showNativeAd(CMSMain.getNativeAdForActionID(this,getString(R.string.cms_native)));
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The ad is hidden only when the activity is stopping without finishing and the CMS
        // library asks for removal. That also clears nativeShowed, so a later availability
        // callback can show an ad again.
        if (!this.isFinishing()) {
            if (CMSMain.shouldRemoveNativeAd()) {
                removeNativeAd();
            }
        }
    }

    @Override
    public void takeoverADdisplayedForActionID(String actionID) {
        super.takeoverADdisplayedForActionID(actionID);
    }

    /**
     * A null ad does nothing. Otherwise the ad is shown only when the config value "nativeHome"
     * equals "YES" exactly; any other value removes the ad.
     */
    private void showNativeAd(CMSAd ad) {
        if (ad != null) {
            if (Constants.getInstance(this).getValue("nativeHome") != null && Constants.getInstance(this).getValue("nativeHome").equals("YES")) { //check for native show flag
                nativeShowed = true;
                nativeAd.setVisibility(View.VISIBLE);
                logoPreview.setVisibility(View.GONE);
                // Config colours are stored without the leading '#'. For example, "FF0000" becomes
                // "#FF0000" before parsing. Color.parseColor throws IllegalArgumentException for
                // text it cannot parse.
                nativeAd.setBackgroundColor(Color.parseColor("#" + Constants.getInstance(this).getValue("nativeHomeBgdColor")));
                txtNativeAdTitle.setText(NativeAdTitleFormat.formatTitleText(ad.getName()));
                txtNativeAdTitle.setTextColor(Color.parseColor("#" + Constants.getInstance(this).getValue("nativeHomeTitleColor")));
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.RECTANGLE);
                //check for corner radius
                if (Constants.getInstance(this).getValue("nativeHomeCtaRadius").equalsIgnoreCase("YES")) {
                    // Radius is 5dp converted to pixels. The array holds an x and a y radius for
                    // each of the four corners, which makes eight equal values.
                    float radius = ImageHelper.convertDpToPixel(5, this);
                    shape.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});

                }

                shape.setColor(Color.parseColor("#" + Constants.getInstance(this).getValue("nativeHomeCtaBgdColor")));
                //check for stroke
                if (Constants.getInstance(this).getValue("nativeHomeCtaStroke").equalsIgnoreCase("YES")) {
                    // Stroke width is 3dp converted to pixels and cut down to an int.
                    int stroke = (int) ImageHelper.convertDpToPixel(3, this);
                    shape.setStroke(stroke, Color.parseColor("#" + Constants.getInstance(this).getValue("nativeHomeCtaStrokeColor")));
                }
                txtNativeAdButtonTitle.setText(ad.getCallToAction());
                txtNativeAdButtonTitle.setTextColor(Color.parseColor("#" + Constants.getInstance(this).getValue("nativeHomeCtaTextColor")));
                txtNativeAdButtonTitle.setBackgroundDrawable(shape);
                // The content stays invisible, with the spinner shown, until onLoadingComplete
                // swaps them.
                llNativeItemRoot.setVisibility(View.INVISIBLE);
                pgLoading.setVisibility(View.VISIBLE);

                // The ad image uses the ad's horizontal image link and loads into imgNativeAd.
                String link = ad.splashHorizontalLink();
                //download image for native ad
                ImageLoader.getInstance().displayImage(link, imgNativeAd, new ImageLoadingListener() {

                    // On a failed or cancelled load, the callbacks below are empty, so the spinner
                    // stays and the content stays invisible.
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        pgLoading.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // The null check guards a load that finishes later, after these view
                        // fields may no longer be set.
                        if (pgLoading != null && llNativeItemRoot != null) {
                            pgLoading.setVisibility(View.INVISIBLE);
                            llNativeItemRoot.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });

                // Title, button and image are passed to the ad as the clickable views, with
                // nativeAd as the container.
                List<View> mViews = new ArrayList<>();
                mViews.add(txtNativeAdTitle);
                mViews.add(txtNativeAdButtonTitle);
                mViews.add(imgNativeAd);

                //register views with cms
                ad.registerViewForInteraction(this, nativeAd, mViews);

                // The required view is swapped in rather than stacked: old children are removed
                // first, so showing the ad again does not add a second copy.
                View mustView = ad.mustIncludeView(this);

                if (rlMustViewHolder != null) {
                    if (rlMustViewHolder.getChildCount() > 0) {
                        rlMustViewHolder.removeAllViews();
                    }
                    if (mustView != null) {
                        rlMustViewHolder.addView(mustView);
                    }
                }


                //call when native will be showed to user
                CMSMain.nativeAdUsed(this, ad.getAdID());
            } else {
                // Config turned ads off, so any ad already shown is hidden and the logo comes
                // back.
                removeNativeAd(); //native show flag is off so remove ad
            }
        }
    }

    /**
     * Restores the logo layout and clears nativeShowed so an ad can be shown again later.
     */
    private void removeNativeAd() {
        nativeShowed = false;
        logoPreview.setVisibility(View.VISIBLE);
        nativeAd.setVisibility(View.GONE);
    }

    @Override
    public void cmsStarted() {
        super.cmsStarted();
    }

    @Override
    public void nativeDidClick(String adID) {
        super.nativeDidClick(adID);
        // After an ad click, a fresh ad is fetched and shown. This call goes directly to
        // showNativeAd, so it does not check nativeShowed.
        showNativeAd(CMSMain.getNativeAdForActionID(this,getString(R.string.cms_native)));
    }
}
