package com.telmeLix.customComponents;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * A work area of images, each drawn centred at its place. A tap selects the topmost image under
 * the finger and brings it to the front; a drag moves it. Places and scales are in content
 * pixels, turned into view pixels by viewScale() at draw time, so a resize keeps them.
 */
public class WorkAreaView extends View {

	/**
	 * This is reset by every add, even one with no old item, so it applies to a single add only.
	 */
	public static boolean lookAtLastValues = false;	//next add takes the place of the image it replaces

	public static class Item {
		public Bitmap b;
		public float x, y, scale = 1f;					//centre and scale in content pixels
	}

	protected final ArrayList<Item> items = new ArrayList<>();
	protected Item selected;

	private float lastX, lastY;
	private final Matrix matrix = new Matrix();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	public WorkAreaView(Context context) {
		this(context, null);
	}

	public WorkAreaView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	//view pixels per content pixel
	protected float viewScale() {
		return 1f;
	}

	//adds on top; with lookAtLastValues the item takes old's place and scale (once)
	protected void add(Item item, Item old) {
		// Only the place and scale are carried over. The bitmap stays the new item's own.
		if (lookAtLastValues && old != null) {
			item.x = old.x;
			item.y = old.y;
			item.scale = old.scale;
		}
		lookAtLastValues = false;
		items.add(item);
		invalidate();
	}

	public void removeImage(Item item) {
		items.remove(item);
		if (selected == item)
			selected = null;
		invalidate();
	}

	public void removeAllImages() {
		items.clear();
		selected = null;
		invalidate();
	}

	public boolean isImageSelected() {
		return selected != null;
	}

	public void selectLastImage() {
		// The last item is the topmost, because onDraw paints in list order.
		selected = items.isEmpty() ? null : items.get(items.size() - 1);
	}

	//topmost image whose bounds hold the view point, or null
	protected Item imageAt(float vx, float vy) {
		float s = viewScale();
		// The search runs from the end, so where images overlap the one drawn on top wins.
		for (int i = items.size() - 1; i >= 0; i--) {
			Item it = items.get(i);
			float k = it.scale * s;
			// Bounds are the scaled, axis-aligned rectangle around the centre. With scale 1,
			// viewScale 0.5 and a 200×100 bitmap, a tap counts within 50 px across and 25 px down
			// of the drawn centre.
			if (it.b != null && Math.abs(vx - it.x * s) <= it.b.getWidth() * k / 2 && Math.abs(vy - it.y * s) <= it.b.getHeight() * k / 2)
				return it;
		}
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			selected = imageAt(e.getX(), e.getY());
			if (selected != null) {
				// Moving the item to the end draws it last, which puts it in front, and makes it
				// the first hit next time.
				items.remove(selected);
				items.add(selected);
				invalidate();
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (selected != null) {
				float s = viewScale();
				// The finger's movement is in view pixels. Dividing by viewScale turns it into
				// content pixels, so a 10 px drag at 0.5 moves the item 20.
				selected.x += (e.getX() - lastX) / s;
				selected.y += (e.getY() - lastY) / s;
				invalidate();
			}
			break;

		default:
			break;
		}
		// This is recorded on every event, DOWN included, so the first MOVE measures from the
		// touch-down point.
		lastX = e.getX();
		lastY = e.getY();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float s = viewScale();
		for (Item it : items) {
			if (it.b == null || it.b.isRecycled())
				continue;
			float k = it.scale * s;
			matrix.setScale(k, k);
			// This puts the bitmap's centre at the item's centre in view pixels, after scaling by
			// k.
			matrix.postTranslate(it.x * s - it.b.getWidth() * k / 2, it.y * s - it.b.getHeight() * k / 2);
			canvas.drawBitmap(it.b, matrix, paint);
		}
	}
}
