/*
 * Feeds a RecyclerView from a mixed list in which NativeAdItem markers become native ad cards,
 * EmptyItem markers become blank rows and every other entry becomes an ordinary row whose holder
 * comes from the one-argument onCreateViewHolder. getItemViewType picks the row kind from the
 * entry's class, onCreateViewHolder builds the matching holder and onBindViewHolder hands the
 * position to that holder's setData. A native card fetches an ad from CMSMain on each bind. When
 * none is available, the marker is swapped for an EmptyItem shortly afterwards, so the row rebinds
 * as blank. setImageNativeParams should run before any holder is created, since it sets the width
 * and layout params those holders read.
 */
package com.telmeLix.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.models.ads.CMSAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.telmeLix.R;
import com.telmeLix.UIApplication;
import com.telmeLix.customComponents.AutoResizeTextView;
import com.telmeLix.customComponents.CustomDialog;
import com.telmeLix.customComponents.CustomGridInfo;
import com.telmeLix.helpers.ImageHelper;
import com.telmeLix.helpers.NativeAdTitleFormat;
import com.telmeLix.models.Constants;

import java.util.ArrayList;
import java.util.List;

public class NativeAdapter extends RecyclerView.Adapter<NativeAdapter.UniversalHolder> {

    public ArrayList<Object> getData() {
        return mData;
    }

    public void setData(ArrayList<Object> mData) {
        this.mData = mData;
    }

