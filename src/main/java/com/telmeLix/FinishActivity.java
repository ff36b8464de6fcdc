/*
 * Presents the finished picture from TelmeLix.finishBitmap and sends each of six option views
 * either to ShareManager or, for the fifth, to a gallery save. Saving goes through
 * checkPermissionAndRun, which may ask for write-storage permission and then resumes in
 * onRequestPermissionsResult or onActivityResult. saveAs then starts InitTask, whose background
 * step calls saveImage and whose UI steps show and hide the rotating progress image. The
 * taskExecute flag, set and cleared by InitTask, blocks option clicks while a save runs. CMS
 * callbacks fill the banner and native-ad slots, and the new-image dialog finishes the stored
 * editing screens before calling exit.
 */
package com.telmeLix;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.kovacnicaCmsLibrary.CMSActivity;
import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.customComponents.CMSAutoResizeTextView;
import com.kovacnicaCmsLibrary.models.ads.CMSAd;
import com.kpn.KPNMain;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.telmeLix.helpers.AndroidFileIO;
import com.telmeLix.helpers.FileIO;
import com.telmeLix.helpers.ImageHelper;
import com.telmeLix.helpers.LoadingManager;
import com.telmeLix.helpers.NativeAdTitleFormat;
import com.telmeLix.helpers.SingleMediaScanner;
import com.telmeLix.helpers.appHelpers.TelmeLix;
import com.telmeLix.helpers.appHelpers.Resources;
import com.telmeLix.helpers.faceSwap.FaceSwap;
import com.telmeLix.helpers.share.ShareManager;
import com.telmeLix.models.Constants;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Final screen of the editing flow: shows TelmeLix.finishBitmap, offers sharing and saving to
 * the gallery, and hosts the banner and native ads. It implements ShareManager.IShareTaskStatus so
 * an interstitial can follow a finished share.
 */
public class FinishActivity extends CMSActivity implements ShareManager.IShareTaskStatus
{
	/**
	 * Request code shared by the permission request and the app-settings screen, so
	 * onRequestPermissionsResult and onActivityResult both recognise a return from the save flow
	 * by this value.
	 */
	static final int REQUEST_EXTERNAL_STORAGE_CODE = 102;

	Button buttonNew;

	Button buttonBack;

	ImageView mainOption1;

	ImageView mainOption2;

	ImageView mainOption3;

	ImageView mainOption4;

	ImageView mainOption5;

	ImageView mainOption6;

	RelativeLayout Container;

	/**
	 * Copy of the last saved bitmap made by saveImage; onStop recycles and clears it when the
	 * activity is finishing.
	 */
	Bitmap bitmapForShare;

	/**
	 * File returned by the last gallery save, or null when that save wrote nothing.
	 */
	File imageForShare;

	/**
	 * Name of the file last written by saveImage, copied here from its local variable of the same
	 * name.
	 */
	String myName;

	/**
	 * Rotating image used as a busy indicator; InitTask makes it visible and animated before the
	 * save and hides it afterwards.
	 */
	public ImageView progressBar;

	ImageView finishImageView;

	/**
	 * True while a native ad is on screen; showNativeAd sets it and removeNativeAd clears it.
	 */
	boolean nativeShowed = false;

	private RelativeLayout bannerLayout;

