// Replacement for the maker's modified photo picker (not served); small working version
package me.crosswall.photo.pick.views;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.kovacnicaCmsLibrary.CMSMain;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import me.crosswall.photo.pick.adapter.ThumbPhotoAdapter;
import me.crosswall.photo.pick.model.NativeSettings;

/** Grid of the photos on the device's storage, newest first. */
public class CustomPickPhotoView extends RecyclerView {

    public enum TYPE { GALLERY_WITH_IMAGES }

    public interface IProgressSetter {
        void startProgressBar();
        void stopProgressBar();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<String> selected = new ArrayList<>();
    private ThumbPhotoAdapter adapter;
    private IProgressSetter progressSetter;
    private NativeSettings nativeSettings;
    private List<String> fixedPhotos;
    private boolean showNoMedia, nativeShown;
    private int nativeEveryRows, nativeAfterRows;
    // Each load gets a number; a newer load or stop() makes older results and scans void.
    private volatile int generation;

    public CustomPickPhotoView(Context context) {
        super(context);
    }

    public CustomPickPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * photos: paths to show instead of scanning the storage (null scans); showNoMedia: show the
     * screen's imgNoMedia view when there is nothing to show; spacing: padding of each cell in
     * px; the native ad row comes after nativeAfterRows rows of photos, then every nativeEveryRows.
     */
    public void setup(TYPE type, List<String> photos, int itemLayout, int columns, int mode, int maxSelect, boolean showNoMedia,
                      int errorImage, int selectedImage, int spacing, int nativeEveryRows, int nativeAfterRows) {
        this.fixedPhotos = photos;
        this.showNoMedia = showNoMedia;
        this.nativeEveryRows = nativeEveryRows;
        this.nativeAfterRows = nativeAfterRows;
        Activity activity = getActivity();
        adapter = new ThumbPhotoAdapter(activity, activity instanceof ThumbPhotoAdapter.IItemsListener
                ? (ThumbPhotoAdapter.IItemsListener) activity : null,
                selected, itemLayout, columns, mode, maxSelect, errorImage, selectedImage, spacing);
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), columns);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.isNativeRow(position) ? layoutManager.getSpanCount() : 1;
            }
        });
        setLayoutManager(layoutManager);
        setAdapter(adapter);
        refreshAll();
    }

    public void setProgressSetter(IProgressSetter progressSetter) {
        this.progressSetter = progressSetter;
    }

    public void setNativeSettings(NativeSettings nativeSettings) {
        this.nativeSettings = nativeSettings;
    }

    /** The live selection; the caller may clear it. */
    public ArrayList<String> getSelectedImages() {
        return selected;
    }

    /**
     * Preselects a path (shared into the app or just taken), even if the list does not hold it.
     * Multi pick reports itemSelected so the screen shows its OK button; single pick only marks
     * it, because itemSingleClicked would finish the screen before the user saw the grid.
     */
    public void select(String path) {
        if (adapter == null) return;
        adapter.select(path);
        int position = adapter.indexOf(path);
        if (position >= 0) scrollToPosition(position);
    }

    /** Lists the photos again off the UI thread, between startProgressBar and stopProgressBar. */
    public void refreshAll() {
        if (adapter == null) return;
        final int run = ++generation;
        if (progressSetter != null) progressSetter.startProgressBar();
        new Thread(() -> {
            final ArrayList<String> found = fixedPhotos != null ? new ArrayList<>(fixedPhotos) : scanStorage(run);
            handler.post(() -> {
                if (run != generation) return;
                adapter.setPhotos(found);
                updateNoMedia(found.isEmpty());
                if (progressSetter != null) progressSetter.stopProgressBar();
            });
        }, "picker-scan").start();
    }

    private ArrayList<String> scanStorage(int run) {
        final HashMap<String, Long> times = new HashMap<>();
        scan(Environment.getExternalStorageDirectory(), times, run);
        ArrayList<String> paths = new ArrayList<>(times.keySet());
        Collections.sort(paths, (a, b) -> Long.compare(times.get(b), times.get(a)));
        return paths;
    }

    private void scan(File dir, HashMap<String, Long> out, int run) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (run != generation) return;
            String name = f.getName().toLowerCase(Locale.US);
            if (name.startsWith(".")) continue;
            if (f.isDirectory()) scan(f, out, run);
            else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) out.put(f.getAbsolutePath(), f.lastModified());
        }
    }

    /** The picker cannot reach the screen's fields, so it finds imgNoMedia by its name. */
    private void updateNoMedia(boolean empty) {
        int id = getResources().getIdentifier("imgNoMedia", "id", getContext().getPackageName());
        View noMedia = id == 0 ? null : getRootView().findViewById(id);
        if (noMedia != null) noMedia.setVisibility(showNoMedia && empty ? View.VISIBLE : View.GONE);
    }

    /** show=false removes the native rows; show=true adds them if the CMS has an ad for actionID. */
    public void refreshNativeAds(boolean show, String actionID) {
        nativeShown = show;
        if (adapter == null) return;
        Activity activity = getActivity();
        adapter.setNativeAd(show && activity != null ? CMSMain.getNativeAdForActionID(activity, actionID) : null,
                nativeSettings, nativeAfterRows, nativeEveryRows);
    }

    /** A clicked ad is used up, so the rows take the next one. */
    public void onNativeClick(String actionID) {
        refreshNativeAds(nativeShown, actionID);
    }

    /** Cancels loading and frees the thumbnails. */
    public void stop() {
        generation++;
        handler.removeCallbacksAndMessages(null);
        setAdapter(null);
    }

    private Activity getActivity() {
        Context c = getContext();
        while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }
}
