// Stand-in for the maker's CMS auto-resizing text view: a plain TextView.
package com.kovacnicaCmsLibrary.customComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CMSAutoResizeTextView extends TextView {

	public CMSAutoResizeTextView(Context context) {
		super(context);
	}

	public CMSAutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CMSAutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
