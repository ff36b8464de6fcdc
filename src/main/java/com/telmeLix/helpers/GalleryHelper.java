package com.telmeLix.helpers;

/**
 * The gallery's helper slot (NewMainActivity.mGalleryHelper). Listing and picking photos is done
 * by the picker view and the camera by CameraHelper, so it holds no state of its own.
 */
public class GalleryHelper {
}
