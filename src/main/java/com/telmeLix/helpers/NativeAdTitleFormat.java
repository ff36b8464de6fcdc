package com.telmeLix.helpers;

/** Keeps native ad titles short enough for the small ad layouts. */
public class NativeAdTitleFormat {

	private static final int MAX_LENGTH = 25;

	/** Trims the title and cuts one longer than 25 characters at a word boundary, adding "...". */
	public static String formatTitleText(String title) {
		if (title == null)
			return "";
		String text = title.trim();
		if (text.length() <= MAX_LENGTH)
			return text;
		// This finds the last space at index 25 or before. A 30-character title with a space at 20
		// becomes its first 20 characters plus "...". With no space, or only one at 0, the cut is
		// made at 25.
		int cut = text.lastIndexOf(' ', MAX_LENGTH);
		if (cut <= 0)
			cut = MAX_LENGTH;
		return text.substring(0, cut).trim() + "...";
	}
}
