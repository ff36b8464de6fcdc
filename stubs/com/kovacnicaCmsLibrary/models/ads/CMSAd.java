// Stand-in for the maker's CMS native ad; holds only what a test or a run handed in.
package com.kovacnicaCmsLibrary.models.ads;

import android.content.Context;
import android.view.View;

import com.kovacnicaCmsLibrary.CMSMain;

import java.util.List;

public class CMSAd {

	private final String adID, name, callToAction, imageLink, iconLink;

	public CMSAd(String adID, String name, String callToAction, String imageLink, String iconLink) {
		this.adID = adID;
		this.name = name;
		this.callToAction = callToAction;
		this.imageLink = imageLink;
		this.iconLink = iconLink;
	}

	public String getAdID() {
		return adID;
	}

	public String getName() {
		return name;
	}

	public String getCallToAction() {
		return callToAction;
	}

	public String splashHorizontalLink() {
		return imageLink;
	}

	public String iconLink() {
		return iconLink;
	}

	/** A click on any of the views reports nativeDidClick(adID) to the resumed screen. */
	public void registerViewForInteraction(Context context, View container, List<View> views) {
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CMSMain.adClicked(adID);
			}
		};
		for (View v : views)
			if (v != null)
				v.setOnClickListener(click);
	}

	/** The view the ad network requires beside the ad; the stand-in has none. */
	public View mustIncludeView(Context context) {
		return null;
	}
}
