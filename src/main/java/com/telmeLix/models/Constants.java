package com.telmeLix.models;

import android.content.Context;
import android.util.Pair;

import com.telmeLix.R;
import com.telmeLix.helpers.appHelpers.TelmeLix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * The app settings. Defaults come from the string-array R.array.settings ("key=value" items);
 * the feature switches and editor options can be changed at run time and go back to the
 * defaults after resetSettings().
 */
public class Constants {

	/**
	 * Built once from the first context passed to getInstance. Later contexts are ignored, and the
	 * context isn't kept after construction.
	 */
	private static Constants instance;

	/** Format buttons of the editor: pairs of drawable id and TelmeLix type. Rebuilt with each new instance. */
	public static ArrayList<Pair<Integer, Integer>> formatResIDs = new ArrayList<>();

	/** Number of format buttons; kept in step with formatResIDs by whoever removes an entry. */
	public int formatCount;

	private final HashMap<String, String> values = new HashMap<>();
	private final ArrayList<String> aspects = new ArrayList<>();
	private boolean freeEdit, blender, mirror, pip, faceSwap, splash, collage, backgroundEraser;
	private boolean singlePhoto, background;

	private Constants(Context context) {
		for (String entry : context.getResources().getStringArray(R.array.settings)) {
			// The key and value are split at the first '=', so "a=b=c" gives key "a" and value
			// "b=c". Items with no '=' or a leading '=' are skipped. A later item with the same
			// key overwrites the earlier one.
			int eq = entry.indexOf('=');
			if (eq > 0)
				values.put(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
		}
		// Only "YES" counts as on, in any case. Any other value, or a missing key, turns the
		// switch off.
		freeEdit = isYes("freeEdit");
		blender = isYes("blender");
		mirror = isYes("mirror");
		pip = isYes("pip");
		faceSwap = isYes("faceSwap");
		splash = isYes("splash");
		collage = isYes("collage");
		backgroundEraser = isYes("backgroundEraser");
		singlePhoto = isYes("singlePhoto");
		background = isYes("background");
		// A value of "1:1, 4:3" gives the entries "1:1" and "4:3".
		if (values.get("aspects") != null)
			for (String aspect : values.get("aspects").split(","))
				aspects.add(aspect.trim());

		// Editor format buttons whose icon ships with the app
		formatResIDs = new ArrayList<>();
		addFormat(context, "background_btn", TelmeLix.BACKGROUND);
		addFormat(context, "pattern_tab", TelmeLix.FRAME);
		// Counts only the buttons whose drawable was found. For example, the count is 1 when
		// pattern_tab doesn't exist.
		formatCount = formatResIDs.size();
	}

	/**
	 * getInstance creates the object only on the first call. The getters after it share that one
	 * object, including every run-time setter change.
	 */
	public static synchronized Constants getInstance(Context context) {
		if (instance == null)
			instance = new Constants(context);
		return instance;
	}

	/** Drops the settings, so the next getInstance reads the defaults again. */
	public static synchronized void resetSettings() {
		// Any setter changes and aspect removals are lost here. formatResIDs still holds the old
		// list until the next getInstance rebuilds it.
		instance = null;
	}

	private boolean isYes(String key) {
		return "YES".equalsIgnoreCase(values.get(key));
	}

	private static void addFormat(Context context, String drawable, int type) {
		int id = context.getResources().getIdentifier(drawable, "drawable", context.getPackageName());
		// getIdentifier returns 0 when the app has no drawable of that name.
		if (id != 0)
			formatResIDs.add(new Pair<>(id, type));
	}

	/** The value of a setting, or null when it isn't set. */
	public String getValue(String key) {
		return values.get(key);
	}

	/** Keys of all settings (used by the settings check). */
	public Set<String> getKeys() {
		// This is a live view of the map, so removing a key here removes the setting.
		return values.keySet();
	}

	/** Aspect ratios offered by the editor, such as "1:1"; callers may remove entries. */
	public ArrayList<String> getAspects() {
		// This is the same list every time, so a removal is seen by all callers until
		// resetSettings.
		return aspects;
	}

	public boolean isFreeEdit() { return freeEdit; }
	public void setFreeEdit(boolean on) { freeEdit = on; }
	public boolean isBlender() { return blender; }
	public void setBlender(boolean on) { blender = on; }
	public boolean isMirror() { return mirror; }
	public void setMirror(boolean on) { mirror = on; }
	public boolean isPip() { return pip; }
	public void setPip(boolean on) { pip = on; }
	public boolean isFaceSwap() { return faceSwap; }
	public void setFaceSwap(boolean on) { faceSwap = on; }
	public boolean isSplash() { return splash; }
	public void setSplash(boolean on) { splash = on; }
	public boolean isCollage() { return collage; }
	public void setCollage(boolean on) { collage = on; }
	public boolean isBackgroundEraser() { return backgroundEraser; }
	public void setBackgroundEraser(boolean on) { backgroundEraser = on; }

	/** True when the editor works on one photo only. */
	public boolean isSinglePhoto() { return singlePhoto; }
	public void setSinglePhoto(boolean on) { singlePhoto = on; }

	/** True when the editor offers a background choice. */
	public boolean isBackground() { return background; }
	public void setBackground(boolean on) { background = on; }
}
