package com.telmeLix.helpers.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import com.telmeLix.helpers.AndroidFileIO;
import com.telmeLix.helpers.FileIO;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/** Shares the finished picture with a link and message, to one app or through the chooser. */
public class ShareManager {

	/** Told when the user is back from a share. */
	public interface IShareTaskStatus {
		void onShareTaskFinished(boolean success, String message);
	}

	/**
	 * Request codes for startActivityForResult, so a result can tell a direct app share from a
	 * chooser share.
	 */
	public static final int REQUEST_SHARE_APP = 8000;
	public static final int REQUEST_SHARE_CHOOSER = 100;
	/**
	 * Every share writes over this same file, so only the latest picture is kept.
	 */
	private static final String SHARE_FILE = ".share.png";

	private static ShareManager instance;

	private Activity activity;
	private Bitmap bitmap;
	private String link, message, title;
	private boolean shareStarted;

	public static synchronized ShareManager getInstance() {
		if (instance == null)
			instance = new ShareManager();
		return instance;
	}

	/**
	 * Must be called before any share, because each share uses this activity to check packages,
	 * write the file and start the intent.
	 */
	public void initShareManager(Activity activity, Bitmap bitmap, String link, String message, String title) {
		this.activity = activity;
		this.bitmap = bitmap;
		this.link = link;
		this.message = message;
		this.title = title;
	}

	/** Shares straight to the app with this package, or through the chooser when it isn't installed. */
	public void shareViaSocialNetworks(String packageName) {
		Intent intent = buildIntent();
		// The package lookup comes first, so an app that isn't installed goes straight to the
		// chooser without a failed start.
		if (isInstalled(packageName)) {
			intent.setPackage(packageName);
			try {
				start(intent, REQUEST_SHARE_APP);
				return;
			} catch (ActivityNotFoundException e) {
				// Installed, but it takes no shared pictures
				intent.setPackage(null);
			}
		}
		start(Intent.createChooser(intent, title), REQUEST_SHARE_CHOOSER);
	}

	private boolean isInstalled(String packageName) {
		try {
			activity.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Shares through the chooser. */
	public void shareViaSocialNetworks() {
		start(Intent.createChooser(buildIntent(), title), REQUEST_SHARE_CHOOSER);
	}

	/** Called from the activity's onResume: reports a share that was started and has come back. */
	public void onResume() {
		// The flag is cleared before reporting, so later resumes don't report the same share
		// again. The report always says success, because it only means the user came back.
		if (shareStarted) {
			shareStarted = false;
			if (activity instanceof IShareTaskStatus)
				((IShareTaskStatus) activity).onShareTaskFinished(true, "");
		}
	}

	/** ACTION_SEND with the picture written to a PNG file; text only when the picture can't be written. */
	private Intent buildIntent() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, message + " " + link);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		File file = writePicture();
		if (file != null) {
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		} else {
			intent.setType("text/plain");
		}
		return intent;
	}

	private File writePicture() {
		// A missing or recycled bitmap can't be compressed, so the share falls back to text.
		if (bitmap == null || bitmap.isRecycled())
			return null;
		FileIO files = new AndroidFileIO(activity);
		try {
			OutputStream os = files.writeFile(SHARE_FILE);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			} finally {
				// The stream is closed in finally, so it is closed even when compress throws.
				os.close();
			}
			return files.returnFile(SHARE_FILE);
		} catch (IOException e) {
			return null;
		}
	}

	private void start(Intent intent, int requestCode) {
		activity.startActivityForResult(intent, requestCode);
		// The flag is set only after the start returns. A start that throws, like the caught
		// ActivityNotFoundException, leaves the flag as it was.
		shareStarted = true;
	}
}
