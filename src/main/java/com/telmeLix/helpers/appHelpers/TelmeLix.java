package com.telmeLix.helpers.appHelpers;

import android.graphics.Bitmap;

import com.telmeLix.ChoseCollageActivity;
import com.telmeLix.EraseBackgroundActivity;
import com.telmeLix.SelectFacesActivity;
import com.telmeLix.SwapFacesActivity;
import com.telmeLix.galleries.NewMainActivity;
import com.telmeLix.helpers.faceSwap.FaceSwap;

/**
 * State shared by the screens of one editing session: item types of the editor dialogs, the
 * current selections, flow flags, the picked photos and the result bitmap.
 */
public class TelmeLix {

	// Item types of the editor menus and dialogs
	public static final int STICKERS = 1;
	/**
	 * These values must stay distinct. Resources tags palette items with COLOR.
	 */
	public static final int BACKGROUND = 2;
	public static final int COLOR = 3;
	public static final int FILTER = 4;
	public static final int FRAME = 5;
	public static final int FRAME2 = 6;
	public static final int ADD = 7;
	public static final int EDIT = 8;
	public static final int ASPECT = 9;
	public static final int BLENDER_CHOSE = 10;
	public static final int MIRROR_CHOSE = 11;
	public static final int PIP_CHOSE = 12;
	public static final int BRUSH = 13;
	public static final int SPLASH_DRAW = 14;
	public static final int ERASE = 15;
	public static final int SPLASH_ERASE = 16;
	public static final int DRAW_COLOR = 17;
	public static final int FLIPX = 18;
	public static final int FLIPY = 19;

	// Current selections (0 colour = none chosen, -1 frame = no frame)
	public static String CURRENT_ASPECT, CURRENT_BLENDER, CURRENT_STICKER;
	public static int CURRENT_BACKGROUND, CURRENT_TEXT_COLOR, CURRENT_OUTLINE_COLOR, SELECTED_DRAW_COLOR;
	public static int CURRENT_FRAME_RESOURCE, CURRENT_FRAME2_COLOR, CURRENT_FRAME2_TEXTURE_RESOURCE;
	public static int CURRENT_COLLAGE_TEXTURE, CURRENT_MIRROR, CURRENT_PIP;
	public static float CURRENT_BRUSH_STROKE, CURRENT_ERASE_STROKE;
	public static boolean IS_TEXTURE_SELECT, IS_COLLAGE_TEXTURE_SELECT;
	public static int NUM_OF_STICKERS, NUM_OF_SELECTED_IMAGES;

	// Flow flags
	public static boolean WANT_TO_ADD_NEW_IMAGES, isDialogUp, isDialogFrameUp, isCameraOn;
	public static boolean backFromMain, backFromEditor, backFromFinish, backFromSwapFaces, isBackFromFaceSelect;

	/** Set once the start loading screen is gone; lasts for the app run, so resetToDefaults keeps it. */
	public static boolean LOADING_HIDE = false;

	/** Paths of the photos picked in the gallery. */
	public static String[] allPaths = new String[0];
	/** The edited picture shown and shared by FinishActivity. */
	public static Bitmap finishBitmap;

	static {
		// The static block fills in the selections and flags, which have no initialisers of their
		// own. The first screen therefore starts exactly as after a reset, with frame -1 and
		// strokes of 20.
		resetToDefaults();
	}

	private static TelmeLix instance;

	public int CURRENT_COLLAGE;
	// Open screens of the flow, so FinishActivity can close them
	public SwapFacesActivity mSwapFacesActivity;
	public SelectFacesActivity mSelectFacesActivity;
	public ChoseCollageActivity mChoseCollageActivity;
	public NewMainActivity mNewCollageGallery, mBgdEraserGallery, mNewGalleryEraserActivity;
	public EraseBackgroundActivity mEraseBackgroundActivity;

	public static synchronized TelmeLix getInstance() {
		// getInstance is synchronized, so two threads never create two instances.
		if (instance == null)
			instance = new TelmeLix();
		return instance;
	}

	/** Puts the selections and flags back to their start values; bitmaps and paths are left to clearAllBitmaps. */
	public static void resetToDefaults() {
		CURRENT_ASPECT = "";
		CURRENT_BLENDER = "";
		CURRENT_STICKER = "";
		CURRENT_BACKGROUND = 0;
		CURRENT_TEXT_COLOR = 0;
		CURRENT_OUTLINE_COLOR = 0;
		SELECTED_DRAW_COLOR = 0;
		CURRENT_FRAME_RESOURCE = -1;
		CURRENT_FRAME2_COLOR = 0;
		CURRENT_FRAME2_TEXTURE_RESOURCE = 0;
		CURRENT_COLLAGE_TEXTURE = 0;
		CURRENT_MIRROR = 0;
		CURRENT_PIP = 0;
		CURRENT_BRUSH_STROKE = 20f;
		CURRENT_ERASE_STROKE = 20f;
		IS_TEXTURE_SELECT = false;
		IS_COLLAGE_TEXTURE_SELECT = false;
		NUM_OF_STICKERS = 0;
		NUM_OF_SELECTED_IMAGES = 0;
		WANT_TO_ADD_NEW_IMAGES = false;
		isDialogUp = false;
		isDialogFrameUp = false;
		isCameraOn = false;
		backFromMain = false;
		backFromEditor = false;
		backFromFinish = false;
		backFromSwapFaces = false;
		isBackFromFaceSelect = false;
	}

	/** Frees the session's bitmaps and paths and forgets the screens of the flow. */
	public void clearAllBitmaps() {
		recycle(finishBitmap);
		finishBitmap = null;
		// paths are reset to an empty array rather than null, the same as at class load.
		allPaths = new String[0];

		FaceSwap faceSwap = FaceSwap.getInstance();
		// recycle skips null and already recycled bitmaps, so a second clearAllBitmaps recycles
		// nothing twice.
		recycle(faceSwap.backgroundImage);
		recycle(faceSwap.finalImage);
		// The faces are recycled before clearAllFaces drops the list, or they could no longer be
		// reached.
		for (Bitmap face : faceSwap.allFaces)
			recycle(face);
		faceSwap.backgroundImage = null;
		faceSwap.finalImage = null;
		faceSwap.clearAllFaces();

		// CURRENT_COLLAGE is an instance field, so it is reset here and not in resetToDefaults.
		CURRENT_COLLAGE = 0;
		// The screens are only forgotten here; none is finished by this call.
		mSwapFacesActivity = null;
		mSelectFacesActivity = null;
		mChoseCollageActivity = null;
		mNewCollageGallery = null;
		mBgdEraserGallery = null;
		mNewGalleryEraserActivity = null;
		mEraseBackgroundActivity = null;
	}

	private static void recycle(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled())
			bitmap.recycle();
	}
}
