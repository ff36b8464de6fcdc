/*
 * Grid adapter for a dialog that shows either solid color swatches cut to a thumbnail mask
 * (palette mode) or bitmaps taken from bitmapArray. Cells are square, sized from the screen width
 * and CustomDialog.numOfColumns, and recomputed on every bind. A check mark marks the current
 * background color or collage texture. Clicking a cell passes its CustomGridInfo and id to
 * CollageDialogInterface.
 */
package com.telmeLix.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telmeLix.R;
import com.telmeLix.customComponents.CustomDialog;
import com.telmeLix.customComponents.CustomGridInfo;
import com.telmeLix.helpers.appHelpers.TelmeLix;

import java.util.ArrayList;

public class CollageDialogAdapter extends NativeAdapter{
	public int filterPosition = -1;
	CollageDialogInterface mCollageDialogInterface;
	public int myType;
	/**
	 * The caller fills this list. Its entries are read at the index returned by findRealPosition,
	 * and clearBitmapArray recycles them.
	 */
	public ArrayList<Bitmap> bitmapArray;
	public boolean isPalleteSelected = false;
	FrameLayout.LayoutParams params;
	RelativeLayout.LayoutParams paramsRelative;
	int widthPixels;

	/**
	 * Temporary bitmaps shared by all holders; the palette branch recycles pomBM, mask and image
	 * and nulls them after each bind.
	 */
	Bitmap image;
	Bitmap mask;
	Bitmap pomBM;

	public interface CollageDialogInterface{
		public boolean onCollageClick(CustomGridInfo item, int id);
	}


	public CollageDialogAdapter(Activity c , int type, boolean isPaletteSelected, ArrayList<Object> mData, CollageDialogInterface collageDialogInterface) {
		super(c, mData);
		mCollageDialogInterface=collageDialogInterface;
		myType = type;
		this.isPalleteSelected = isPaletteSelected;
		this.bitmapArray = new ArrayList<Bitmap>();

		widthPixels = mContext.getResources().getDisplayMetrics().widthPixels;
		// Cell side length: with a width of 1080 px and 4 columns, 1080 / 4 = 270, and 270 * 0.92
		// gives 248.
		width = (int)(widthPixels / CustomDialog.numOfColumns * 0.92f);
		params = new FrameLayout.LayoutParams(width, width);
		paramsRelative = new RelativeLayout.LayoutParams(width, width);
		paramsRelative.addRule(RelativeLayout.CENTER_IN_PARENT);

		setImageNativeParams();
	}

	/**
	 * Recycles every non-null bitmap before emptying the list; setData checks isRecycled and shows
	 * a placeholder when it finds a recycled bitmap.
	 */
	public void clearBitmapArray(){
		if(bitmapArray != null){
			for(int i = 0; i < bitmapArray.size(); i++){
				if(bitmapArray.get(i) != null){
					bitmapArray.get(i).recycle();
				}
			}
			bitmapArray.clear();
		}
	}

	@Override
	public UniversalHolder onCreateViewHolder(ViewGroup parent) {
		// Both layouts must have a RelativeLayout root containing imgQueue and imgCheckDialog,
		// because ViewHolder casts and looks them up.
		if(!isPalleteSelected){
			return new ViewHolder(mInflater.inflate(R.layout.item_dialog, parent, false));
		}else {
			return new ViewHolder((mInflater.inflate(R.layout.item_dialog_text_color, parent, false)));
		}
	}

