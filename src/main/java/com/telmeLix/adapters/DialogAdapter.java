/*
 * Builds the thumbnail grid for an in-app picker dialog, choosing a layout per dialog type in
 * onCreateViewHolder and filling each cell in ViewHolder.setData. A cell gets its picture by one
 * of three paths: a solid colour clipped to the thumb_mask shape, a ready bitmap from bitmapArray,
 * or a drawable resource loaded through ImageLoader and then masked in its callback. After the
 * picture is set, a check mark is shown when the item matches the current selection held in
 * TelmeLix static fields or in filterPosition. The scratch bitmaps image, mask and pomBM live on
 * the adapter, so every holder shares them, and each path recycles and nulls them once the result
 * is copied into the ImageView. Clicks are passed to the CustomDialogInterface given to the
 * constructor.
 */
package com.telmeLix.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.telmeLix.R;
import com.telmeLix.customComponents.CustomDialog;
import com.telmeLix.customComponents.CustomGridInfo;
import com.telmeLix.helpers.ImageHelper;
import com.telmeLix.helpers.appHelpers.TelmeLix;

import java.util.ArrayList;

public class DialogAdapter extends NativeAdapter
{
    /**
     * Receives every cell click; it is set once in the constructor.
     */
    CustomDialogInterface mCustomDialogInterface;
    /**
     * Holds the bitmaps shown by the FILTER, FRAME and FRAME2 path, read at the index returned by
     * findRealPosition; entries may be null or recycled, and either case shows the placeholder.
     */
    public ArrayList<Bitmap> bitmapArray;
    /**
     * Scratch bitmaps shared by all holders and the loader callback; each drawing path recycles
     * them and sets them to null after use.
     */
    Bitmap image, mask, pomBM;
    /**
     * One instance is passed to every holder's child images, so changing its size in
     * checkLayoutParams changes the size used for all later cells.
     */
    private RelativeLayout.LayoutParams paramsRelative;
    private FrameLayout.LayoutParams params;

    /**
     * Position of the filter to mark as selected; -1 matches no position, so no filter is marked.
     */
    public int filterPosition = -1;
    public int myType;
    public boolean isPalleteSelected;

    int widthPixels;

    public DialogAdapter(Activity context, int type, boolean isPalletePicked, ArrayList<Object> mData, CustomDialogInterface dialogInterface)
    {
        super(context, mData);
        this.mCustomDialogInterface = dialogInterface;
        this.myType = type;
        this.isPalleteSelected = isPalletePicked;

        bitmapArray = new ArrayList<Bitmap>();

        /**
         item width: screen width divided by the number of columns, scaled by .92f
         */
        widthPixels = mContext.getResources().getDisplayMetrics().widthPixels;
        // Cells are square, a little narrower than one column: with widthPixels 1080 and 4 columns
        // this gives 270 * 0.92 = 248.4, cast to 248.
        width = (int) (widthPixels / CustomDialog.numOfColumns * .92f);
        params = new FrameLayout.LayoutParams(width,width);
        paramsRelative = new RelativeLayout.LayoutParams(width,width);
        paramsRelative.addRule(RelativeLayout.CENTER_IN_PARENT);

        setImageNativeParams();

    }

    //call this when you dismiss dialog or acitivty that opened it
    public void clearBitmapArray() {
        if (bitmapArray != null) {
            for (int i = 0 ; i < bitmapArray.size() ; i++) {
                if (bitmapArray.get(i) != null) {
                    bitmapArray.get(i).recycle();
                }
            }
            bitmapArray.clear();
        }
    }
    @Override
    public UniversalHolder onCreateViewHolder(ViewGroup parent) {
        // Colour-style dialogs, and FRAME2 when a palette is chosen, use the text-colour cell
        // layout; every other type uses the plain dialog cell.
        if (myType == TelmeLix.COLOR || myType == TelmeLix.BACKGROUND || myType == TelmeLix.DRAW_COLOR || (myType == TelmeLix.FRAME2 && isPalleteSelected))
            return new ViewHolder(mInflater.inflate(R.layout.item_dialog_text_color, parent, false));
        else
            return new ViewHolder(mInflater.inflate(R.layout.item_dialog, parent, false));
    }


