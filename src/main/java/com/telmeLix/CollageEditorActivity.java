package com.telmeLix;

import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;

import com.telmeLix.customComponents.CollageBackgroundDialog;
import com.telmeLix.helpers.ImageHelper;
import com.telmeLix.helpers.appHelpers.TelmeLix;

import java.util.HashMap;

/**
 * Collage editor: lays the photos into the cells of the chosen collage
 * (TelmeLix.getInstance().CURRENT_COLLAGE, a collages_* drawable id). centerContainer's
 * background is the frame that shows between and around the cells.
 */
public class CollageEditorActivity extends EditorActivity {

	// cells of each collages_* drawable, as fractions of the container; the name reads rows x columns
	public static final HashMap<String, RectF[]> CELLS = new HashMap<String, RectF[]>();

	static {
		// Fractions of the container, before the margin. With a 6 px margin on a 606 px wide
		// container, collages_1x2 gives cells 6..300 and 306..600, so each gap and edge is 6 px.
		CELLS.put("collages_1x2", new RectF[] { new RectF(0, 0, 0.5f, 1), new RectF(0.5f, 0, 1, 1) });
		CELLS.put("collages_2x1", new RectF[] { new RectF(0, 0, 1, 0.5f), new RectF(0, 0.5f, 1, 1) });
		CELLS.put("collages_2x2", new RectF[] { new RectF(0, 0, 0.5f, 0.5f), new RectF(0.5f, 0, 1, 0.5f), new RectF(0, 0.5f, 0.5f, 1), new RectF(0.5f, 0.5f, 1, 1) });
		CELLS.put("collages_1x3", new RectF[] { new RectF(0, 0, 1 / 3f, 1), new RectF(1 / 3f, 0, 2 / 3f, 1), new RectF(2 / 3f, 0, 1, 1) });
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A texture is used only when texture selection is on and a texture id is set; otherwise
		// the frame gets the colour.
		if (TelmeLix.IS_COLLAGE_TEXTURE_SELECT && TelmeLix.CURRENT_COLLAGE_TEXTURE != 0)
			makeFrame(TelmeLix.CURRENT_COLLAGE_TEXTURE);
		else
			makeFrame();
		background.setVisibility(View.VISIBLE);
		background.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new CollageBackgroundDialog(CollageEditorActivity.this, CollageEditorActivity.this, TelmeLix.BACKGROUND, new CollageBackgroundDialog.DialogInterface() {
					@Override
					public boolean onDismiss() {
						return true;
					}
				}).show();
			}
		});
	}

	@Override
	protected void fillContainer() {
		// The 6 dp margin is turned into pixels, so the frame looks as thick at every screen
		// density.
		showPhotos(cellsOf(TelmeLix.getInstance().CURRENT_COLLAGE), (int) ImageHelper.convertDpToPixel(6, this));
	}

	/**
	 * The cells of the collage drawable, or null (equal cells) for an id that has no entry.
	 */
	RectF[] cellsOf(int collage) {
		try {
			// Looked up by entry name rather than by id. An id with no entry, or one that does not
			// exist, gives null, and the photos then share the container equally.
			return CELLS.get(getResources().getResourceEntryName(collage));
		} catch (android.content.res.Resources.NotFoundException e) {
			return null;
		}
	}

	/**
	 * Paints the frame in TelmeLix.CURRENT_BACKGROUND.
	 */
	public void makeFrame() {
		setColorBackground(centerContainer, TelmeLix.CURRENT_BACKGROUND);
	}

	/**
	 * Fills the frame with the drawable resource, tiled.
	 */
	public void makeFrame(int resource) {
		setTiledBackground(centerContainer, resource);
	}
}
