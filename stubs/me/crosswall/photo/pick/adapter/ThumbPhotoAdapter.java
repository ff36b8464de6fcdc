// Replacement for the maker's modified photo picker (not served); small working version
package me.crosswall.photo.pick.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.models.ads.CMSAd;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.telmeLix.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.crosswall.photo.pick.PickConfig;
import me.crosswall.photo.pick.model.NativeSettings;

/** Grid of photo paths; a null entry in the rows is a full-width native ad row. */
public class ThumbPhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface IItemsListener {
        void itemClick(Object path);
        void itemSelected(Object path);
        void itemDeselected(Object path);
        void itemSingleClicked(Object path);
        void itemNumOverflow(Object path);
        void itemMaxReached(Object path);
    }

    private static final int TYPE_PHOTO = 0, TYPE_NATIVE = 1;

    private final Activity activity;
    private final IItemsListener listener;
    private final ArrayList<String> selected;
    private final List<String> photos = new ArrayList<>();
    private final List<String> rows = new ArrayList<>();
    private final int itemLayout, columns, mode, maxSelect, errorImage, selectedImage, spacing;
    private final DisplayImageOptions options;
    private int thumbSize;
    private CMSAd nativeAd;
    private NativeSettings nativeSettings;
    private int nativeAfterRows, nativeEveryRows;

    public ThumbPhotoAdapter(Activity activity, IItemsListener listener, ArrayList<String> selected, int itemLayout, int columns,
                             int mode, int maxSelect, int errorImage, int selectedImage, int spacing) {
        this.activity = activity;
        this.listener = listener;
        this.selected = selected;
        this.itemLayout = itemLayout;
        this.columns = columns;
        this.mode = mode;
        this.maxSelect = maxSelect;
        this.errorImage = errorImage;
        this.selectedImage = selectedImage;
        this.spacing = spacing;
        options = new DisplayImageOptions.Builder().showImageOnFail(errorImage).showImageForEmptyUri(errorImage)
                .resetViewBeforeLoading(true).cacheInMemory(true).considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    public void setPhotos(List<String> newPhotos) {
        photos.clear();
        photos.addAll(newPhotos);
        rebuildRows();
    }

    /** A null ad removes the native rows; otherwise one row after afterRows rows, then every everyRows rows. */
    public void setNativeAd(CMSAd ad, NativeSettings settings, int afterRows, int everyRows) {
        nativeAd = ad;
        nativeSettings = settings;
        nativeAfterRows = afterRows;
        nativeEveryRows = Math.max(1, everyRows);
        rebuildRows();
    }

    private void rebuildRows() {
        rows.clear();
        rows.addAll(photos);
        if (nativeAd != null) {
            for (int i = nativeAfterRows * columns; i <= rows.size() && !photos.isEmpty(); i += nativeEveryRows * columns + 1) {
                rows.add(i, null);
            }
        }
        notifyDataSetChanged();
    }

    public boolean isNativeRow(int position) {
        return position >= 0 && position < rows.size() && rows.get(position) == null;
    }

    public int indexOf(String path) {
        return rows.indexOf(path);
    }

    /** Preselection: see CustomPickPhotoView.select. */
    public void select(String path) {
        if (mode == PickConfig.MODE_SINGLE_PICK) {
            selected.clear();
            selected.add(path);
            notifyDataSetChanged();
        } else if (!selected.contains(path)) {
            addToSelection(path);
        }
    }

    private void onPhotoClick(String path) {
        // Without a listener (a context that is not IItemsListener) the grid only shows photos.
        if (listener == null) return;
        listener.itemClick(path);
        if (mode == PickConfig.MODE_SINGLE_PICK) {
            select(path);
            listener.itemSingleClicked(path);
        } else if (selected.remove(path)) {
            refreshCell(path);
            listener.itemDeselected(path);
        } else {
            addToSelection(path);
        }
    }

    private void addToSelection(String path) {
        if (listener == null) return;
        if (selected.size() >= maxSelect) {
            listener.itemNumOverflow(path);
            return;
        }
        selected.add(path);
        refreshCell(path);
        listener.itemSelected(path);
        if (selected.size() == maxSelect) listener.itemMaxReached(path);
    }

    private void refreshCell(String path) {
        int position = rows.indexOf(path);
        if (position >= 0) notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        return isNativeRow(position) ? TYPE_NATIVE : TYPE_PHOTO;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_NATIVE) {
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.picker_native_item, parent, false)) { };
        }
        View v = inflater.inflate(itemLayout, parent, false);
        // Square cells: the row height is the column width (the screen width before the first layout).
        int width = parent.getWidth() > 0 ? parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight()
                : parent.getResources().getDisplayMetrics().widthPixels;
        thumbSize = Math.max(1, width / columns);
        v.getLayoutParams().height = thumbSize;
        v.setPadding(spacing, spacing, spacing, spacing);
        return new RecyclerView.ViewHolder(v) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View v = holder.itemView;
        if (isNativeRow(position)) {
            bindNative(v);
            return;
        }
        final String path = rows.get(position);
        ImageView overlay = (ImageView) v.findViewById(R.id.pickPhotoSelected);
        overlay.setImageResource(selectedImage);
        overlay.setVisibility(selected.contains(path) ? View.VISIBLE : View.GONE);
        showThumb((ImageView) v.findViewById(R.id.pickPhotoImage), path);
        v.setOnClickListener(view -> onPhotoClick(path));
    }

    private void showThumb(ImageView img, String path) {
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().displayImage("file://" + path, new ImageViewAware(img), options,
                    new ImageSize(thumbSize, thumbSize), null, null);
            return;
        }
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        int sample = 1;
        while (o.outWidth / (sample * 2) >= thumbSize && o.outHeight / (sample * 2) >= thumbSize) sample *= 2;
        o.inJustDecodeBounds = false;
        o.inSampleSize = sample;
        o.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = o.outWidth > 0 ? BitmapFactory.decodeFile(path, o) : null;
        if (bitmap != null) img.setImageBitmap(bitmap);
        else img.setImageResource(errorImage);
    }

    private void bindNative(View root) {
        ImageView icon = (ImageView) root.findViewById(R.id.pickNativeIcon);
        TextView title = (TextView) root.findViewById(R.id.pickNativeTitle);
        TextView cta = (TextView) root.findViewById(R.id.pickNativeCta);
        title.setText(nativeAd.getName());
        cta.setText(nativeAd.getCallToAction());
        if (nativeSettings != null) {
            root.setBackgroundColor(nativeSettings.getNativeBgdColor());
            title.setTextColor(nativeSettings.getNativeTitleColor());
            cta.setTextColor(nativeSettings.getNativeCtaTextColor());
            cta.setBackground(nativeSettings.makeCtaBackground());
        }
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().displayImage(nativeAd.iconLink(), icon);
        nativeAd.registerViewForInteraction(activity, root, Arrays.asList((View) title, cta, icon));
        CMSMain.nativeAdUsed(activity, nativeAd.getAdID());
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        ImageView img = (ImageView) holder.itemView.findViewById(R.id.pickPhotoImage);
        if (img != null) {
            if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().cancelDisplayTask(img);
            img.setImageDrawable(null);
        }
    }
}
