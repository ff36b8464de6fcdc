package com.telmeLix.customComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Holds the face swap work area and zooms it: SwapFaceArea reports each double tap here.
 */
public class DoubleTapRelativeLayout extends RelativeLayout {

	/**
	 * At 2 the tapped point stays in place and the layout shows half its width and height around
	 * it.
	 */
	public static final float ZOOM = 2f;

	public DoubleTapRelativeLayout(Context context) {
		super(context);
	}

	public DoubleTapRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	//zooms in around (x, y) in this layout's pixels, or back to the whole area
	public void onDoubleTap(float x, float y, boolean zoomIn) {
		// The pivot moves only when zooming in. At scale 1 the pivot has no effect, so zooming out
		// can keep the old one.
		if (zoomIn) {
			setPivotX(x);
			setPivotY(y);
		}
		setScaleX(zoomIn ? ZOOM : 1f);
		setScaleY(zoomIn ? ZOOM : 1f);
	}
}
