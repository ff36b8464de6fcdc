package com.telmeLix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.kovacnicaCmsLibrary.CMSActivity;
import com.telmeLix.galleries.FaceSwapGallery;
import com.telmeLix.helpers.appHelpers.TelmeLix;
import com.telmeLix.helpers.faceSwap.FaceSwap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Face select: shows the photo of extra "all_path"; a tap marks a face there, a tap on a mark
 * removes it. Next with two or more marks fills FaceSwap (the photo, each face cut out round,
 * the places dealt so no face keeps its own) and opens SwapFacesActivity.
 */
public class SelectFacesActivity extends CMSActivity {

	FacesView photoView;
	ImageView back, next;
	Bitmap photo;

	protected boolean memoryClean = false;						//photo already unloaded

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_select_faces);

		findViewById(R.id.rootSelectFaces).setBackgroundResource(getResources().getIdentifier("bg", "drawable", getPackageName()));

		back = (ImageView) findViewById(R.id.back);
		back.setImageResource(getResources().getIdentifier("back_btn", "drawable", getPackageName()));
		back.setOnClickListener(onClick);

		next = (ImageView) findViewById(R.id.next);
		next.setImageResource(getResources().getIdentifier("next_btn", "drawable", getPackageName()));
		next.setOnClickListener(onClick);

		String[] paths = getIntent().getStringArrayExtra("all_path");
		if (paths != null && paths.length > 0)
			photo = decodeFitted(paths[0]);

		//nothing to mark on: back to the gallery
		if (photo == null) {
			// Returns before photoView is set up.
			goBack();
			return;
		}
		photoView = (FacesView) findViewById(R.id.photo);
		photoView.setPhoto(photo);
	}

	View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.back)
				goBack();
			else if (view.getId() == R.id.next)
				swapFaces();
		}
	};

	//the gallery finished itself when it handed the photo over, so it is started again
	private void goBack() {
		TelmeLix.isBackFromFaceSelect = true;
		startActivity(new Intent(this, FaceSwapGallery.class));
		finish();
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	private void swapFaces() {
		ArrayList<PointF> marks = photoView.marks;
		// One face has no other place to go, so the reshuffle below would never end.
		if (marks.size() < 2) {
			Toast.makeText(this, getString(R.string.select_faces_more), Toast.LENGTH_SHORT).show();
			return;
		}

		FaceSwap faceSwap = FaceSwap.getInstance();
		faceSwap.clearAllFaces();
		//a copy, so clearing the faces never frees the photo shown here
		faceSwap.backgroundImage = photo.copy(Bitmap.Config.ARGB_8888, false);

		// The mark's diameter, at least 2 px. A 2000x3000 photo gives radius 250, so d = 500.
		int d = Math.max(2, Math.round(2 * photoView.radius));
		for (int i = 0; i < marks.size(); i++) {
			PointF m = marks.get(i);
			// Face i and the place with realPosition i come from the same mark.
			faceSwap.allFaces.add(cutFace(m.x, m.y, d));

			FaceSwap.FaceProperty place = new FaceSwap.FaceProperty();
			place.realPosition = i;
			place.x = m.x;
			place.y = m.y;
			place.width = d;
			place.height = d;
			faceSwap.faceProperties.add(place);
		}

		//dealt again until no face keeps its own place
		boolean kept = true;
		// A shuffle qualifies with chance 1/2 for two faces, and about 37% for many.
		while (kept) {
			Collections.shuffle(faceSwap.faceProperties);
			kept = false;
			for (int i = 0; i < faceSwap.faceProperties.size(); i++)
				kept |= faceSwap.faceProperties.get(i).realPosition == i;
		}

		TelmeLix.getInstance().mSelectFacesActivity = this;
		startActivity(new Intent(this, SwapFacesActivity.class));
	}

	//the face centred at (x, y) cut out of the photo as a round bitmap d pixels across
	private Bitmap cutFace(float x, float y, int d) {
		Bitmap face = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(face);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The circle is drawn first. SRC_IN then keeps the photo only inside it, so the face is
		// round with transparent corners.
		canvas.drawCircle(d / 2f, d / 2f, d / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// Shifted so photo pixel (x, y) lands at the centre. Parts of the circle outside the photo
		// stay transparent.
		canvas.drawBitmap(photo, d / 2f - x, d / 2f - y, paint);
		return face;
	}

	//the photo sampled down to about the screen's size and turned upright
	private Bitmap decodeFitted(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		int screen = Math.max(dm.widthPixels, dm.heightPixels);
		options.inSampleSize = 1;
		// Halves while the halved longer side still reaches the screen's longer side. A 6000x4000
		// photo on a 1080x2340 screen decodes at 2 (3000x2000).
		while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= screen)
			options.inSampleSize *= 2;
		options.inJustDecodeBounds = false;
		Bitmap b = BitmapFactory.decodeFile(path, options);
		if (b == null)
			return null;

		int degrees = 0;
		try {
			// Only the three rotations are applied; mirrored and other orientations, and
			// unreadable EXIF data, leave the photo unrotated.
			int o = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			degrees = o == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : o == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : o == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (degrees == 0)
			return b;
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap upright = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
		// createBitmap may hand back the same bitmap, which must then not be recycled.
		if (upright != b)
			b.recycle();
		return upright;
	}

	@Override
	protected void onStop() {
		if (isFinishing())
			stopSelf();

		super.onStop();
	}

	public void stopSelf() {
		//the photo is freed only once, however often this is called
		if (!memoryClean) {
			if (photo != null)
				photo.recycle();
			memoryClean = true;
		}
	}

	//forgotten only once gone: the finish screen's New calls stopSelf, then finish, through this reference
	@Override
	protected void onDestroy() {
		if (TelmeLix.getInstance().mSelectFacesActivity == this)
			TelmeLix.getInstance().mSelectFacesActivity = null;
		super.onDestroy();
	}

	/**
	 * The photo fitted to the view, with a circle over each marked face. Marks are centres in
	 * photo pixels, all of one radius (an eighth of the photo's shorter side).
	 */
	public static class FacesView extends View {

		final ArrayList<PointF> marks = new ArrayList<>();
		float radius;
		Bitmap photo;

		private final Matrix fit = new Matrix(), inverse = new Matrix();
		private final RectF src = new RectF(), dst = new RectF();
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		public FacesView(Context context, AttributeSet attrs) {
			super(context, attrs);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.WHITE);
		}

		void setPhoto(Bitmap b) {
			photo = b;
			// An eighth of the shorter side, for example 250 for 2000x3000. The outline stroke is
			// a tenth of the radius.
			radius = Math.min(b.getWidth(), b.getHeight()) / 8f;
			paint.setStrokeWidth(radius / 10);
			marks.clear();
			invalidate();
		}

		private void updateFit() {
			src.set(0, 0, photo.getWidth(), photo.getHeight());
			dst.set(0, 0, getWidth(), getHeight());
			// Recomputed on every draw and touch, so both use the view's current size.
			fit.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (photo == null || photo.isRecycled())
				return;
			updateFit();
			canvas.save();
			canvas.concat(fit);
			canvas.drawBitmap(photo, 0, 0, null);
			for (PointF m : marks)
				canvas.drawCircle(m.x, m.y, radius, paint);
			canvas.restore();
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			// Taken on release only, so one tap toggles one mark.
			if (e.getActionMasked() == MotionEvent.ACTION_UP && photo != null && !photo.isRecycled()) {
				updateFit();
				// The inverse maps the touch from view pixels into photo pixels.
				fit.invert(inverse);
				float[] p = {e.getX(), e.getY()};
				inverse.mapPoints(p);
				toggleMark(p[0], p[1]);
			}
			return true;
		}

		//removes the mark under (x, y), in photo pixels, or marks a face there
		void toggleMark(float x, float y) {
			for (PointF m : marks) {
				if (Math.hypot(m.x - x, m.y - y) <= radius) {
					// Returning right after the removal keeps the loop from going on over the
					// changed list.
					marks.remove(m);
					invalidate();
					return;
				}
			}
			// Taps on the empty bands beside the fitted photo mark nothing.
			if (x >= 0 && y >= 0 && x < photo.getWidth() && y < photo.getHeight()) {
				marks.add(new PointF(x, y));
				invalidate();
			}
		}
	}
}
