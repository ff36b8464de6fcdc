package com.telmeLix.helpers.appHelpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.telmeLix.R;
import com.telmeLix.customComponents.CustomGridInfo;
import com.telmeLix.gpuimage.GPUImage;
import com.telmeLix.helpers.ImageHelper;
import com.telmeLix.models.Constants;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

/** The app's pickable resources (palette colours, textures) and the check of the settings against them. */
public class Resources {

	/** True when the home screen offers several features; false when the app runs as one of them. */
	public static boolean isMultiDerivats = true;

	private static final int THUMB_SIZE = 150;

	/** Context of the last getSourcePhotos call, used to decode its thumbnails. */
	private Context context;

	/** "" when the settings are sound, else one line a fault: a colour that doesn't parse, a drawable an enabled feature lacks. */
	public String checkSettingsConfiguration(Context context) {
		Constants constants = Constants.getInstance(context);
		StringBuilder errors = new StringBuilder();
		for (String key : constants.getKeys()) {
			// Only keys ending in "Color" are checked as colours.
			if (!key.endsWith("Color"))
				continue;
			String value = constants.getValue(key);
			try {
				// Values are stored without the leading "#". parseColor takes six or eight hex
				// digits, so "FF0000" passes and "red" is reported.
				Color.parseColor("#" + value);
			} catch (IllegalArgumentException e) {
				errors.append(context.getString(R.string.settings_bad_color, key, value)).append('\n');
			}
		}
		checkDrawable(context, errors, constants.isFreeEdit(), "freeEdit", "free_edit_btn");
		checkDrawable(context, errors, constants.isBlender(), "blender", "blenders_btn");
		checkDrawable(context, errors, constants.isMirror(), "mirror", "mirrors_btn");
		checkDrawable(context, errors, constants.isPip(), "pip", "picture_in_picture_btn");
		checkDrawable(context, errors, constants.isFaceSwap(), "faceSwap", "face_swap_btn");
		checkDrawable(context, errors, constants.isSplash(), "splash", "color_splash_btn");
		checkDrawable(context, errors, constants.isCollage(), "collage", "collage_btn");
		checkDrawable(context, errors, constants.isBackgroundEraser(), "backgroundEraser", "bgd_eraser_btn");
		// Any collage design will do; only an empty set of collages_ drawables is reported.
		if (constants.isCollage() && drawablesStartingWith("collages_").isEmpty())
			errors.append(context.getString(R.string.settings_missing_drawable, "collage", "collages_*")).append('\n');
		// trim drops the last newline, so the result is "" when nothing is wrong.
		return errors.toString().trim();
	}

	private static void checkDrawable(Context context, StringBuilder errors, boolean enabled, String feature, String drawable) {
		// getIdentifier gives 0 for a missing drawable. Disabled features are not checked at all.
		if (enabled && context.getResources().getIdentifier(drawable, "drawable", context.getPackageName()) == 0)
			errors.append(context.getString(R.string.settings_missing_drawable, feature, drawable)).append('\n');
	}

	/** Names of the app's drawables with this prefix, sorted. */
	private static ArrayList<String> drawablesStartingWith(String prefix) {
		ArrayList<String> names = new ArrayList<>();
		// This reads the fields of the generated R.drawable, so only drawables built into the app
		// count.
		for (Field field : R.drawable.class.getFields())
			if (field.getName().startsWith(prefix))
				names.add(field.getName());
		// The sort is by string, so frame_texture_10 comes before frame_texture_2.
		Collections.sort(names);
		return names;
	}

	/** Palette: the colours of R.array.palette as COLOR items; otherwise the frame_texture_* drawables as items of the given type. */
	public ArrayList<CustomGridInfo> getSourcePhotos(int type, Context context, boolean isPalette) {
		// This is remembered for populateBitmapArrayByTypeForAdapter.
		this.context = context;
		ArrayList<CustomGridInfo> items = new ArrayList<>();
		if (isPalette) {
			for (String colour : context.getResources().getStringArray(R.array.palette)) {
				CustomGridInfo info = new CustomGridInfo();
				info.type = TelmeLix.COLOR;
				// Each palette entry must be in parseColor's format, otherwise the
				// IllegalArgumentException ends the whole call.
				info.color = Color.parseColor(colour);
				info.value = colour;
				items.add(info);
			}
		} else {
			for (String name : drawablesStartingWith("frame_texture_")) {
				CustomGridInfo info = new CustomGridInfo();
				info.type = type;
				info.resourceName = name;
				// getIdentifier returns 0 for a name it cannot resolve, and such an item gets a
				// null thumbnail.
				info.resource = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
				items.add(info);
			}
		}
		// id and redniBroj are the list positions, so the thumbnail at the same index belongs to
		// the item.
		for (int i = 0; i < items.size(); i++) {
			items.get(i).id = i;
			items.get(i).redniBroj = i;
		}
		return items;
	}

	/**
	 * A thumbnail for each item, in the same order; null for an item without a drawable (a colour).
	 * Decodes with the context of getSourcePhotos, or of gpuImage when that was not called; every
	 * type gets the same square thumbnails.
	 */
	public ArrayList<Bitmap> populateBitmapArrayByTypeForAdapter(ArrayList<CustomGridInfo> items, int type, GPUImage gpuImage) {
		// A stored context wins. gpuImage fills in only when getSourcePhotos was never called.
		// With neither, every thumbnail is null.
		Context decodeContext = context != null || gpuImage == null ? context : gpuImage.getContext();
		ArrayList<Bitmap> bitmaps = new ArrayList<>();
		for (CustomGridInfo info : items) {
			// Colour items have resource 0 and get a null placeholder, which keeps the indexes
			// aligned with items.
			if (info.resource != 0 && decodeContext != null)
				bitmaps.add(ImageHelper.decodeSampledBitmapFromResource(decodeContext.getResources(), info.resource, THUMB_SIZE, THUMB_SIZE));
			else
				bitmaps.add(null);
		}
		return bitmaps;
	}
}