    //check if current view has fitted screen
    private void checkLayoutParams(View v) {
        // widthPixels is fixed at construction, so a new width can only come from a change to
        // CustomDialog.numOfColumns; the cell is resized only when the value differs from its
        // current width.
        int newWidth = (int) (widthPixels / CustomDialog.numOfColumns * .92f);
        if (newWidth != v.getLayoutParams().width) {
            width = newWidth;
            params.width = width;
            params.height = width;
            paramsRelative.width = width;
            paramsRelative.height = width;
            // The root gets the frame params, and each child gets the centred relative params so
            // images stay square inside the resized cell.
            v.setLayoutParams(params);
            //resize child views
            for (int i =0 ; i < ((ViewGroup) v).getChildCount() ; i++) {
                ((ViewGroup) v).getChildAt(i).setLayoutParams(paramsRelative);
            }
        }
    }

    @Override
    public void onBindViewHolder(UniversalHolder holder, int position)
    {
        holder.setData(position);
    }
    /**
     * The root view must be a RelativeLayout that holds imgQueue and imgCheckDialog, or the cast
     * and lookups in the constructor fail.
     */
    public class ViewHolder extends UniversalHolder {
        private RelativeLayout root;
        private ImageView imgQueue, imgCheckDialog;
        CustomGridInfo mCustomGridInfo;
        public ViewHolder(View itemView)
        {
            super(itemView);
            root = (RelativeLayout) itemView;
            imgQueue = (ImageView) itemView.findViewById(R.id.imgQueue);
            imgCheckDialog = (ImageView) itemView.findViewById(R.id.imgCheckDialog);

            root.setLayoutParams(params);
            imgQueue.setLayoutParams(paramsRelative);
            imgCheckDialog.setLayoutParams(paramsRelative);
        }

