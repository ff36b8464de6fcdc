package com.telmeLix;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telmeLix.helpers.faceSwap.FaceSwap;

/**
 * The editor on the swapped faces: shows FaceSwap.finalImage fitted to the container, and hands
 * on only the image's part of it.
 */
public class FaceSwapEditorActivity extends EditorActivity {

	ImageView photo;

	@Override
	protected void fillContainer() {
		//nothing was drawn on the swap screen: nothing to edit
		if (FaceSwap.getInstance().finalImage == null) {
			// Finishing from inside onCreate: the screen closes before it is ever shown.
			finish();
			return;
		}
		photo = new ImageView(this);
		photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
		photo.setImageBitmap(FaceSwap.getInstance().finalImage);
		centerContainer.addView(photo, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected Bitmap drawResult() {
		// The whole container is drawn first, then cut to the image.
		Bitmap all = super.drawResult();
		if (all == null || photo == null || photo.getDrawable() == null)
			return all;

		//where FIT_CENTER drew the image in the container
		RectF shown = new RectF(photo.getDrawable().getBounds());
		// The image matrix maps the drawable onto the view's content area. The offset then moves
		// it into container coordinates, past the view's position and padding.
		photo.getImageMatrix().mapRect(shown);
		shown.offset(photo.getLeft() + photo.getPaddingLeft(), photo.getTop() + photo.getPaddingTop());
		Rect cut = new Rect();
		shown.round(cut);
		// With no overlap, or a cut that already covers everything, the full bitmap is returned
		// without copying.
		if (!cut.intersect(0, 0, all.getWidth(), all.getHeight()) || (cut.width() == all.getWidth() && cut.height() == all.getHeight()))
			return all;

		Bitmap result = Bitmap.createBitmap(all, cut.left, cut.top, cut.width(), cut.height());
		// The subset is its own bitmap, so the full drawing can be freed.
		all.recycle();
		return result;
	}
}
