package com.telmeLix.customComponents;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.telmeLix.helpers.faceSwap.FaceSwap;

/**
 * The face swap work area: FaceSwap.backgroundImage is its background and each face is drawn at
 * the place (FaceProperty) it was dealt, sized to that place's width. Places are in
 * backgroundImage pixels; the view shows that image over its full width. A double tap zooms
 * the listener in around the tap, or back out.
 */
public class SwapFaceArea extends WorkAreaView {

	public static class Img extends Item {
		public String path;
		public Bitmap nativeBitmap;							//the face before any flip
		public boolean flipX, flipY;
		public FaceSwap.FaceProperty characteristic;		//the place the face was dealt
	}

	public boolean isZoomed = false;

	private DoubleTapRelativeLayout listener;
	private Activity editorActivity;
	private float tapX, tapY;
	private final GestureDetector detector;

	public SwapFaceArea(Context context) {
		this(context, null);
	}

	public SwapFaceArea(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				tapX = e.getX();
				tapY = e.getY();
				doubleTapped();
				return true;
			}
		});
	}

	public void setListener(DoubleTapRelativeLayout listener) {
		this.listener = listener;
	}

	public void setEditorActivity(Activity editorActivity) {
		this.editorActivity = editorActivity;
	}

	@Override
	protected float viewScale() {
		Bitmap bg = FaceSwap.getInstance().backgroundImage;
		// View pixels per background pixel. For example, a 2000 px wide background in a 1000 px
		// wide view gives 0.5. With no background or no width yet it is 1, so nothing divides by
		// zero.
		return bg == null || bg.getWidth() == 0 || getWidth() == 0 ? 1f : (float) getWidth() / bg.getWidth();
	}

	public void addImage(Bitmap b, FaceSwap.FaceProperty place) {
		addImage(b, null, place);
	}

	//old (or null) hands on its flips, path and unflipped face; its place too with lookAtLastValues
	public void addImage(Bitmap b, Img old, FaceSwap.FaceProperty place) {
		Img im = new Img();
		im.b = b;
		im.characteristic = place;
		im.x = place.x;
		im.y = place.y;
		// The face is scaled to the place's width in background pixels. A 200 px face on a place
		// 400 wide gets scale 2, and at viewScale 0.5 it draws 200 view pixels wide. A place
		// without a width keeps the face's own size.
		im.scale = place.width > 0 ? place.width / b.getWidth() : 1f;
		if (old != null) {
			im.path = old.path;
			// The unflipped face is the same Bitmap object as in old, not a copy.
			im.nativeBitmap = old.nativeBitmap;
			im.flipX = old.flipX;
			im.flipY = old.flipY;
		}
		// With lookAtLastValues set, add overwrites x, y and scale with old's values, so the place
		// set above only counts otherwise.
		add(im, old);
	}

	public Img getSelectedImage() {
		return (Img) selected;
	}

	//toggles the zoom; the listener scales around the last double tap
	public void doubleTapped() {
		isZoomed = !isZoomed;
		if (listener != null)
			listener.onDoubleTap(getLeft() + tapX, getTop() + tapY, isZoomed);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// The detector sees every event before the base class moves faces. The base class returns
		// true, so the rest of the gesture keeps arriving and a second tap can be seen.
		detector.onTouchEvent(e);
		return super.onTouchEvent(e);
	}

	//frees the faces and lets go of the background
	public void unloadImages() {
		for (Item it : items) {
			// After recycling, onDraw skips these bitmaps, and removeAllImages then drops the
			// items.
			it.b.recycle();
			if (((Img) it).nativeBitmap != null)
				((Img) it).nativeBitmap.recycle();
		}
		removeAllImages();
		setBackground(null);
		editorActivity = null;
	}
}
