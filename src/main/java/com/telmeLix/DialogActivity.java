/*
 * A full-screen picker that shows a grid of either solid colors (palette mode, 6 columns) or
 * textures (pattern mode, 4 columns) and records the user's pick in shared static state. onCreate
 * builds the views through init, and the first window focus starts InitTask, which loads the cells
 * off the UI thread, adds native-ad placeholder rows, and hands the result to the adapter. Tapping
 * a tab flips isPalleteSelected and reruns InitTask, while inNewThread blocks a second load from
 * starting until the current one finishes. onStop releases the grid bitmaps and empties the
 * adapter, so onRestart must load again. A tap on a cell writes the choice to TelmeLix or
 * EraserController, depending on editorActivity, and finishes with RESULT_OK.
 */
package com.telmeLix;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.kovacnicaCmsLibrary.CMSActivity;
import com.kovacnicaCmsLibrary.models.ads.CMSAd;
import com.kpn.KPNMain;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telmeLix.adapters.CollageDialogAdapter;
import com.telmeLix.adapters.NativeAdapter;
import com.telmeLix.customComponents.CustomDialog;
import com.telmeLix.customComponents.CustomGridInfo;
import com.telmeLix.gpuimage.GPUImage;
import com.telmeLix.helpers.LoadingManager;
import com.telmeLix.helpers.PreferencesManager;
import com.telmeLix.helpers.appHelpers.TelmeLix;
import com.telmeLix.helpers.appHelpers.Resources;
import com.telmeLix.helpers.eraser.EraserController;
import com.telmeLix.models.Constants;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Extending CMSActivity is why the ad-lifecycle callbacks near the end of the class (cmsStarted
 * and the interstitial callbacks) arrive here.
 */
public class DialogActivity extends CMSActivity {

