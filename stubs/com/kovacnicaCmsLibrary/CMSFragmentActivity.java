// Stand-in for the maker's CMS base fragment activity; has no ads of its own.
package com.kovacnicaCmsLibrary;

import android.support.v4.app.FragmentActivity;

/** A FragmentActivity that reports its resume and pause to CMSMain and takes its callbacks. */
public class CMSFragmentActivity extends FragmentActivity implements CMSMain.CMSMainInterface {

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
