/*
 * Shrinks the text one pixel at a time, starting from maxTextSize, until its width measured on one
 * line fits the free width times the line limit, and stops at 8sp. It fits again when the text,
 * the width or the requested size changes.
 */
package com.telmeLix.customComponents;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/** A TextView that lowers its text size until the text fits its width (within its line limit). */
public class AutoResizeTextView extends TextView {

	private static final float MIN_TEXT_SIZE_SP = 8;

	/** Size asked for in the layout or by setTextSize; the text never grows past it. */
	private float maxTextSize;

	public AutoResizeTextView(Context context) {
		this(context, null);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		maxTextSize = getTextSize();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		// The new size becomes the ceiling. fitText calls super.setTextSize, so a shrunk size is
		// never stored as the maximum.
		maxTextSize = getTextSize();
		fitText(getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw)
			fitText(w);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		fitText(getWidth());
	}

	private void fitText(int viewWidth) {
		int available = viewWidth - getCompoundPaddingLeft() - getCompoundPaddingRight();
		// Before layout the width is 0, so fitting waits for onSizeChanged.
		if (available <= 0 || maxTextSize == 0)
			return;
		// A line limit below one counts as one line.
		float lines = Math.max(1, getMaxLines());
		float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
		String text = getText().toString();
		TextPaint paint = new TextPaint(getPaint());
		float size = maxTextSize;
		paint.setTextSize(size);
		// For example, 300px free on 2 lines allows 600px: text measuring 700px at size 40 steps
		// down until it measures at most 600px.
		while (size > minSize && paint.measureText(text) > available * lines) {
			size -= 1;
			paint.setTextSize(size);
		}
		// Sets the size only when it changed, which avoids a needless relayout.
		if (size != getTextSize())
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