    /**
     * Filled by listRaw together with names. In this class resources is only used to decide
     * whether the bottom tab bar is shown.
     */
    public ArrayList<Integer> resources;
    public ArrayList<String> names;
    public ImageView progressBar;
    CollageDialogAdapter adapter;
    RecyclerView gridDialog;
    RelativeLayout head;
    LinearLayout bottomContainer;
    ImageView backButton;
    ImageView cancelButton;
    LinearLayout paletteLayout;
    LinearLayout patternLayout;
    ImageView paletteButton;
    ImageView patternButton;
    /**
     * Comes from the "type" intent extra and defaults to 0. It is passed to the adapter and to
     * Resources.getSourcePhotos to choose which cells are loaded.
     */
    int type;
    /**
     * True in onCreate and cleared at the end of init, so the bottom-bar setup in init runs only
     * once.
     */
    boolean enableBottomButtons;
    /**
     * Rebuilt only by a pattern-mode load. InitTask.onPostExecute hands it to adapter.bitmapArray.
     */
    ArrayList<Bitmap> bitmaps;
    /**
     * True means the color grid with 6 columns, false means the texture grid with 4 columns. It
     * selects the layout, the data source and the branch taken on a cell tap.
     */
    boolean isPalleteSelected;
    GridLayoutManager mGridLayoutManager;
    /**
     * Makes the first focus change start the initial load. Layout heights are only known at that
     * point.
     */
    boolean isFirstLoad;
    EditorActivity editorActivity;
    private ImageLoader imageLoader;
    /**
     * Back and cancel just close the screen. A tab tap hides the grid, marks the chosen tab with a
     * transparent background (0), restores the drawable on the other tab, sets the mode and
     * reloads. Tab taps are ignored while inNewThread shows a load is running.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getId() == R.id.backButton || v.getId() == R.id.cancelButton) {
                finish();
            } else if (v.getId() == R.id.palleteLayout) {
                if (!inNewThread) {
                    gridDialog.setVisibility(View.GONE);
                    paletteLayout.setBackgroundColor(0);
                    patternLayout.setBackgroundResource(getResources().getIdentifier("pop_up_btn_right", "drawable", getPackageName()));
                    isPalleteSelected = true;
                    new InitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[0]);
                }
            } else if (v.getId() == R.id.patternLayout) {
                if (!inNewThread) {
                    gridDialog.setVisibility(View.GONE);
                    patternLayout.setBackgroundColor(0);
                    paletteLayout.setBackgroundResource(getResources().getIdentifier("pop_up_btn_left", "drawable", getPackageName()));
                    isPalleteSelected = false;
                    new InitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[0]);
                }
            }
        }
    };
    public boolean isSelected = false;
    /**
     * Routes a tapped cell: palette mode stores its color and pattern mode stores its resource.
     * The target is the editor (through TelmeLix) when editorActivity is set, and EraserController
     * otherwise.
     */
    CollageDialogAdapter.CollageDialogInterface mCollageDialogInterface = new CollageDialogAdapter.CollageDialogInterface() {
        @Override
        public boolean onCollageClick(CustomGridInfo customGridInfo, int id) {
            isSelected = true;
            if (isPalleteSelected) {
                if (editorActivity != null) {
                    // With an editor, the color is applied to the editor's static centerContainer
                    // at once and also saved as a string preference, so the choice is still there
                    // after a restart.
                    EditorActivity.centerContainer.setBackgroundColor(customGridInfo.color);
                    editorActivity.isBackgroundChanged = true;
                    TelmeLix.CURRENT_BACKGROUND = customGridInfo.color;
                    PreferencesManager.getInstance(getApplicationContext()).setStringValue("BackGroundkey", String.valueOf(TelmeLix.CURRENT_BACKGROUND));
                    ((CollageEditorActivity) editorActivity).makeFrame();
                    TelmeLix.IS_COLLAGE_TEXTURE_SELECT = false;
                } else {
                    // CURRENT_BGD_SELECTED is 0 for a color and 1 for a texture. onCreate reads it
                    // to reopen on the tab of the last pick.
                    EraserController.CURRENT_BGD_SELECTED = 0;
                    EraserController.CURRENT_BACKGROUND = customGridInfo.color;
                }
            } else {
                if (editorActivity != null) {
                    ((CollageEditorActivity) editorActivity).makeFrame(customGridInfo.resource);
                    TelmeLix.CURRENT_COLLAGE_TEXTURE = customGridInfo.resource;
                    TelmeLix.IS_COLLAGE_TEXTURE_SELECT = true;
                } else {
                    EraserController.CURRENT_BGD_SELECTED = 1;
                    EraserController.CURRENT_ERASER_TEXTURE = customGridInfo.resource;
                }
            }
            // The result is set before finish so the caller receives RESULT_OK for every pick.
            DialogActivity.this.setResult(RESULT_OK);
            DialogActivity.this.finish();
            return true;

        }

    };
    /**
     * Set to true in InitTask.onPreExecute and back to false in onPostExecute. Tab taps and
     * onRestart check it to avoid overlapping loads.
     */
    public boolean inNewThread = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.custom_dialog);
        progressBar = (ImageView) findViewById(R.id.progressBar);
        Intent i = getIntent();
        if (i != null) {

            // getting attached intent data

            type = i.getIntExtra("type", 0);
        }
        TelmeLix.isDialogUp = true;
        editorActivity = null;
        isFirstLoad = true;
        enableBottomButtons = true;
        // Reopens on the tab of the last pick. For example, after a texture pick
        // (CURRENT_BGD_SELECTED 1) the dialog opens in pattern mode, and any other value opens
        // palette mode.
        isPalleteSelected = EraserController.CURRENT_BGD_SELECTED != 1;
        init();
        darkSoftKey();
        // The ARGB value #AA000000 is black at alpha 0xAA (about two-thirds opaque), which dims
        // the screen behind the dialog.
        if (findViewById(R.id.root) != null)
            findViewById(R.id.root).setBackgroundColor(Color.parseColor("#AA000000"));
    }

    /**
     * SYSTEM_UI_FLAG_LOW_PROFILE dims the status and navigation bars without hiding them.
     */
    public void darkSoftKey() {
// Dim the system bars
        View decorView = getWindow().getDecorView();

// Setting the visibility
        int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;

        decorView.setSystemUiVisibility(uiOptions);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The view heights are still 0 during onCreate, so padding and the first load wait for
        // focus. The top padding is 9.2% of the header height, for example 46 px for a 500 px
        // header. The bottom padding equals the tab height so the last row is not covered by the
        // tab bar.
        if (isFirstLoad) {
            int paddingTop = (int) (head.getHeight() * 0.092f);
            gridDialog.setPadding(0, paddingTop, 0, paletteLayout.getHeight());
            new InitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[0]);
            isFirstLoad = false;
        }
        super.onWindowFocusChanged(hasFocus);
    }

    public void refreshNativeElements(ArrayList<CMSAd> mynativeAds) {
    }

    /**
     * Makes a native-ad placeholder span every column of its row, while other cells take one span.
     * A position beyond the adapter data also gets 1.
     */
    private void setSpanSizeLookup() {

        // Native ad items span the whole row
        if (mGridLayoutManager != null) {
            mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                @Override
                public int getSpanSize(int position) {

                    if (position < adapter.getData().size()) {
                        if (adapter.getData().get(position) instanceof NativeAdapter.NativeAdItem) {

                            return mGridLayoutManager.getSpanCount();
                        }
                    }
                    return 1;
                }

            });
        }

    }

    /**
     * True when position+1 is a multiple of grid+1. For grid 4, that is positions 4, 9 and 14.
     */
    private boolean checkIfElementIsNative(int position, int grid) {
        return (position + 1) % (grid + 1) == 0;
    }

    /**
     * Sets the layout manager and column count for the current mode, then creates the adapter with
     * an empty list that InitTask fills later. After that it wires the header and tab views to
     * buttonClickListener.
     */
    private void init() {
        gridDialog = (RecyclerView) findViewById(R.id.dialogGridView);
        if (isPalleteSelected) {
            mGridLayoutManager = new GridLayoutManager(this.getApplicationContext(), 6);

            setSpanSizeLookup();
            gridDialog.setLayoutManager(mGridLayoutManager);
            CustomDialog.numOfColumns = 6;
        } else {
            mGridLayoutManager = new GridLayoutManager(this.getApplicationContext(), 4);

            setSpanSizeLookup();
            gridDialog.setLayoutManager(mGridLayoutManager);
            CustomDialog.numOfColumns = 4;
        }

        adapter = new CollageDialogAdapter(this, type, true, new ArrayList<Object>(), mCollageDialogInterface);
        gridDialog.setAdapter(adapter);


        head = (RelativeLayout) findViewById(R.id.head);
        bottomContainer = (LinearLayout) findViewById(R.id.bottomContainer);
        paletteLayout = (LinearLayout) findViewById(R.id.palleteLayout);
        paletteLayout.setBackgroundResource(getResources().getIdentifier("pop_up_btn_left", "drawable", getPackageName()));
        patternLayout = (LinearLayout) findViewById(R.id.patternLayout);
        patternLayout.setBackgroundResource(getResources().getIdentifier("pop_up_btn_right", "drawable", getPackageName()));
        paletteButton = (ImageView) findViewById(R.id.palleteButton);
        paletteButton.setBackgroundResource(getResources().getIdentifier("text_color_tab", "drawable", getPackageName()));
        paletteLayout.setOnClickListener(buttonClickListener);
        patternButton = (ImageView) findViewById(R.id.patternButton);
        patternButton.setBackgroundResource(getResources().getIdentifier("pattern_tab", "drawable", getPackageName()));
        patternLayout.setOnClickListener(buttonClickListener);
        backButton = (ImageView) head.findViewById(R.id.backButton);
        backButton.setOnClickListener(buttonClickListener);
        cancelButton = (ImageView) head.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(buttonClickListener);
        if (enableBottomButtons) {
            // With no drawable named with the "frame_texture_" prefix, the bottom bar is hidden
            // and the user cannot switch away from the mode the dialog opened in.
            listRaw("frame_texture_");
            if (resources.size() == 0) {
                bottomContainer.setVisibility(View.GONE);
            } else {
                if (isPalleteSelected) {
                    paletteLayout.setBackgroundColor(0);
                    patternLayout.setBackgroundResource(getResources().getIdentifier("pop_up_btn_right", "drawable", getPackageName()));
                } else {
                    patternLayout.setBackgroundColor(0);
                    paletteLayout.setBackgroundResource(getResources().getIdentifier("pop_up_btn_left", "drawable", getPackageName()));
                }
                bottomContainer.setVisibility(View.VISIBLE);
                paletteButton.setVisibility(View.VISIBLE);
                patternButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
                enableBottomButtons = false;
            }
            enableBottomButtons = false;
        }
    }

    // Collect the ids and names of all drawables whose name starts with the given prefix
    public void listRaw(String pre) {

        // Finds the drawables by reflecting over the R.drawable fields and resolving each matching
        // name with getIdentifier. Both lists are recreated on every call, so repeated calls do
        // not add to old results.
        Field[] drawablesFields = R.drawable.class.getFields();
        resources = new ArrayList<Integer>();
        names = new ArrayList<String>();
        for (Field field : drawablesFields) {
            String fieldName = field.getName();
            if (fieldName.startsWith(pre)) {
                int resIcon = getResources().getIdentifier(field.getName(), "drawable", getPackageName());
                names.add(field.getName());
                resources.add(resIcon);
            }

        }
    }

    /**
     * The adapter is detached before its bitmaps are recycled, so the grid cannot draw a recycled
     * bitmap. Each slot is then set to null so the adapter does not hold the recycled objects.
     */
    @Override
    public void onStop() {
        TelmeLix.isDialogUp = false;
        TelmeLix.isDialogFrameUp = false;
        if (editorActivity != null && EditorActivity.currentMainType == TelmeLix.STICKERS && TelmeLix.NUM_OF_STICKERS == 0) {
            if (TelmeLix.NUM_OF_STICKERS == 0)
                editorActivity.solveMissingStickersTextOrPhotos();
        }
        gridDialog.setAdapter(null);
        if (adapter.bitmapArray != null) {
            for (int i = 0; i < adapter.bitmapArray.size(); i++) {
                if (adapter.bitmapArray.get(i) != null) {
                    adapter.bitmapArray.get(i).recycle();
                    adapter.bitmapArray.set(i, null);
                }
            }
        }
        if (adapter != null)
            adapter.clear();
        super.onStop();
    }

    /** onStop emptied the grid, so coming back loads it again. */
    @Override
    public void onRestart() {
        super.onRestart();
        // Skipped while a load is still running, because that load will fill the grid itself.
        if (!inNewThread)
            new InitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[0]);
    }

    @Override
    public void nativeAvaiableForActionID(String actionID) {
        if (actionID.equalsIgnoreCase(getString(R.string.cms_native))) {

        }
    }

    @Override
    public void onResume() {
        LoadingManager.getInstance().setLoadingManagerListener(null);
        super.onResume();
    }

    @Override
    public void cmsStarted() {
        super.cmsStarted();
        // The loading screen is shown after a CMS restart only when the
        // "showLoadingAfterCMSRestart" constant equals "YES", compared without regard to case.
        LoadingManager.getInstance().cmsStarted(this, getString(R.string.cms_app_start), Constants.getInstance(this).getValue("showLoadingAfterCMSRestart").equalsIgnoreCase("YES"));
    }

    /**
     * Both interstitial outcomes, available or unavailable, set LOADING_HIDE, notify
     * LoadingManager and start KPNMain in the same way.
     */
    @Override
    public void startInterstitialUnavaiableForActionID(String actionID) {
        super.startInterstitialUnavaiableForActionID(actionID);
        TelmeLix.LOADING_HIDE = true;
        LoadingManager.getInstance().startInterstitialUnavaiableForActionID();
        KPNMain.INSTANCE.start(DialogActivity.this);

    }

    @Override
    public void startInterstitialAvaiableForActionID(String actionID) {
        super.startInterstitialAvaiableForActionID(actionID);
        TelmeLix.LOADING_HIDE = true;
        LoadingManager.getInstance().startInterstitialAvaiableForActionID();
        KPNMain.INSTANCE.start(DialogActivity.this);

    }

    public interface DialogInterface {
        public boolean onDismiss();
    }

    /**
     * onPreExecute runs on the UI thread: it sets the busy flag, starts the spinner and sets the
     * column count. doInBackground gathers the cells and inserts the ad placeholders.
     * onPostExecute, back on the UI thread, hands everything to the adapter.
     */
    public class InitTask extends AsyncTask<Boolean, Integer, Boolean> {
        ArrayList<Object> data = new ArrayList<>();
        GPUImage gpuImage;
        Bitmap scaledBitmap;

        protected void onProgressUpdate(Integer... progress) {

            super.onProgressUpdate(progress);
        }

        protected void onPreExecute() {
            inNewThread = true;
            progressBar.setVisibility(View.VISIBLE);
            Animation rotation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_picture);
            // Repeats the rotation up to 200 times so the spinner keeps turning during a long
            // load. onPostExecute stops it.
            rotation.setRepeatCount(200);
            progressBar.startAnimation(rotation);
            // A new layout manager is needed because the column count depends on the mode.
            // CustomDialog.numOfColumns is also set because doInBackground uses it to place the
            // ads.
            if (!isPalleteSelected) {
                mGridLayoutManager = new GridLayoutManager(getApplicationContext(), 4);
                setSpanSizeLookup();
                gridDialog.setLayoutManager(mGridLayoutManager);

                CustomDialog.numOfColumns = 4;
            } else {
                mGridLayoutManager = new GridLayoutManager(getApplicationContext(), 6);
                setSpanSizeLookup();
                gridDialog.setLayoutManager(mGridLayoutManager);

                CustomDialog.numOfColumns = 6;
            }

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            Resources res = new Resources();
            data.addAll(res.getSourcePhotos(type, getApplicationContext(), isPalleteSelected));
            // Only CustomGridInfo entries are passed on for bitmap generation. In palette mode no
            // bitmaps are built.
            if (!isPalleteSelected) {
                ArrayList<CustomGridInfo> mCustomGridInfos = new ArrayList<>();
                for (int i = 0; i < data.size(); i++) {
                    if (data.get(i) instanceof CustomGridInfo)
                        mCustomGridInfos.add((CustomGridInfo) data.get(i));
                }


                bitmaps = res.populateBitmapArrayByTypeForAdapter(mCustomGridInfos, type, gpuImage);
            }
            try {
                // The first placeholder goes after two full rows. The later ones are spaced by the
                // marker loop. For 4 columns, startPosition is 8 and the period is 4*6+1 = 25,
                // which gives positions 8, 33, 58, and so on.
                int startPosition = CustomDialog.numOfColumns * 2;
                int numberOfRows = 6;
                if (CustomDialog.numOfColumns == 6)
                    numberOfRows = 8;
                else
                    numberOfRows = 6;

                ArrayList<Integer> positions = new ArrayList<>();


                if (startPosition < data.size()) {
                    positions.add(startPosition);
                }

                // marker equals i minus startPosition, so it counts items since the first
                // placeholder position. A position is recorded each time marker reaches a multiple
                // of the period.
                for (int i = startPosition + 1, marker = 1; i < data.size(); i++, marker += 1) {
                    if (marker % (CustomDialog.numOfColumns * numberOfRows + 1) == 0) {
                        positions.add(i);
                    }
                }
                // Positions are inserted in ascending order, and each insertion shifts later items
                // by one. After inserting at 8, index 33 holds original item 32, so exactly 24
                // cells (6 rows of 4) sit between two ads. With 6 columns the positions are 12 and
                // 61, leaving 48 cells (8 rows of 6) between them.
                for (int i = 0; i < positions.size(); i++) {

                    data.add(positions.get(i), new NativeAdapter.NativeAdItem());
                }
            } catch (Exception e) {

                // A failure while placing ads is only printed. The task still returns true, and
                // the data as built so far is shown.
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            progressBar.setVisibility(View.GONE);
            progressBar.clearAnimation();
            if (scaledBitmap != null)
                scaledBitmap.recycle();
            scaledBitmap = null;
            gridDialog.setVisibility(View.VISIBLE);
            inNewThread = false;
            // The mode and type are copied onto the adapter before setData so that the rebinding
            // uses the current mode.
            adapter.myType = type;
            adapter.isPalleteSelected = isPalleteSelected;
            // Old bitmaps are released through the adapter before the new array replaces them, on
            // the UI thread, so the grid never draws or rebinds a half-changed adapter. In palette
            // mode bitmaps is not rebuilt, so the adapter receives the field as left by the last
            // pattern load, or null.
            adapter.clearBitmapArray();
            adapter.bitmapArray = bitmaps;
            adapter.setData(data);
            // Setting the adapter again rebinds the grid to the data built in doInBackground.
            gridDialog.setAdapter(adapter);
            gridDialog.invalidate();
        }

        @Override
        protected void onCancelled() {

            progressBar.setVisibility(View.GONE);
        }

        /**
         * Each axis is scaled on its own, so the aspect ratio is not kept. For example, 200x100 to
         * 100x100 gives scales of 0.5 and 1.0. The source bitmap is recycled, so the caller must
         * use only the returned bitmap.
         */
        public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {

            int width = bm.getWidth();
            int height = bm.getHeight();
            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;

// Create a matrix for the manipulation

            Matrix matrix = new Matrix();
// Resize the bitmap
            matrix.postScale(scaleWidth, scaleHeight);
// Recreate the new Bitmap
            Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
            bm.recycle();
            return resizedBitmap;
        }

    }
}