	private void checkLayoutParams(View view){
		// Recomputed because numOfColumns can change after construction. The same params objects
		// are given to every holder, so they are updated only when the root's width differs.
		int newWidth = (int)(widthPixels / CustomDialog.numOfColumns * 0.92f);

		if(newWidth != view.getLayoutParams().width) {
			width = newWidth;
			params.width = width;
			params.height = width;
			paramsRelative.width = width;
			paramsRelative.height = width;
			view.setLayoutParams(params);
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++){
				((ViewGroup)view).getChildAt(i).setLayoutParams(paramsRelative);
			}
		}
	}

	@Override
	public void onBindViewHolder(UniversalHolder holder, int position) {
		holder.setData(position);
	}

	public class ViewHolder extends UniversalHolder{
		private ImageView imgQueue;
		private RelativeLayout root;
		private ImageView imgCheckDialog;
		CustomGridInfo customGridInfo;

		public ViewHolder(View itemView) {
			super(itemView);
			root = (RelativeLayout)itemView;
			imgQueue = (ImageView)itemView.findViewById(R.id.imgQueue);
			imgCheckDialog = (ImageView)itemView.findViewById(R.id.imgCheckDialog);

			root.setLayoutParams(params);
			imgQueue.setLayoutParams(paramsRelative);
			imgCheckDialog.setLayoutParams(paramsRelative);

		}

		@Override
		public void setData(int position) {
			checkLayoutParams(root);
			// Resets the recycled view to the placeholder with no check mark before the item's own
			// state is applied.
			imgQueue.setImageResource(mContext.getResources().getIdentifier("no_picture", "drawable", mContext.getPackageName()));
			imgCheckDialog.setVisibility(View.GONE);

			customGridInfo = (CustomGridInfo) mData.get(position);

			if(isPalleteSelected){
				image = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
				// A 120x120 swatch filled with the item's color; the matrix below scales it to the
				// mask's size.
				image.eraseColor(customGridInfo.color);
				mask = BitmapFactory.decodeResource(mContext.getResources(), mContext.getResources().getIdentifier("thumb_mask", "drawable", mContext.getPackageName()));
				pomBM = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_4444);
				// clip the solid color to the shape of the thumbnail mask
				Canvas c = new Canvas(pomBM);
				Paint p = new Paint();
				p.setAntiAlias(true);
				p.setFilterBitmap(true);
				p.setDither(false);
				Matrix matrix = new Matrix();
				c.drawBitmap(mask, matrix, p);
				matrix = new Matrix();
				matrix.postScale((float) mask.getWidth() / (float) image.getWidth(),
						(float) mask.getHeight() / (float) image.getHeight());
				// SRC_IN keeps the color only where the mask already drew opaque pixels, so the
				// swatch takes the mask's shape.
				Xfermode srcIn = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
				p.setXfermode(srcIn);
				c.drawBitmap(image.copy(image.getConfig(), true),
						matrix, p);
				// A copy goes to the view because pomBM is recycled a few lines below.
				imgQueue.setImageBitmap(pomBM.copy(pomBM.getConfig(), true));

				// A color value of 0 can never show the check mark, since a CURRENT_BACKGROUND of
				// 0 is excluded.
				if(TelmeLix.CURRENT_BACKGROUND != 0 && TelmeLix.CURRENT_BACKGROUND  == customGridInfo.color){
					imgCheckDialog.setVisibility(View.VISIBLE);
				}
				if(mask != null){
					mask.recycle();
					mask =null;
				}
				if(pomBM != null){
					pomBM.recycle();
					pomBM = null;
				}
				image.recycle();
				image=null;


			}else {
				int positionPom = findRealPosition(position);
				// A missing or already recycled bitmap falls through to the placeholder instead of
				// drawing a dead bitmap.
				if(bitmapArray.get(positionPom) != null && !bitmapArray.get(positionPom).isRecycled() ){
					imgQueue.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imgQueue.setImageBitmap(bitmapArray.get(positionPom));
					// The check mark appears only in texture-selection mode and only when the
					// item's resource matches the current texture.
					if(TelmeLix.IS_COLLAGE_TEXTURE_SELECT){
						if(customGridInfo.resource == TelmeLix.CURRENT_COLLAGE_TEXTURE){
							imgCheckDialog.setVisibility(View.VISIBLE);
						}
					}
				}else{
					imgQueue.setImageResource(mContext.getResources().getIdentifier("no_picture", "drawable", mContext
						.getPackageName()));
				}
			}
			// The listener reads the holder's customGridInfo field when the click happens, so it
			// reports the item last bound to this holder; the boolean result is ignored.
			imgQueue.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mCollageDialogInterface.onCollageClick(customGridInfo, customGridInfo.id);
				}
			});
		}
	}
}
