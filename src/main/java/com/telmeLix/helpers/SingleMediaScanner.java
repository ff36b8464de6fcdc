package com.telmeLix.helpers;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/** Adds one file to the media store so galleries show it; starts on construction. */
public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

	private final Context context;
	private final File file;
	private final MediaScannerConnection connection;

	public SingleMediaScanner(Context context, File file) {
		// The application context is kept, because the scan can outlive the activity that started
		// it.
		this.context = context.getApplicationContext();
		this.file = file;
		connection = new MediaScannerConnection(this.context, this);
		connection.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		try {
			// A null MIME type lets the scanner go by the file extension.
			connection.scanFile(file.getAbsolutePath(), null);
		} catch (IllegalStateException e) {
			// No media provider bound to the connection: hand the file to the one-shot scan
			connection.disconnect();
			MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
		}
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		// There is one file per connection, so the connection closes after the first completed
		// scan.
		connection.disconnect();
	}
}