        @Override
        public void setData(final int position){

            // A holder is rebound to new positions, so its size, placeholder image and check mark
            // are reset before the item's own state is applied.
            checkLayoutParams(root);

            imgQueue.setImageResource(mContext.getResources().getIdentifier("no_picture", "drawable", mContext.getPackageName()));
            imgCheckDialog.setVisibility(View.INVISIBLE);

            mCustomGridInfo = (CustomGridInfo) mData.get(position);

            if (mCustomGridInfo.type == TelmeLix.COLOR) {
                // The mask is decoded at about the cell width; the solid-colour bitmap and the
                // result bitmap take the mask's actual size so all three line up pixel for pixel.
                mask = ImageHelper.decodeSampledBitmapFromResource(mContext.getResources(), mContext.getResources().getIdentifier("thumb_mask", "drawable", mContext.getPackageName()), width, width);
                image = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
                image.eraseColor(mCustomGridInfo.color);
                pomBM = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(pomBM);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                paint.setDither(false);
                Matrix matrix = new Matrix();
                canvas.drawBitmap(mask, matrix, paint);
                // SRC_IN keeps the colour only where the mask already drew opaque pixels, so the
                // swatch takes the mask's shape.
                Xfermode m = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
                paint.setXfermode(m);
                canvas.drawBitmap(image.copy(image.getConfig(), true), matrix, paint);
                // The ImageView gets a copy because pomBM is recycled a few lines below.
                imgQueue.setImageBitmap(pomBM.copy(pomBM.getConfig(), true));

                if (myType == TelmeLix.BACKGROUND) {
                    // A stored colour of 0 never marks a swatch, even when the item's colour is
                    // also 0.
                    if (TelmeLix.CURRENT_BACKGROUND != 0 && TelmeLix.CURRENT_BACKGROUND == mCustomGridInfo.color)
                        imgCheckDialog.setVisibility(View.VISIBLE);
                } else if (myType == TelmeLix.DRAW_COLOR) {
                    if (TelmeLix.SELECTED_DRAW_COLOR != 0 && TelmeLix.SELECTED_DRAW_COLOR == mCustomGridInfo.color)
                        imgCheckDialog.setVisibility(View.VISIBLE);
                }

                if (mask != null) {
                    mask.recycle();
                    mask = null;
                }
                if (pomBM != null) {
                    pomBM.recycle();
                    pomBM = null;
                }
                image.recycle();
                image = null;
            } else if (mCustomGridInfo.type == TelmeLix.FILTER || mCustomGridInfo.type == TelmeLix.FRAME || myType == TelmeLix.FRAME2) {
                int positionPom = findRealPosition(position);
                if (bitmapArray.get(positionPom) == null || bitmapArray.get(positionPom).isRecycled()) {
                    imgQueue.setImageResource(mContext.getResources().getIdentifier("no_picture", "drawable", mContext.getPackageName()));
                } else {
                    imgQueue.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imgQueue.setImageDrawable(null);
                    imgQueue.setImageBitmap(bitmapArray.get(positionPom));

                    // Only the first matching rule shows the mark; a FRAME item at position 0 is
                    // marked when no frame resource is set, which CURRENT_FRAME_RESOURCE == -1
                    // stands for.
                    if (mCustomGridInfo.type == TelmeLix.FILTER && filterPosition == position) {
                        imgCheckDialog.setVisibility(View.VISIBLE);
                    } else if (mCustomGridInfo.type == TelmeLix.FRAME && TelmeLix.CURRENT_FRAME_RESOURCE == mCustomGridInfo.resource) {
                        imgCheckDialog.setVisibility(View.VISIBLE);
                    } else  if (mCustomGridInfo.type == TelmeLix.FRAME   && position == 0 && TelmeLix.CURRENT_FRAME_RESOURCE == -1) {
                        imgCheckDialog.setVisibility(View.VISIBLE);
                    } else if (mCustomGridInfo.type == TelmeLix.FRAME2) {
                        // In a palette, colour items match CURRENT_FRAME2_COLOR only while no
                        // texture is selected; otherwise texture items match by resource only
                        // while a texture is selected.
                        if (isPalleteSelected) {
                            if (!TelmeLix.IS_TEXTURE_SELECT && mCustomGridInfo.color == TelmeLix.CURRENT_FRAME2_COLOR) {
                                imgCheckDialog.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (TelmeLix.IS_TEXTURE_SELECT && mCustomGridInfo.resource == TelmeLix.CURRENT_FRAME2_TEXTURE_RESOURCE) {
                                imgCheckDialog.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

            } else {
                ImageLoader.getInstance().displayImage(Uri.parse("drawable://" + mCustomGridInfo.resource).toString(), imgQueue, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {}

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        imgQueue.setImageResource(mContext.getResources().getIdentifier("no_picture", "drawable", mContext.getPackageName()));
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                        // This runs later, after loading completes, and writes the adapter-wide
                        // mask and pomBM that other cells also use.
                        mask = ImageHelper.decodeSampledBitmapFromResource(mContext.getResources(), mContext.getResources().getIdentifier("thumb_mask", "drawable", mContext.getPackageName()), width,width);
                        pomBM = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_4444);
                        Canvas canvas = new Canvas(pomBM);

                        canvas.drawColor(Color.TRANSPARENT);

                        Paint paint = new Paint();
                        paint.setAntiAlias(true);
                        paint.setFilterBitmap(true);
                        paint.setDither(true);

                        Matrix matrix = new Matrix();

                        // For ADD and EDIT the mask is not drawn, so the later draw is not clipped
                        // and the thumbnail keeps its full rectangle.
                        if (!(myType == TelmeLix.ADD  || myType == TelmeLix.EDIT))
                            canvas.drawBitmap(mask, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));

                        Matrix matrix2 = new Matrix();

                        if (loadedImage != null) {
                            // Both axes use the larger side, so the aspect ratio is kept. With a
                            // 248 mask and a 500x250 image, the scale is 0.496, giving 248x124;
                            // the image is wider, so the left offset is 0 and the top offset is
                            // 124 - 125*0.496 = 62, which centres it vertically.
                            float scaleX = (float) mask.getWidth() / Math.max(loadedImage.getWidth(), loadedImage.getHeight());
                            float scaleY = (float) mask.getHeight() / Math.max(loadedImage.getWidth(), loadedImage.getHeight());
                            matrix2.postScale(scaleX, scaleY);
                            //has wider
                            float translationLeft = loadedImage.getWidth() > loadedImage.getHeight() ? 0  : mask.getWidth() / 2 - loadedImage.getWidth() / 2 * scaleX ;
                            //has taller
                            float translationTop = loadedImage.getWidth() < loadedImage.getHeight() ? 0 : mask.getHeight() / 2 - loadedImage.getHeight() / 2 * scaleY;
                            matrix2.postTranslate(translationLeft, translationTop);
                            Xfermode m = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
                            paint.setXfermode(m);
                            // For ADD and EDIT a plain filtering paint is used, with no SRC_IN
                            // mode; for other types the SRC_IN paint clips the image to the mask
                            // drawn earlier.
                            if (myType == TelmeLix.ADD || myType == TelmeLix.EDIT)
                                canvas.drawBitmap(loadedImage, matrix2, new Paint(Paint.FILTER_BITMAP_FLAG));
                            else
                                canvas.drawBitmap(loadedImage, matrix2, paint);

                            // A copy is shown, so pomBM can be recycled at once; when loadedImage
                            // is null, nothing is drawn and pomBM is left unrecycled.
                            imgQueue.setImageBitmap(pomBM.copy(pomBM.getConfig(), true));
                            pomBM.recycle();
                            pomBM = null;
                        }

                        if (loadedImage != null) {
                            // The loader's bitmap is recycled after drawing, so only the copy set
                            // on the ImageView remains in use.
                            loadedImage.recycle();
                        }
                        if (mask != null) {
                            mask.recycle();
                            mask = null;
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            }

            imgQueue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mCustomGridInfo is read when the click happens, so it reports the item this
                    // holder was last bound to.
                    mCustomDialogInterface.onDialogClick(mCustomGridInfo , mCustomGridInfo.id);
                }
            });

            //mark the currently selected item
            if(mCustomGridInfo.type == TelmeLix.EDIT){
                // These marks are applied after the picture is chosen and only set the mark to
                // visible, so they add to any mark set by the branches above.
                if(TelmeLix.CURRENT_STICKER.equals(mCustomGridInfo.resourceName)){
                    imgCheckDialog.setVisibility(View.VISIBLE);
                }
            }else if(mCustomGridInfo.type == TelmeLix.ASPECT){
                if(TelmeLix.CURRENT_ASPECT.equals(mCustomGridInfo.value)){
                    imgCheckDialog.setVisibility(View.VISIBLE);
                }
            }
            //blender - 2 images blended
            else if(mCustomGridInfo.type == TelmeLix.BLENDER_CHOSE){
                if(TelmeLix.CURRENT_BLENDER.equals(mCustomGridInfo.resourceName)){
                    imgCheckDialog.setVisibility(View.VISIBLE);
                }
            }
            //mirror choser
            else if(mCustomGridInfo.type == TelmeLix.MIRROR_CHOSE){
                if(TelmeLix.CURRENT_MIRROR == mCustomGridInfo.redniBroj){
                    imgCheckDialog.setVisibility(View.VISIBLE);
                }
            }
            //pip choser
            else if(mCustomGridInfo.type == TelmeLix.PIP_CHOSE){
                if(TelmeLix.CURRENT_PIP == mCustomGridInfo.redniBroj){
                    imgCheckDialog.setVisibility(View.VISIBLE);
                }
            }else if(mCustomGridInfo.type == TelmeLix.BRUSH || mCustomGridInfo.type == TelmeLix.SPLASH_DRAW){
                // The item's value string is parsed to a float on each bind and compared exactly
                // with the stored stroke width.
                if(TelmeLix.CURRENT_BRUSH_STROKE ==  Float.valueOf(mCustomGridInfo.value))
                    imgCheckDialog.setVisibility(View.VISIBLE);
            }else if (mCustomGridInfo.type == TelmeLix.ERASE || mCustomGridInfo.type == TelmeLix.SPLASH_ERASE) {
                if(TelmeLix.CURRENT_ERASE_STROKE ==  Float.valueOf(mCustomGridInfo.value))
                    imgCheckDialog.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * The boolean returned by the callback is not used by this adapter.
     */
    public interface CustomDialogInterface{
        /**
         * called when a grid item inside the dialog is clicked
         * @param item the clicked item
         * @param id the item's id
         */
        boolean onDialogClick(CustomGridInfo item, int id);
    }
}
