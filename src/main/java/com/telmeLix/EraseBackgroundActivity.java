package com.telmeLix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.telmeLix.helpers.ImageHelper;
import com.telmeLix.helpers.appHelpers.TelmeLix;
import com.telmeLix.helpers.eraser.EraserController;

/**
 * Background eraser: shows the photo over the chosen background (EraserController); a finger
 * dragged over the photo erases it along the path, so the background shows there. The
 * background button opens DialogActivity to choose a colour or a texture.
 */
public class EraseBackgroundActivity extends EditorActivity {

	/**
	 * Request code of the background dialog, checked in onActivityResult.
	 */
	static final int REQUEST_BACKGROUND = 201;

	EraseView eraseView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set only after fillContainer has already run inside super.onCreate.
		TelmeLix.getInstance().mEraseBackgroundActivity = this;
		background.setVisibility(View.VISIBLE);
		background.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(EraseBackgroundActivity.this, DialogActivity.class).putExtra("type", TelmeLix.BACKGROUND), REQUEST_BACKGROUND);
			}
		});
	}

	@Override
	protected void fillContainer() {
		String[] paths = getIntent().getStringArrayExtra("all_path");
		// Only the first photo is used. It is decoded mutable because the eraser draws into it.
		Bitmap photo = paths != null && paths.length > 0 ? decodePhoto(paths[0], true) : null;
		if (photo == null)
			return;
		// a decoded JPEG counts as opaque; erased pixels must show through
		photo.setHasAlpha(true);
		eraseView = new EraseView(this, photo);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		centerContainer.addView(eraseView, params);
		// Called after eraseView exists, because the background is painted on eraseView.
		paintBackground();
	}

	/**
	 * Puts the chosen colour, or the chosen texture tiled, behind the photo.
	 */
	void paintBackground() {
		// A texture is used only when the selection is 1 and a texture id is set; otherwise the
		// colour.
		if (EraserController.CURRENT_BGD_SELECTED == 1 && EraserController.CURRENT_ERASER_TEXTURE != 0)
			setTiledBackground(eraseView, EraserController.CURRENT_ERASER_TEXTURE);
		else
			setColorBackground(eraseView, EraserController.CURRENT_BACKGROUND);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Repainted only for a confirmed choice, and only when a photo is shown.
		if (requestCode == REQUEST_BACKGROUND && resultCode == RESULT_OK && eraseView != null)
			paintBackground();
	}

	/**
	 * The photo over its background, at the photo's own size.
	 */
	@Override
	protected Bitmap drawResult() {
		if (eraseView == null || eraseView.getWidth() == 0 || eraseView.getHeight() == 0)
			return super.drawResult();
		Bitmap result = Bitmap.createBitmap(eraseView.photo.getWidth(), eraseView.photo.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		// Scales the view's drawing up to the photo's pixels. A 2000x3000 photo shown at 720x1080
		// scales by about 2.78 on both axes, and the background texture scales with it.
		canvas.scale((float) result.getWidth() / eraseView.getWidth(), (float) result.getHeight() / eraseView.getHeight());
		eraseView.draw(canvas);
		return result;
	}

	/**
	 * Shows the photo fitted into the space it gets; its background is the chosen one. Touch
	 * clears the photo's own pixels along the finger's path.
	 */
	class EraseView extends View {
		Bitmap photo;

		Canvas photoCanvas;

		Path path = new Path();

		Paint eraser = new Paint(Paint.ANTI_ALIAS_FLAG);

		Rect bounds = new Rect();

		EraseView(Context context, Bitmap photo) {
			super(context);
			this.photo = photo;
			// This canvas draws into the photo itself, so erasing changes its pixels; the photo
			// must be mutable.
			photoCanvas = new Canvas(photo);
			// CLEAR makes every pixel under the stroke fully transparent.
			eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			eraser.setStyle(Paint.Style.STROKE);
			eraser.setStrokeCap(Paint.Cap.ROUND);
			eraser.setStrokeJoin(Paint.Join.ROUND);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The smaller ratio keeps the photo's aspect. A 2000x3000 photo in 1080x1500 of space
			// scales by min(0.54, 0.5) = 0.5 and measures 1000x1500.
			float scale = Math.min((float) MeasureSpec.getSize(widthMeasureSpec) / photo.getWidth(), (float) MeasureSpec.getSize(heightMeasureSpec) / photo.getHeight());
			setMeasuredDimension((int) (photo.getWidth() * scale), (int) (photo.getHeight() * scale));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			bounds.set(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(photo, null, bounds, null);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// the path is kept in the photo's pixels, so the stroke is ~30dp wide on screen
			float scale = (float) photo.getWidth() / getWidth();
			float x = event.getX() * scale, y = event.getY() * scale;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				path.reset();
				path.moveTo(x, y);
				// The zero-length segment lets a single tap erase a dot, drawn by the round cap.
				path.lineTo(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				path.lineTo(x, y);
				break;
			default:
				// Up, cancel and other actions end the stroke without drawing.
				return true;
			}
			// For example, at density 3 and a 2x photo-to-view ratio, 30 dp = 90 px on screen =
			// 180 photo px.
			eraser.setStrokeWidth(ImageHelper.convertDpToPixel(30, getContext()) * scale);
			// The whole path is redrawn on each move; clearing pixels that are already clear
			// changes nothing.
			photoCanvas.drawPath(path, eraser);
			invalidate();
			return true;
		}
	}
}
