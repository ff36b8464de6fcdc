package com.telmeLix.helpers.eraser;

import android.graphics.Color;

/** Background chosen for the background eraser: a colour or a texture drawable. */
public class EraserController {

	/** 0 when CURRENT_BACKGROUND is used, 1 when CURRENT_ERASER_TEXTURE is. */
	public static int CURRENT_BGD_SELECTED = 0;
	/** Colour behind the erased photo. */
	public static int CURRENT_BACKGROUND = Color.WHITE;
	/** Drawable id of the texture behind the erased photo. */
	public static int CURRENT_ERASER_TEXTURE = 0;
}
