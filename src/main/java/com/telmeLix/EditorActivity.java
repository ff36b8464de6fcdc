package com.telmeLix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.kovacnicaCmsLibrary.CMSActivity;
import com.kovacnicaCmsLibrary.CMSMain;
import com.telmeLix.helpers.appHelpers.TelmeLix;

import java.util.ArrayList;

/**
 * Editor screen: shows the photos a gallery hands on (extra "all_path") in centerContainer. Next
 * draws the container into TelmeLix.finishBitmap and opens FinishActivity; back returns to the
 * gallery. Subclasses change what the container shows through fillContainer() and drawResult().
 */
public class EditorActivity extends CMSActivity {

	/**
	 * Static, so it holds the container of the most recently created editor. stopSelf clears it
	 * only while it still points at that screen's own container.
	 */
	public static RelativeLayout centerContainer;

	public static int currentMainType;

	public static boolean outlineSettings;

	public boolean isBackgroundChanged;

	protected ImageView back, next, background;

	protected RelativeLayout adView;

	// bitmaps this screen decoded; stopSelf recycles them
	protected ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

	// the decoded texture of a tiled background, replaced on every new texture
	protected Bitmap texture;

	protected boolean memoryClean = false;

	boolean alreadyClicked = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editor);
		findViewById(R.id.root).setBackgroundResource(getResources().getIdentifier("bg", "drawable", getPackageName()));
		centerContainer = (RelativeLayout) findViewById(R.id.centerContainer);
		adView = (RelativeLayout) findViewById(R.id.adView);
		back = initButton(R.id.back, "back_btn");
		next = initButton(R.id.next, "next_btn");
		// hidden in the layout; a subclass that uses it shows it and sets its listener
		background = initButton(R.id.background, "background_btn");
		currentMainType = TelmeLix.EDIT;
		// Runs inside super.onCreate, so anything a subclass sets later in its own onCreate is not
		// yet set here.
		fillContainer();
	}

	private ImageView initButton(int id, String drawable) {
		ImageView button = (ImageView) findViewById(id);
		button.setImageResource(getResources().getIdentifier(drawable, "drawable", getPackageName()));
		button.setOnClickListener(onClick);
		return button;
	}

	View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				TelmeLix.backFromEditor = true;
				finish();
				break;
			case R.id.next:
				// blocks a second finish screen from repeated taps; reset in onResume
				if (!alreadyClicked) {
					alreadyClicked = true;
					// Null while the container has no size, and then that null is what the finish
					// screen gets.
					TelmeLix.finishBitmap = drawResult();
					FinishActivity.setEditor(EditorActivity.this);
					startActivity(new Intent(EditorActivity.this, FinishActivity.class));
				}
				break;
			}
		}
	};

	/**
	 * Shows the photos of extra "all_path", sharing the container equally.
	 */
	protected void fillContainer() {
		showPhotos(null, 0);
	}

	/**
	 * Puts the photos of "all_path" into cells (fractions of the container, null for equal
	 * cells), each inset so margin px of the container's background shows around and between
	 * them. Photos beyond the cells are left out.
	 */
	protected void showPhotos(RectF[] cells, int margin) {
		String[] paths = getIntent().getStringArrayExtra("all_path");
		if (paths == null || paths.length == 0)
			return;
		CellLayout layout = new CellLayout(this, cells, margin);
		// Photos beyond the last cell are never decoded.
		for (int i = 0; i < paths.length && (cells == null || i < cells.length); i++) {
			// A photo that fails to decode is skipped. The next photo then takes its cell, because
			// cells go by child index.
			Bitmap b = decodePhoto(paths[i], false);
			if (b == null)
				continue;
			ImageView photo = new ImageView(this);
			// With equal cells the whole photo shows (FIT_CENTER). A collage cell is filled
			// completely, so the photo's edges are cut off (CENTER_CROP).
			photo.setScaleType(cells == null ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
			photo.setImageBitmap(b);
			layout.addView(photo);
		}
		centerContainer.addView(layout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Decodes the photo at path, sampled down to about the screen size, and keeps it for
	 * stopSelf. Returns null when the file can't be decoded.
	 */
	protected Bitmap decodePhoto(String path, boolean mutable) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		o.inSampleSize = 1;
		// Halves while both halved sides still cover the screen. For example, a 4000x6000 photo on
		// a 1080x1920 screen decodes at 2 (2000x3000), since a quarter gives 1000 < 1080. An
		// unreadable file reports -1 sizes, so it stays 1.
		while (o.outWidth / (o.inSampleSize * 2) >= dm.widthPixels && o.outHeight / (o.inSampleSize * 2) >= dm.heightPixels)
			o.inSampleSize *= 2;
		o.inJustDecodeBounds = false;
		// Mutable only for callers that draw into the photo.
		o.inMutable = mutable;
		Bitmap b = BitmapFactory.decodeFile(path, o);
		if (b != null)
			bitmaps.add(b);
		return b;
	}

	/**
	 * Sets the drawable resource, tiled, as the view's background; the previous texture is freed.
	 */
	protected void setTiledBackground(View v, int resource) {
		Bitmap old = texture;
		// The new texture is decoded before the old one is recycled. The view keeps drawing the
		// old one until its background is replaced.
		texture = BitmapFactory.decodeResource(getResources(), resource);
		BitmapDrawable tiles = new BitmapDrawable(getResources(), texture);
		tiles.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		v.setBackgroundDrawable(tiles);
		// The old texture is recycled only after the view no longer uses it.
		if (old != null)
			old.recycle();
	}

	protected void setColorBackground(View v, int color) {
		v.setBackgroundColor(color);
		// A colour replaces any tiled texture, so the texture's bitmap is freed.
		if (texture != null) {
			texture.recycle();
			texture = null;
		}
	}

	/**
	 * Draws centerContainer as it shows now. Null while it has no size.
	 */
	protected Bitmap drawResult() {
		// Before the first layout both sizes are 0, and Bitmap.createBitmap rejects a zero size.
		if (centerContainer.getWidth() == 0 || centerContainer.getHeight() == 0)
			return null;
		Bitmap result = Bitmap.createBitmap(centerContainer.getWidth(), centerContainer.getHeight(), Bitmap.Config.ARGB_8888);
		// At the container's on-screen pixel size, not at the photos' own resolution.
		centerContainer.draw(new Canvas(result));
		return result;
	}

	/**
	 * Called when a dialog closes with no sticker placed: with no photo in the container either,
	 * nothing is left to edit, so the editor closes.
	 */
	public void solveMissingStickersTextOrPhotos() {
		// Null once stopSelf has run.
		if (centerContainer == null || centerContainer.getChildCount() == 0) {
			TelmeLix.backFromEditor = true;
			finish();
		}
	}

	@Override
	public void bannerAvaiableForActionID(String actionID) {
		ViewGroup banner = CMSMain.bannerViewForActionID(this, getString(R.string.cms_banner));
		if (banner != null && adView != null) {
			// Replaces any banner shown earlier.
			adView.removeAllViews();
			adView.addView(banner);
			adView.setVisibility(View.VISIBLE);
		}
		super.bannerAvaiableForActionID(actionID);
	}

	@Override
	public void bannerUnavaibleForActionID(String actionID) {
		if (adView != null)
			adView.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		TelmeLix.backFromEditor = true;
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		// Back from the finish screen, Next works again.
		alreadyClicked = false;
		super.onResume();
	}

	@Override
	protected void onStop() {
		// photos are freed only when the editor really ends, not behind the finish screen
		if (isFinishing())
			stopSelf();
		super.onStop();
	}

	public void stopSelf() {
		// memoryClean makes the release run once, whoever calls it
		if (!memoryClean) {
			// Found by id, not through the static field, which may already point at a newer
			// editor's container.
			View container = findViewById(R.id.centerContainer);
			if (container != null)
				((ViewGroup) container).removeAllViews();
			if (centerContainer == container)
				centerContainer = null;
			for (Bitmap b : bitmaps)
				b.recycle();
			bitmaps.clear();
			if (texture != null)
				texture.recycle();
			texture = null;
			memoryClean = true;
		}
	}

	/**
	 * Lays child i into cells[i], fractions of its own size, inset so margin px show around and
	 * between the cells. Without cells the children share it equally: side by side when it is
	 * wider than tall, else stacked.
	 */
	protected static class CellLayout extends ViewGroup {
		/**
		 * When set, it must have at least as many cells as there are children; showPhotos never
		 * adds more.
		 */
		RectF[] cells;

		int margin;

		public CellLayout(Context context, RectF[] cells, int margin) {
			super(context);
			this.cells = cells;
			this.margin = margin;
		}

		Rect place(int i, int w, int h) {
			int n = getChildCount();
			// Without cells, each of n children gets a 1/n strip along the longer side.
			RectF c = cells != null ? cells[i] : w > h ? new RectF((float) i / n, 0, (float) (i + 1) / n, 1) : new RectF(0, (float) i / n, 1, (float) (i + 1) / n);
			// with margin m: left = l * (w - m) + m, right = r * (w - m), so every gap is m wide
			return new Rect((int) (c.left * (w - margin)) + margin, (int) (c.top * (h - margin)) + margin, (int) (c.right * (w - margin)), (int) (c.bottom * (h - margin)));
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
			setMeasuredDimension(w, h);
			for (int i = 0; i < getChildCount(); i++) {
				Rect r = place(i, w, h);
				// A container smaller than its margins gives negative sizes, which are clamped to
				// 0.
				getChildAt(i).measure(MeasureSpec.makeMeasureSpec(Math.max(0, r.width()), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(0, r.height()), MeasureSpec.EXACTLY));
			}
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			for (int i = 0; i < getChildCount(); i++) {
				// The same place() as in onMeasure, so each child lays out at the size it was
				// measured with.
				Rect c = place(i, r - l, b - t);
				getChildAt(i).layout(c.left, c.top, c.right, c.bottom);
			}
		}
	}
}
