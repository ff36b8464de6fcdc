package com.telmeLix.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.telmeLix.galleries.NewMainActivity;
import com.telmeLix.helpers.appHelpers.TelmeLix;

import java.io.File;
import java.io.IOException;

/**
 * Takes a full-size photo with the camera app into the app's picture folder. Needs the manifest's
 * FileProvider with authority <package>.fileprovider and paths @xml/core_file_paths.
 */
public class CameraHelper {

	private static final int PREVIEW_SIZE = 150;

	private final Activity activity;
	/** File the camera writes to; after handleBigCameraPhoto, null when no photo was taken. */
	public File output;
	/** Small preview of the last photo taken. */
	public Bitmap mImageBitmap;

	public CameraHelper(Activity activity) {
		this.activity = activity;
	}

	/** Makes an empty file for the photo and starts the camera for a result with the given code. */
	public void dispatchTakePictureIntent(int requestCode) {
		try {
			// The millisecond timestamp keeps each shot's name apart from the earlier ones.
			output = new AndroidFileIO(activity).returnFile("IMG_" + System.currentTimeMillis() + ".jpg");
			// The file is made empty up front. If the shot is cancelled it stays at zero bytes,
			// which handleBigCameraPhoto treats as no photo and deletes.
			output.createNewFile();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// A content Uri of the app's FileProvider, which lets the camera app write the file
			Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", output);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			activity.startActivityForResult(intent, requestCode);
		} catch (IOException | ActivityNotFoundException e) {
			// No file or no camera app: nothing is open, so the camera button works again
			if (output != null)
				output.delete();
			output = null;
			TelmeLix.isCameraOn = false;
		}
	}

	/** After the camera returned: keeps a preview, adds the photo to the media store and refreshes the gallery. */
	public void handleBigCameraPhoto() {
		// length() is 0 both for an empty file and for one that does not exist, so both count as
		// no photo.
		if (output != null && output.length() > 0) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// This first pass reads only the size, so a sample size for the 150 px preview is
			// chosen before any pixels are decoded.
			BitmapFactory.decodeFile(output.getAbsolutePath(), options);
			options.inSampleSize = ImageHelper.calculateInSampleSize(options, PREVIEW_SIZE, PREVIEW_SIZE);
			options.inJustDecodeBounds = false;
			mImageBitmap = BitmapFactory.decodeFile(output.getAbsolutePath(), options);
			// The scanner starts itself and disconnects when its scan ends; nothing here waits for
			// it.
			new SingleMediaScanner(activity, output);
		} else {
			if (output != null)
				output.delete();
			output = null;
		}
		// The gallery is refreshed in both branches, so its grid follows the folder either way.
		if (activity instanceof NewMainActivity)
			((NewMainActivity) activity).refreshGallery();
	}
}