    /**
     * Sizes native cards from the screen width. For a 1080 px wide screen, width = 1080 / 3.68 =
     * 293. The ad image becomes a 278 x 278 square (0.95 x 293), aligned left and centred
     * vertically. The card is full width and 527 px tall (1.8 x 293). Call this before rows are
     * created: NativeHolder applies these params only when they are non-null, and
     * onCreateViewHolder reads width, which is 0 until this runs.
     */
    public void setImageNativeParams(){
        width = (int) (mContext.getResources().getDisplayMetrics().widthPixels / 3.68f);
        imageNativeParams = new RelativeLayout.LayoutParams((int) (width * 0.95f), (int) (width * 0.95f));
        imageNativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        imageNativeParams.addRule(RelativeLayout.CENTER_VERTICAL);

        nativeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (width * 1.8));
    }

    Activity mContext;
    LayoutInflater mInflater;
    ArrayList<Object> mData;

    private RelativeLayout.LayoutParams imageNativeParams;
    private FrameLayout.LayoutParams nativeParams;

    private static final int EMPTY = 2;
    private static final int NATIVE = 1;
    private static final int ELEMENT = 0;

    protected int width;

    /**
     * Marker entry whose row shows a native ad fetched at bind time; it carries no data of its
     * own.
     */
    public static class NativeAdItem {
    }
    public static class EmptyItem {
    }

    /**
     * Static, so the most recently constructed adapter sets these for every instance; an exception
     * from the lookup in the constructor is swallowed and leaves the previous values in place.
     */
    public static int nativeAdTitleColor = Color.WHITE;
    public static int nativeAdBottomTitleColor = Color.WHITE;

    public NativeAdapter(Activity pContext, ArrayList<Object> pData) {
        mContext = pContext;
        mData = pData;
        mInflater = LayoutInflater.from(mContext);

        try {
            nativeAdBottomTitleColor = UIApplication.getNativeColor(mContext);
            nativeAdTitleColor = UIApplication.getNativeColor(mContext);
        } catch (Exception e) {
        }
    }

    /**
     * Builds holders for ordinary ELEMENT rows; the two-argument override delegates here, so a
     * subclass supplies the real row view by overriding this method.
     */
    public UniversalHolder onCreateViewHolder(ViewGroup parent) {
        return null;
    }

    @Override
    public UniversalHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        UniversalHolder holder = null;
        if (viewType == ELEMENT) {
            holder = onCreateViewHolder(viewGroup);
        } else if (viewType == NATIVE) {
            View nativeItem = mInflater.inflate(R.layout.native_item_dialog, viewGroup, false);

            // Minimum width is width times CustomDialog.numOfColumns; with width 293 and 3 columns
            // that is 879 px.
            nativeItem.setMinimumWidth(width * CustomDialog.numOfColumns);
            holder = new NativeHolder(nativeItem);
        } else {
            holder = new UniversalHolder(new RelativeLayout(mContext));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(UniversalHolder holder, int position) {
        holder.setData(position);
    }

    @Override
    public int getItemViewType(int position) {
        // The entry's class decides the type; a null entry is neither marker, since instanceof is
        // false for null, and maps to ELEMENT.
        return mData.get(position) instanceof NativeAdItem ? NATIVE : mData.get(position) instanceof EmptyItem ? EMPTY : ELEMENT;
    }

    public int getItemCount() {
        return mData.size();
    }


    /**
     * Posts to the calling thread's Looper with a 10 ms delay, so the list change and
     * notifyItemChanged happen after the current bind has returned rather than inside it. The size
     * check skips the replacement if the list shrank meanwhile. On rebind the row is an EmptyItem
     * and gets an EMPTY holder, whose setData does nothing.
     */
    private void setEmptyItemAtPosition(final int position) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (position < mData.size()) {
                    mData.set(position, new EmptyItem());
                }
                NativeAdapter.this.notifyItemChanged(position);
            }
        },10);
    }

    public class UniversalHolder extends RecyclerView.ViewHolder {
        public UniversalHolder(View itemView) {
            super(itemView);
        }

        public void setData(int position) {
        }
    }

    class NativeHolder extends UniversalHolder {
        ImageView imgNativeAd;
        AutoResizeTextView txtNativeAdTitle;
        AutoResizeTextView txtNativeAdButtonTitle;

        RelativeLayout rlNativeItemRoot;
        RelativeLayout rlMustViewHolder;
        ProgressBar pbLoading;

        public NativeHolder(final View itemView) {
            super(itemView);

            imgNativeAd = (ImageView) itemView.findViewById(R.id.imgNativeAd);

            txtNativeAdButtonTitle = (AutoResizeTextView) itemView.findViewById(R.id.txtNativeAdButtonTitle);
            txtNativeAdTitle = (AutoResizeTextView) itemView.findViewById(R.id.txtNativeAdTitle);

            rlMustViewHolder = (RelativeLayout) itemView.findViewById(R.id.rlMustViewHolder);

            rlNativeItemRoot = (RelativeLayout) itemView.findViewById(R.id.rlNativeItemRoot);
            pbLoading = (ProgressBar) itemView.findViewById(R.id.pgLoading);

            // Constants values are hex colours stored without the leading '#', which is prepended
            // here; Color.parseColor throws IllegalArgumentException if a value is not a valid
            // colour.
            txtNativeAdButtonTitle.setTextColor(Color.parseColor("#"+ Constants.getInstance(mContext).getValue("nativePopUpCtaTextColor") ));
            txtNativeAdTitle.setTextColor(Color.parseColor("#"+ Constants.getInstance(mContext).getValue("nativePopUpTitleColor") ));

            rlNativeItemRoot = (RelativeLayout) itemView.findViewById(R.id.rlNativeItemRoot);
            rlNativeItemRoot.setBackgroundColor(Color.parseColor("#" + Constants.getInstance(mContext).getValue("nativePopUpBgdColor")));

            // Background for the call-to-action text is a rectangle filled with
            // nativePopUpCtaBgdColor. It gets 5 dp rounded corners and a 3 dp border, each only
            // when its Constants flag equals YES, ignoring case.
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);

            if (Constants.getInstance(mContext).getValue("nativePopUpCtaRadius").equalsIgnoreCase("YES")) {
                float radius = ImageHelper.convertDpToPixel(5, mContext);
                shape.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
            }

            shape.setColor(Color.parseColor("#" + Constants.getInstance(mContext).getValue("nativePopUpCtaBgdColor")));

            if (Constants.getInstance(mContext).getValue("nativePopUpCtaStroke").equalsIgnoreCase("YES")) {
                int strokeWidth = (int) ImageHelper.convertDpToPixel(3, mContext); // 3dp border width
                shape.setStroke(strokeWidth, Color.parseColor("#" + Constants.getInstance(mContext).getValue("nativePopUpCtaStrokeColor")));
            }

            txtNativeAdButtonTitle.setBackgroundDrawable(shape);

            // These params exist only after setImageNativeParams; otherwise the sizes from the
            // inflated layout are kept.
            if (nativeParams != null)
                itemView.setLayoutParams(nativeParams);
            if (imageNativeParams != null)
                imgNativeAd.setLayoutParams(imageNativeParams);
        }

        @Override
        public void setData(final int position) {
            // The ad is requested by the cms_native action ID on every bind, independent of
            // position, so rebinding the same row can show a different ad.
            CMSAd cmsAd = CMSMain.getNativeAdForActionID(mContext, mContext.getString(R.string.cms_native));

            if (cmsAd != null) {
                txtNativeAdTitle.setText(NativeAdTitleFormat.formatTitleText(cmsAd.getName()));
                txtNativeAdButtonTitle.setText(cmsAd.getCallToAction());

                // The card stays hidden behind the progress bar until the icon has loaded, when
                // onLoadingComplete swaps their visibility.
                pbLoading.setVisibility(View.VISIBLE);
                rlNativeItemRoot.setVisibility(View.INVISIBLE);
                ImageLoader.getInstance().displayImage(cmsAd.iconLink(), imgNativeAd, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        if (pbLoading != null)
                            if (rlNativeItemRoot != null) {
                                pbLoading.setVisibility(View.VISIBLE);
                                rlNativeItemRoot.setVisibility(View.INVISIBLE);
                            }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (pbLoading != null)
                            if (rlNativeItemRoot != null) {
                                pbLoading.setVisibility(View.INVISIBLE);
                                rlNativeItemRoot.setVisibility(View.VISIBLE);
                            }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });

                List<View> mViews = new ArrayList<View>();
                mViews.add(txtNativeAdTitle);
                mViews.add(txtNativeAdButtonTitle);
                mViews.add(imgNativeAd);
                cmsAd.registerViewForInteraction(mContext, rlNativeItemRoot, mViews);
                View mustView = cmsAd.mustIncludeView(mContext);
                // A recycled holder may still contain the previous ad's required view, so it is
                // removed before the new one is added.
                if (rlMustViewHolder != null && rlMustViewHolder.getChildCount() > 0)
                    rlMustViewHolder.removeAllViews();

                if (mustView != null && rlMustViewHolder != null) {
                    rlMustViewHolder.addView(mustView);
                }
                CMSMain.nativeAdUsed(mContext, cmsAd.getAdID());
            } else {
                setEmptyItemAtPosition(position);
            }
        }
    }

    /**
     * Drops each CustomGridInfo's objectValue and its slot before emptying the list. Because mData
     * is the caller's list, the caller sees it emptied too. No change is notified here.
     */
    public void clear(){
        for (int i =0 ; i<mData.size() ; i++){
            if(mData.get(i) instanceof CustomGridInfo){
                ((CustomGridInfo) mData.get(i)).objectValue = null;
                mData.set(i,null);
            }
        }
        mData.clear();
    }

    /**
     * Converts an adapter position to the index it would have without ad and empty slots, by
     * counting markers before it. For [row, ad, row, empty, row], position 4 passes markers at 1
     * and 3 and returns 4 - 2 = 2. A position outside the list returns 0.
     */
    public int findRealPosition(int position){
        int nativeCount = 0;
        for (int i=0;i<mData.size(); i++){
            if(i==position){
                return i-nativeCount;
            }
            if(mData.get(i) instanceof NativeAdItem || mData.get(i) instanceof EmptyItem){
                nativeCount++;
            }
        }
        return 0;
    }
}
