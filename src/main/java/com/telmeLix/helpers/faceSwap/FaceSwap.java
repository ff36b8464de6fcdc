package com.telmeLix.helpers.faceSwap;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Data of the face swap flow: the photo, the faces cut out of it with where each one sits, and
 * the swapped result.
 */
public class FaceSwap {

	/** A face on backgroundImage: x, y its centre and width, height its size, in that bitmap's pixels. */
	public static class FaceProperty {
		/** Index of the face in the order it was found, so a shuffle can tell whether it moved. */
		public int realPosition;
		public float x, y, width, height;
	}

	private static FaceSwap instance;

	public Bitmap backgroundImage;
	public Bitmap finalImage;
	public ArrayList<Bitmap> allFaces = new ArrayList<>();
	public ArrayList<FaceProperty> faceProperties = new ArrayList<>();
	public boolean showTutorial = true;
	public boolean showZoomTutorial;

	/**
	 * Synchronized so that concurrent first calls create only one instance. Its bitmaps and lists
	 * then last for the whole process, until code clears or replaces them.
	 */
	public static synchronized FaceSwap getInstance() {
		if (instance == null)
			instance = new FaceSwap();
		return instance;
	}

	/** Forgets the faces and their places; the photo and the result stay. */
	public void clearAllFaces() {
		// Both lists are emptied together, so no face property is left without its face.
		allFaces.clear();
		faceProperties.clear();
	}
}
