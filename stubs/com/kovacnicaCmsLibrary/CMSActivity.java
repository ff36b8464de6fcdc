// Stand-in for the maker's CMS base activity; has no ads of its own.
package com.kovacnicaCmsLibrary;

import android.app.Activity;

/** An Activity that reports its resume and pause to CMSMain and takes its callbacks. */
public class CMSActivity extends Activity implements CMSMain.CMSMainInterface {

	@Override
	protected void onResume() {
		super.onResume();
		CMSMain.resume(this, this);
	}

	@Override
	protected void onPause() {
		CMSMain.pause(this);
		super.onPause();
	}
}
