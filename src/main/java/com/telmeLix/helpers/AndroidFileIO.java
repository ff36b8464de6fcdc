package com.telmeLix.helpers;

import android.content.Context;
import android.os.Environment;

import com.telmeLix.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** FileIO on the app's folder in the public Pictures directory, made when missing. */
public class AndroidFileIO implements FileIO {

	private final File folder;

	public AndroidFileIO(Context context) {
		// <external storage>/Pictures/<app name>, under the root FileProvider's external-path uses
		folder = new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES),
				context.getString(R.string.app_name));
		// If the folder cannot be made, the failure shows up later as a FileNotFoundException from
		// writeFile, not here.
		if (!folder.exists())
			folder.mkdirs();
	}

	@Override
	public OutputStream writeFile(String name) throws IOException {
		return new FileOutputStream(returnFile(name));
	}

	@Override
	public File returnFile(String name) {
		// This only builds the path. No file is created or opened.
		return new File(folder, name);
	}
}