	/**
	 * Handles the six option views; ShareManager is set up again on every accepted click with the
	 * current finishBitmap and the link, message and title strings, then the view id picks the
	 * action.
	 */
	View.OnClickListener mainButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Clicks are dropped while InitTask runs, so a second save or a share cannot start
			// over a pending save.
			if (!taskExecute)
			{
				// Runs before the switch, so each share branch uses the bitmap current at click
				// time; the save branch does not read it.
				ShareManager.getInstance().initShareManager(FinishActivity.this, TelmeLix.finishBitmap, getString(R.string.link), getString(R.string.message), getString(R.string.title));
				switch (v.getId())
				{
				// The first four options pass an app package name so ShareManager aims at that one
				// app; option six calls the overload without one.
				case R.id.mainOption1:
					// G+
					ShareManager.getInstance().shareViaSocialNetworks("com.google.android.apps.plus");
					break;
				case R.id.mainOption2:
					// Facebook
					ShareManager.getInstance().shareViaSocialNetworks("com.facebook.katana");
					break;
				case R.id.mainOption3:
					// Twitter
					ShareManager.getInstance().shareViaSocialNetworks("com.twitter.android");
					break;
				case R.id.mainOption4:
					// instagram
					ShareManager.getInstance().shareViaSocialNetworks("com.instagram.android");
					break;
				case R.id.mainOption5:
					// save to gallery
					checkPermissionAndRun();
					break;
				case R.id.mainOption6:
					// share via message
					ShareManager.getInstance().shareViaSocialNetworks();
					break;
				}
			}
		}
	};

	/**
	 * Back finishes only this screen; New asks for confirmation first, because accepting tears
	 * down the whole editing stack.
	 */
	View.OnClickListener buttonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (v.getId() == R.id.buttonBack)
			{
				finish();
			}
			else if (v.getId() == R.id.buttonNew)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(FinishActivity.this);
				// Both dialog buttons share dialogClickListener, which tells them apart by its
				// which argument.
				builder.setMessage(getString(R.string.CreateNewImageMessage)).setPositiveButton(getString(R.string.CreateNewImageYes), dialogClickListener).setNegativeButton(getString(R.string.CreateNewImageNo), dialogClickListener).show();
			}
		}
	};

	/**
	 * Editor screen registered through setEditor; kept static so the new-image dialog can finish
	 * it from here, and null if setEditor was never called.
	 */
	static EditorActivity editorActivity;

	/**
	 * A positive answer calls stopSelf and then finish on each stored editing activity before
	 * calling exit; a negative answer only dismisses the dialog.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			switch (which)
			{
			case DialogInterface.BUTTON_POSITIVE:

				if (editorActivity != null)
				{
					editorActivity.stopSelf();
					editorActivity.finish();
				}
				// An exception while finishing the activities held by TelmeLix is printed and
				// swallowed so exit still runs, but the activities after the failing one in this
				// block are left open.
				try
				{
					if (TelmeLix.getInstance().mSwapFacesActivity != null)
					{
						TelmeLix.getInstance().mSwapFacesActivity.stopSelf();
						TelmeLix.getInstance().mSwapFacesActivity.finish();
					}
					if (TelmeLix.getInstance().mSelectFacesActivity != null)
					{
						TelmeLix.getInstance().mSelectFacesActivity.stopSelf();
						TelmeLix.getInstance().mSelectFacesActivity.finish();
					}
					if (TelmeLix.getInstance().mChoseCollageActivity != null)
					{
						TelmeLix.getInstance().mChoseCollageActivity.stopSelf();
						TelmeLix.getInstance().mChoseCollageActivity.finish();
					}
					if (TelmeLix.getInstance().mNewCollageGallery != null)
					{
						TelmeLix.getInstance().mNewCollageGallery.stopSelf();
						TelmeLix.getInstance().mNewCollageGallery.finish();
					}
					if (TelmeLix.getInstance().mBgdEraserGallery != null)
					{
						TelmeLix.getInstance().mBgdEraserGallery.stopSelf();
						TelmeLix.getInstance().mBgdEraserGallery.finish();
					}
					if (TelmeLix.getInstance().mNewGalleryEraserActivity != null)
					{
						TelmeLix.getInstance().mNewGalleryEraserActivity.stopSelf();
						TelmeLix.getInstance().mNewGalleryEraserActivity.finish();
					}
					if (TelmeLix.getInstance().mEraseBackgroundActivity != null)
					{
						TelmeLix.getInstance().mEraseBackgroundActivity.stopSelf();
						TelmeLix.getInstance().mEraseBackgroundActivity.finish();
					}

				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				exit();

				break;

			case DialogInterface.BUTTON_NEGATIVE:
				// BACK
				break;
			}
		}
	};

	/**
	 * Set in InitTask.onPreExecute and cleared in onPostExecute or onCancelled; while true, the
	 * option views ignore clicks.
	 */
	boolean taskExecute = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finish);
		// Kept in a field so the banner callbacks can fill or hide the ad container.
		bannerLayout = (RelativeLayout) findViewById(R.id.adView);
		initView();
	}

	/**
	 * Stores the editor screen in the static field; the reference outlives any single
	 * FinishActivity and is read when the user confirms a new image.
	 */
	public static void setEditor(EditorActivity e)
	{
		editorActivity = e;
	}

	/**
	 * Reset to false in initView and set to true once the CMS options are ready.
	 */
	boolean isCMSReady;

	@Override
	public void bannerAvaiableForActionID(String actionID)
	{
		// Asks CMSMain for the banner of the cms_banner action id rather than the id passed in; a
		// null result leaves the layout as it was.
		ViewGroup v = CMSMain.bannerViewForActionID(this, getString(R.string.cms_banner));
		if (v != null)
		{
			// Old views are removed first so repeated availability callbacks do not stack banners.
			bannerLayout.removeAllViews();
			bannerLayout.addView(v);
			bannerLayout.setVisibility(View.VISIBLE);
		}
		super.bannerAvaiableForActionID(actionID);
	}

	@Override
	public void bannerUnavaibleForActionID(String actionID)
	{
		// The null check keeps a callback that arrives before the layout is assigned from
		// throwing.
		if (null != bannerLayout)
			bannerLayout.setVisibility(View.GONE);
	}

	@Override
	public void optionsReady()
	{
		super.optionsReady(); // call always first from super class CMSActivity
		isCMSReady = true;
	}

	public void initView()
	{
		isCMSReady = false;

		RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
		// The background drawable is looked up by the name "bg" at run time; getIdentifier returns
		// 0 when no such drawable exists.
		rootLayout.setBackgroundResource(getResources().getIdentifier("bg", "drawable", getPackageName()));
		progressBar = (ImageView) findViewById(R.id.progressBar);
		Container = (RelativeLayout) findViewById(R.id.Container);
		progressBar.setVisibility(View.GONE);
		finishImageView = (ImageView) findViewById(R.id.finishImageView);
		// saveImage falls back to this view's drawable when TelmeLix.finishBitmap is null.
		finishImageView.setImageBitmap(TelmeLix.finishBitmap);

		buttonNew = (Button) findViewById(R.id.buttonNew);
		buttonBack = (Button) findViewById(R.id.buttonBack);
		buttonNew.setOnClickListener(buttonClickListener);
		buttonBack.setOnClickListener(buttonClickListener);

		mainOption1 = (ImageView) findViewById(R.id.mainOption1);
		mainOption2 = (ImageView) findViewById(R.id.mainOption2);
		mainOption3 = (ImageView) findViewById(R.id.mainOption3);
		mainOption4 = (ImageView) findViewById(R.id.mainOption4);
		mainOption5 = (ImageView) findViewById(R.id.mainOption5);
		mainOption6 = (ImageView) findViewById(R.id.mainOption6);// message
		// Indices 1 to 6 map to the option fields through getImageViewByNumber, so those fields
		// must be assigned above first or setOnClickListener would hit null.
		for (int i = 1; i <= 6; i++)
			getImageViewByNumber(i).setOnClickListener(mainButtonClickListener);

		// Native-ad views are looked up here so that showNativeAd and removeNativeAd can reach
		// them.
		nativeAd = findViewById(R.id.nativeAd);
		llNativeItemRoot = (LinearLayout) findViewById(R.id.llNativeItemRoot);
		txtNativeAdTitle = (CMSAutoResizeTextView) findViewById(R.id.txtNativeAdTitle);
		imgNativeAd = (ImageView) findViewById(R.id.imgNativeAd);
		rlMustViewHolder = (RelativeLayout) findViewById(R.id.rlMustViewHolder);
		txtNativeAdButtonTitle = (CMSAutoResizeTextView) findViewById(R.id.txtNativeAdButtonTitle);
		pgLoading = (ProgressBar) findViewById(R.id.pgLoading);

	}

	private void saveAs()
	{
		// From Honeycomb on, plain execute runs tasks one after another, so the thread-pool
		// executor keeps the save from queuing behind other AsyncTasks; older versions use
		// execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			new InitTask(R.id.mainOption5).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Boolean[]) null);
		else
			new InitTask(R.id.mainOption5).execute((Boolean[]) null);
	}

	public void checkPermissionAndRun()
	{
		// When the permission is missing, the save resumes from onRequestPermissionsResult after a
		// grant.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_EXTERNAL_STORAGE_CODE);
		else
			saveAs();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty grant array, as from an interrupted request, does nothing; only the first
		// result is read, matching the single permission requested.
		if (grantResults.length > 0)
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				switch (requestCode)
				{
				case REQUEST_EXTERNAL_STORAGE_CODE:
					saveAs();
					break;
				}
			}
			else
				if (grantResults[0] == PackageManager.PERMISSION_DENIED)
				{
					switch (requestCode)
					{
					case REQUEST_EXTERNAL_STORAGE_CODE:
						// The rationale check separates a plain denial, where asking again is
						// still possible, from one the user asked never to be asked about again;
						// the latter case is sent to the app settings screen.
						if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle(getString(R.string.permission_denied));
							builder.setMessage(getString(R.string.permission_storage_gallery));

							builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									// ask for the permission again
									ActivityCompat.requestPermissions(FinishActivity.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_EXTERNAL_STORAGE_CODE);
								}
							});

							builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
								}
							});

							builder.show();
						}
						else
						{
							// show settings because permission denied and user is not ask for permission again
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle(getString(R.string.permission_denied));
							builder.setMessage(getString(R.string.permission_storage_gallery_settings));

							builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									// open the app settings
									Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									Uri uri = Uri.fromParts("package", getPackageName(), null);
									intent.setData(uri);
									// Started with the same request code so onActivityResult
									// rechecks the permission on return and saves if it was
									// granted there.
									startActivityForResult(intent, REQUEST_EXTERNAL_STORAGE_CODE);
								}
							});

							builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
								}
							});

							builder.show();
						}
						break;
					}
				}
	}

	/**
	 * Order matters here. State is reset first, then the start screen (NewStartActivity) is started only when
	 * Resources.isMultiDerivats is false, and the bitmaps are cleared before this activity
	 * finishes.
	 */
	private void exit()
	{
		TelmeLix.resetToDefaults();
		if (!Resources.isMultiDerivats)
		{
			Intent i = new Intent(this, NewStartActivity.class);
			startActivity(i);
		}
		TelmeLix.getInstance().clearAllBitmaps();
		finish();
	}

	@Override
	public void takeoverADhiddenForActionID(String actionID)
	{
		super.takeoverADhiddenForActionID(actionID);
	}

	/**
	 * Maps 1 to 6 onto the option views; any other number returns null.
	 */
	public ImageView getImageViewByNumber(int i)
	{
		ImageView imageView = null;
		switch (i)
		{
		case 1:
			imageView = mainOption1;
			break;
		case 2:
			imageView = mainOption2;
			break;
		case 3:
			imageView = mainOption3;
			break;
		case 4:
			imageView = mainOption4;
			break;
		case 5:
			imageView = mainOption5;
			break;
		case 6:
			imageView = mainOption6;
			break;
		}
		return imageView;
	}

	/**
	 * Background save task in which the id picks the action, and only R.id.mainOption5 does any
	 * work. It reads and writes the activity's fields and must be started from the UI thread, as
	 * AsyncTask requires.
	 */
	public class InitTask extends AsyncTask<Boolean, Void, Boolean>
	{

		int id;

		/**
		 * Empty means there is nothing to report; onPostExecute shows a toast only for non-empty
		 * text.
		 */
		String textForToast = "";

		public InitTask(int id)
		{
			this.id = id;
		}

		@Override
		protected Boolean doInBackground(Boolean... params)
		{

			switch (id)
			{
			case R.id.mainOption5:
				// saveImage runs on the worker thread here; it reads finishImageView's drawable
				// only when TelmeLix.finishBitmap is null.
				imageForShare = saveImage(false);
				// Only a written file is reported as saved.
				if (imageForShare != null)
					textForToast = getString(R.string.ImageSavedToGalleryMessage);
				break;
			}

			// The result is not read in onPostExecute, which toasts only what was saved.
			return true;
		}

		@Override
		protected void onPreExecute()
		{
			taskExecute = true;

			progressBar.setVisibility(View.VISIBLE);
			Animation rotation = AnimationUtils.loadAnimation(FinishActivity.this, R.anim.rotate_picture);
			// The rotation repeats 20 more times at most; a longer save leaves the indicator
			// visible but still until onPostExecute hides it.
			rotation.setRepeatCount(20);
			progressBar.startAnimation(rotation);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			progressBar.setVisibility(View.GONE);
			progressBar.clearAnimation();

			if (!textForToast.equals(""))
				Toast.makeText(getApplicationContext(), textForToast, Toast.LENGTH_SHORT).show();
			// An interstitial follows a save only when CMSMain reports the cms_finish ad ready,
			// the same check used after shares.
			if (id == R.id.mainOption5)
				if (CMSMain.isADreadyForActionID(FinishActivity.this, getString(R.string.cms_finish)))
					CMSMain.showInterstitialForActionID(FinishActivity.this, getString(R.string.cms_finish));

			// Cleared last so clicks stay blocked until the toast and the interstitial have been
			// handled.
			taskExecute = false;
		}

		@Override
		protected void onCancelled()
		{
			taskExecute = false;
			// A cancelled task skips onPostExecute, so the flag is cleared here instead.
			backFromShare = true;
		}

	}

	/**
	 * Writes the image to storage through AndroidFileIO and returns that file. Returns null when
	 * there is no bitmap at all, or when writing fails.
	 */
	public File saveImage(boolean forShare)
	{

		Bitmap bitmap;
		// The shared finishBitmap, or else the shown one, is copied because the working bitmap is
		// recycled below, and recycling the shared one would break the preview and later shares.
		if (TelmeLix.finishBitmap != null)
			bitmap = TelmeLix.finishBitmap.copy(TelmeLix.finishBitmap.getConfig(), true);
		else
			try
			{
				// The fallback reads the shown drawable; a null drawable or one that is not a
				// BitmapDrawable throws, and the catch returns null.
				bitmap = ((BitmapDrawable) finishImageView.getDrawable()).getBitmap();
				if (bitmap == null)
					return null;
				// Copied so the recycle below leaves the view's own bitmap intact.
				bitmap = bitmap.copy(bitmap.getConfig(), true);
			}
			catch (Exception ex)
			{
				return null;
			}

		FileIO files = new AndroidFileIO(FinishActivity.this);
		String myName = "";
		OutputStream os = null;
		try
		{
			// A share gets a fixed name, so each share file replaces the previous one; a gallery
			// save gets the current time in milliseconds plus .png, so each save makes a new file.
			if (forShare)
				myName = ".share.jpg";
			else
				myName = System.currentTimeMillis() + ".png";

			// The local name shadows the field, so it is copied out here for later reads.
			this.myName = myName;

			os = files.writeFile(myName);
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.flush();
			os.close();
			new SingleMediaScanner(FinishActivity.this, files.returnFile(myName));
			// bitmapForShare keeps its own copy because the working bitmap is recycled on the next
			// line.
			bitmapForShare = bitmap.copy(bitmap.getConfig(), true);

			bitmap.recycle();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// A failed write returns null, so InitTask shows no toast.
			return null;
		}
		finally
		{
			try
			{
				if (os != null)
					os.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// Returns the File that AndroidFileIO resolves for the name built above.
		return files.returnFile(myName);
	}

	@Override
	protected void onDestroy()
	{
		if (imageForShare != null)
			imageForShare = null;
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		// Set on every pause, including when a share target or the settings screen opens on top of
		// this one.
		TelmeLix.backFromFinish = true;
		super.onPause();
	}

	@Override
	public void onShareTaskFinished(boolean success, String message)
	{
		// Shows the interstitial after any finished share, successful or not, provided the
		// cms_finish ad is ready.
		if (CMSMain.isADreadyForActionID(this, getString(R.string.cms_finish)))
			CMSMain.showInterstitialForActionID(this, getString(R.string.cms_finish));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from either share request shows the interstitial when it is ready and turns
		// off the FaceSwap tutorial flag.
		if (requestCode == ShareManager.REQUEST_SHARE_APP || requestCode == ShareManager.REQUEST_SHARE_CHOOSER)
		{
			if (CMSMain.isADreadyForActionID(this, getString(R.string.cms_finish)))
				CMSMain.showInterstitialForActionID(this, getString(R.string.cms_finish));
			backFromShare = true;
			FaceSwap.getInstance().showTutorial = false;
		}
		// Return from the app settings screen: the save resumes only if permission was granted
		// there, otherwise nothing happens.
		if (requestCode == REQUEST_EXTERNAL_STORAGE_CODE)
		{
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
			{
				saveAs();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	public boolean backFromShare = true;

	/**
	 * The screen stays without write-storage permission: only saving asks for it.
	 */
	@Override
	public void onResume()
	{
		// Detaches any LoadingManager listener before super.onResume runs.
		LoadingManager.getInstance().setLoadingManagerListener(null);
		super.onResume();
		// backFromShare is reset on every resume. taskExecute stays as the save task left it,
		// so a save still running keeps blocking the share buttons.
		backFromShare = true;

		// ShareManager gets its resume hook after this activity's own state is reset.
		ShareManager.getInstance().onResume();
	}

	@Override
	public void takeoverADdisplayedForActionID(String actionID)
	{
		super.takeoverADdisplayedForActionID(actionID);
	}

	@Override
	public void nativeAvaiableForActionID(String actionID)
	{
		// checkForNative with the nativeFinish key decides whether this screen shows native ads.
		// When it does, the ad and the image area get weights 0.8 and 1.2; if they are the only
		// weighted siblings, the ad receives 0.8 / 2.0 = 40% of the spare space.
		if (UIApplication.checkForNative("nativeFinish", getApplicationContext()))
		{
			showNativeAd(CMSMain.getNativeAdForActionID(this, actionID));

			LinearLayout.LayoutParams nativeAdParams = (LinearLayout.LayoutParams) nativeAd.getLayoutParams();
			nativeAdParams.weight = 0.8f;
			// The existing params are changed in place, and invalidate requests a redraw.
			nativeAd.invalidate();

			LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams) Container.getLayoutParams();
			containerParams.weight = 1.2f;
			Container.invalidate();
		}
	}

	private View nativeAd;

	private LinearLayout llNativeItemRoot;

	private ImageView imgNativeAd;

	private RelativeLayout rlMustViewHolder;

	private CMSAutoResizeTextView txtNativeAdTitle;

	private CMSAutoResizeTextView txtNativeAdButtonTitle;

	private ProgressBar pgLoading;

	@Override
	protected void onStop()
	{
		super.onStop();
		// bitmapForShare is freed only when the activity is finishing, so a stop caused by a share
		// or settings screen keeps it.
		if (isFinishing())
		{
			if (bitmapForShare != null)
			{
				bitmapForShare.recycle();
				bitmapForShare = null;
			}
		}

		// A stop that is not a finish removes the native ad when CMSMain asks for it.
		if ((!isFinishing()) && CMSMain.shouldRemoveNativeAd())
			removeNativeAd();
	}

	@Override
	public void cmsStarted()
	{
		super.cmsStarted();
		// Loading after a CMS restart is shown only when the showLoadingAfterCMSRestart constant
		// equals YES, ignoring case.
		LoadingManager.getInstance().cmsStarted(this, getString(R.string.cms_app_start), Constants.getInstance(this).getValue("showLoadingAfterCMSRestart").equalsIgnoreCase("YES"));
	}

	@Override
	public void startInterstitialUnavaiableForActionID(String actionID)
	{
		super.startInterstitialUnavaiableForActionID(actionID);
		// Both outcomes of the start interstitial set LOADING_HIDE, notify LoadingManager and
		// start KPNMain, so startup continues whether or not an ad exists.
		TelmeLix.LOADING_HIDE = true;
		LoadingManager.getInstance().startInterstitialUnavaiableForActionID();
		KPNMain.INSTANCE.start(this);
	}

	@Override
	public void startInterstitialAvaiableForActionID(String actionID)
	{
		super.startInterstitialAvaiableForActionID(actionID);
		TelmeLix.LOADING_HIDE = true;
		LoadingManager.getInstance().startInterstitialAvaiableForActionID();
		KPNMain.INSTANCE.start(this);
	}

	/// Show Native Ad
	private void showNativeAd(CMSAd nativeAD)
	{
		// A null ad hides the slot through removeNativeAd instead.
		if (nativeAD != null)
		{
			nativeShowed = true;
			nativeAd.setVisibility(View.VISIBLE);
			// Constants hold colours without the hash, so "FF0000" becomes "#FF0000"; parseColor
			// throws IllegalArgumentException for a value that is not a valid colour.
			int bgdColor = Color.parseColor("#" + Constants.getInstance(this).getValue("nativeFinishBgdColor"));
			nativeAd.setBackgroundColor(bgdColor);

			txtNativeAdTitle.setText(NativeAdTitleFormat.formatTitleText(nativeAD.getName()));
			txtNativeAdTitle.setTextColor(Color.parseColor("#" + Constants.getInstance(FinishActivity.this).getValue("nativeFinishTitleColor")));

			GradientDrawable shape = new GradientDrawable();
			shape.setShape(GradientDrawable.RECTANGLE);

			if (Constants.getInstance(this).getValue("nativeFinishCtaRadius").equalsIgnoreCase("YES"))
			{
				// The array holds an x and a y radius for each of the four corners, which is why
				// it has eight equal values.
				float radiusPixels = ImageHelper.convertDpToPixel(5, this);
				shape.setCornerRadii(new float[] { radiusPixels, radiusPixels, radiusPixels, radiusPixels, radiusPixels, radiusPixels, radiusPixels, radiusPixels });
			}

			shape.setColor(Color.parseColor("#" + Constants.getInstance(this).getValue("nativeFinishCtaBgdColor")));
			if (Constants.getInstance(this).getValue("nativeFinishCtaStroke").equalsIgnoreCase("YES"))
			{
				int strokeWidth = (int) ImageHelper.convertDpToPixel(3, this);
				shape.setStroke(strokeWidth, Color.parseColor("#" + Constants.getInstance(FinishActivity.this).getValue("nativeFinishCtaStrokeColor")));
			}

			txtNativeAdButtonTitle.setText(nativeAD.getCallToAction());
			txtNativeAdButtonTitle.setTextColor(Color.parseColor("#" + Constants.getInstance(FinishActivity.this).getValue("nativeFinishCtaTextColor")));

			// setBackgroundDrawable is the older name for setBackground and works on every API
			// level.
			txtNativeAdButtonTitle.setBackgroundDrawable(shape);

			/// Show Native content
			llNativeItemRoot.setVisibility(View.INVISIBLE);
			// The content stays hidden behind the spinner until the image loads; on failure or
			// cancellation the listener leaves it that way.
			pgLoading.setVisibility(View.VISIBLE);

			String nativeImgURL = nativeAD.splashHorizontalLink();

			ImageLoader.getInstance().displayImage(nativeImgURL, imgNativeAd, new ImageLoadingListener()
			{

				@Override
				public void onLoadingStarted(String imageUri, View view)
				{
					pgLoading.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason)
				{
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{
					if (pgLoading != null && llNativeItemRoot != null)
					{
						pgLoading.setVisibility(View.INVISIBLE);
						llNativeItemRoot.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view)
				{
				}
			});

			/// Enable interaction
			List<View> mViews = new ArrayList<View>();
			// Title, call-to-action and image are registered as the clickable views of the ad,
			// with nativeAd as their container.
			mViews.add(txtNativeAdTitle);
			mViews.add(txtNativeAdButtonTitle);
			mViews.add(imgNativeAd);
			nativeAD.registerViewForInteraction(this, nativeAd, mViews);

			/// Must View
			View mustView = nativeAD.mustIncludeView(this);
			// The old must-include view is removed first so repeated native callbacks do not stack
			// them.
			if (rlMustViewHolder != null && rlMustViewHolder.getChildCount() > 0)
				rlMustViewHolder.removeAllViews();
			if (mustView != null && rlMustViewHolder != null)
				rlMustViewHolder.addView(mustView);

			// Reports the ad id to CMSMain as used once its views are bound.
			CMSMain.nativeAdUsed(this, nativeAD.getAdID());
		}
		else
			removeNativeAd();
	}

	private void removeNativeAd()
	{
		nativeShowed = false;
		// Only the container is hidden; its children keep their content until the next
		// showNativeAd overwrites it.
		nativeAd.setVisibility(View.GONE);
	}
}
