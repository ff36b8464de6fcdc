/*
 * Shows a full-screen dialog with a grid of background choices, either solid colours in six
 * columns or textures in four, for the collage editor when an EditorActivity is given and for the
 * eraser otherwise. The first window focus sizes the grid and starts InitTask. InitTask builds the
 * item list (and texture bitmaps) off the UI thread, inserts full-width native ad rows, and hands
 * everything to the adapter on the UI thread. The two bottom tabs switch modes by rerunning the
 * task. A click writes the choice into static editor or eraser state and dismisses. Dismissing
 * recycles the adapter's bitmaps and then calls the DialogInterface.
 */
package com.telmeLix.customComponents;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.kovacnicaCmsLibrary.models.ads.CMSAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telmeLix.CollageEditorActivity;
import com.telmeLix.EditorActivity;
import com.telmeLix.R;
import com.telmeLix.UIApplication;
import com.telmeLix.adapters.CollageDialogAdapter;
import com.telmeLix.adapters.NativeAdapter;
import com.telmeLix.gpuimage.GPUImage;
import com.telmeLix.helpers.PreferencesManager;
import com.telmeLix.helpers.appHelpers.TelmeLix;
import com.telmeLix.helpers.appHelpers.Resources;
import com.telmeLix.helpers.eraser.EraserController;

import java.util.ArrayList;

public class CollageBackgroundDialog extends Dialog {

	private ImageLoader imageLoader;

	private RecyclerView gridDialog;
	private CollageDialogAdapter adapter;
	/**
	 * Passed unchanged to the adapter and to Resources to choose which item set is loaded.
	 */
	private int type;

    private RelativeLayout head;

	private ImageView backButton;
	private ImageView cancelButton;
	private ImageView paletteButton;
	public ImageView progressBar;
	private ImageView patternButton;

	private LinearLayout bottomContainer;
	private LinearLayout paletteLayout;
	private LinearLayout patternLayout;

	private boolean isFirstLoad;
	private boolean enableBottomButtons;
	/**
	 * True for the colour palette, false for textures. The constructor seeds it from the selection
	 * saved by the previous pick, and it decides column count, data source and what a click
	 * writes.
	 */
	private boolean isPalleteSelected;

	private Activity mContext;
	private EditorActivity editorActivity;

	/**
	 * Texture thumbnails built in doInBackground and handed to the adapter in onPostExecute. Left
	 * unchanged in palette mode.
	 */
	ArrayList<Bitmap> bitmaps;
	/**
	 * Parallel to names: index i of each list refers to the same drawable. Both are refilled by
	 * listRaw.
	 */
	public ArrayList<Integer> resources;
	public ArrayList<String> names;

	private DialogInterface mDialogInterface;

	public CollageBackgroundDialog(Activity context, EditorActivity editor, int type, DialogInterface dialogInterface) {
		super(context, R.style.AppCombatDialog);

		TelmeLix.isDialogUp = true;
		mContext = context;
		editorActivity = editor;
		this.type = type;
		isFirstLoad = true;
		enableBottomButtons = true;
		// Reads back what onCollageClick stored: collage mode checks the texture flag, while
		// eraser mode treats CURRENT_BGD_SELECTED == 1 as textures and anything else as colours.
		if (editorActivity != null)
			isPalleteSelected = !TelmeLix.IS_COLLAGE_TEXTURE_SELECT;
		else
			isPalleteSelected = EraserController.CURRENT_BGD_SELECTED != 1;
		mDialogInterface = dialogInterface;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.custom_dialog);

        progressBar = (ImageView) findViewById(R.id.progressBar);
		init();

		darkSoftKey();
	}

	private void darkSoftKey(){
		if (getWindow() != null){
			View decorView = getWindow().getDecorView();
			// Low-profile mode dims the system bars while the dialog is up.
			int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
			decorView.setSystemUiVisibility(uiOptions);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Heights are read here rather than in onCreate, where the views have not been laid out
		// yet and report zero. With a 500 px head the top margin is (int)(500 × 0.092) = 46. The
		// bottom inset equals the tab bar height so the last row is not hidden.
		if (isFirstLoad) {
			if(head != null) {

                int bottomMargin = paletteLayout.getHeight();
                int topMargin = (int) (head.getHeight()* 0.092f);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gridDialog.getLayoutParams();
                layoutParams.setMargins(0, topMargin, 0, bottomMargin);
            }
			else {
                gridDialog.setPadding(0, 0, 0, paletteLayout.getHeight());
			}
			// The first load starts only after the margins are set, and isFirstLoad keeps later
			// focus changes from starting it again.
			new InitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			isFirstLoad = false;
		}
		super.onWindowFocusChanged(hasFocus);
	}

	public void refreshNativeElements(ArrayList<CMSAd> mynativeAds) {
	}

	private void setSpanSizeLookup() {
		if (mGridLayoutManager != null) {
			mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int i) {
					// Ad items span the whole row. Every other cell takes one span, and so does
					// any position past the end of the data.
					return i < adapter.getData().size() && adapter.getData().get(i) instanceof NativeAdapter.NativeAdItem ? mGridLayoutManager.getSpanCount() : 1;
				}
			});
		}
	}

	private boolean checkIfElementIsNative(int position, int grid) {
		// True at every (grid + 1)th position. With grid 4 that is positions 4, 9, 14…
		return (position + 1) % (grid + 1) == 0;
	}

	private void init() {
		gridDialog = (RecyclerView) findViewById(R.id.dialogGridView);

		// The column count here must match the one InitTask.onPreExecute picks for the same mode,
		// because doInBackground reads CustomDialog.numOfColumns to place the ads.
		if(isPalleteSelected) {
			mGridLayoutManager = new GridLayoutManager(getContext(), 6);
			setSpanSizeLookup();
			gridDialog.setLayoutManager(mGridLayoutManager);
			CustomDialog.numOfColumns = 6;
		}
		else {
			mGridLayoutManager = new GridLayoutManager(getContext(), 4);
			setSpanSizeLookup();
			gridDialog.setLayoutManager(mGridLayoutManager);
			CustomDialog.numOfColumns = 4;
		}
		// The adapter starts empty and gets its items only in InitTask.onPostExecute.
		adapter = new CollageDialogAdapter(mContext, type, true, new ArrayList<Object>(), mCollageDialogInterface);

		gridDialog.setAdapter(adapter);
		head = (RelativeLayout) findViewById(R.id.head);

		bottomContainer = (LinearLayout) findViewById(R.id.bottomContainer);
		paletteLayout = (LinearLayout) findViewById(R.id.palleteLayout);
		paletteLayout.setBackgroundResource(mContext.getResources().getIdentifier("pop_up_btn_left", "drawable",
				mContext.getPackageName()));
		patternLayout = (LinearLayout) findViewById(R.id.patternLayout);
		patternLayout.setBackgroundResource(mContext.getResources().getIdentifier("pop_up_btn_right", "drawable",
				mContext.getPackageName()));
		paletteButton = (ImageView) findViewById(R.id.palleteButton);
		paletteButton.setBackgroundResource(mContext.getResources().getIdentifier("text_color_tab", "drawable",
				mContext.getPackageName()));
		paletteLayout.setOnClickListener(buttonClickListener);
		patternButton = (ImageView) findViewById(R.id.patternButton);
		patternButton.setBackgroundResource(mContext.getResources().getIdentifier("pattern_tab", "drawable",
				mContext.getPackageName()));
		patternLayout.setOnClickListener(buttonClickListener);

		backButton = (ImageView) head.findViewById(R.id.backButton);
		backButton.setOnClickListener(buttonClickListener);

		cancelButton = (ImageView) head.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(buttonClickListener);
		if (enableBottomButtons) {
			// Counts the texture drawables. With none, the tab bar is hidden and only the starting
			// mode can be shown.
			listRaw("frame_texture_");
			if (resources.size() == 0)
				bottomContainer.setVisibility(View.GONE);
			else {
				// The active tab is drawn with a transparent background and the inactive tab keeps
				// its pop-up drawable. The click listener repeats this when the tabs swap.
				if (isPalleteSelected) {
					paletteLayout.setBackgroundColor(Color.TRANSPARENT);
					patternLayout.setBackgroundResource(mContext.getResources().getIdentifier("pop_up_btn_right",
							"drawable", mContext.getPackageName()));
				} else {
					patternLayout.setBackgroundColor(Color.TRANSPARENT);
					paletteLayout.setBackgroundResource(mContext.getResources().getIdentifier("pop_up_btn_left",
							"drawable", mContext.getPackageName()));
				}

				bottomContainer.setVisibility(View.VISIBLE);
				paletteButton.setVisibility(View.VISIBLE);
				patternButton.setVisibility(View.VISIBLE);
				backButton.setVisibility(View.VISIBLE);
				enableBottomButtons = false;
			}
			enableBottomButtons = false;
		}
	}

	public void listRaw(String prefix) {
		// Uses reflection over every generated drawable ID and keeps those whose name starts with
		// the prefix, resolving each ID again by name.
		java.lang.reflect.Field[] fields = R.drawable.class.getFields();

		resources = new ArrayList<Integer>();
		names = new ArrayList<String>();

		for (java.lang.reflect.Field field : fields) {
			if (field.getName().startsWith(prefix)) {
				int resImg = mContext.getResources().getIdentifier(field.getName(), "drawable",
						mContext.getPackageName());
				names.add(field.getName());
				resources.add(resImg);
			}
		}
	}

	@Override
	public void dismiss() {
        TelmeLix.isDialogUp = false;
		TelmeLix.isDialogFrameUp = false;
		// Closing the picker in sticker mode with no stickers placed hands control back to the
		// editor.
		if (editorActivity != null && EditorActivity.currentMainType == TelmeLix.STICKERS) {
			if (TelmeLix.NUM_OF_STICKERS == 0)
				editorActivity.solveMissingStickersTextOrPhotos();
		}
		// The adapter is detached before its bitmaps are recycled, so the grid no longer binds
		// them. Each slot is nulled after recycling so a recycled bitmap cannot be read again.
		gridDialog.setAdapter(null);
		if (adapter.bitmapArray != null) {
			for (int i = 0; i < adapter.bitmapArray.size(); i++) {
				if (adapter.bitmapArray.get(i) != null) {
					adapter.bitmapArray.get(i).recycle();
					adapter.bitmapArray.set(i, null);
				}
			}
		}
		if (adapter != null)
			adapter.clear();
		super.dismiss();
		// Runs after the window is gone. Its boolean result is ignored.
		mDialogInterface.onDismiss();
	}

	private View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.backButton:
				dismiss();
				break;
			case R.id.cancelButton:
				dismiss();
				break;
                case R.id.palleteLayout:
                    // inNewThread blocks a second load while one is running. The grid stays hidden
                    // until onPostExecute shows it again.
                    if(!inNewThread) {
                        gridDialog.setVisibility(View.GONE);
                        paletteLayout.setBackgroundColor(Color.TRANSPARENT);

                        patternLayout.setBackgroundResource(mContext.getResources().getIdentifier("pop_up_btn_right",
                                "drawable", mContext.getPackageName()));

                        isPalleteSelected = true;
                        new InitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
				break;
			case R.id.patternLayout:
                if(!inNewThread) {
                    gridDialog.setVisibility(View.GONE);
                    patternLayout.setBackgroundColor(Color.TRANSPARENT);

                    paletteLayout.setBackgroundResource(mContext.getResources().getIdentifier("pop_up_btn_left",
                            "drawable", mContext.getPackageName()));

                    isPalleteSelected = false;
                    new InitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
				break;
			default:
				break;
			}
		}
	};
    /**
     * Set true in onPreExecute and false in onPostExecute, both on the UI thread.
     */
    public boolean inNewThread;

	public class InitTask extends AsyncTask<Boolean, Integer, Boolean> {

		GPUImage gpuImage;
		Bitmap scaledBitmap;
		ArrayList<Object> data = new ArrayList<Object>();

		@SuppressWarnings("unchecked")
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPreExecute() {
            // Runs on the UI thread before doInBackground. It fixes the column count that the ad
            // placement below relies on.
            inNewThread = true;
			progressBar.setVisibility(View.VISIBLE);
				Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_picture);
				// The spinner is repeated 200 times and is stopped in onPostExecute.
				rotation.setRepeatCount(200);
				progressBar.startAnimation(rotation);
			if(!isPalleteSelected){
				mGridLayoutManager = new GridLayoutManager(getContext(), 4);
				setSpanSizeLookup();
				gridDialog.setLayoutManager(mGridLayoutManager);
				CustomDialog.numOfColumns = 4;
			}
			else {
				mGridLayoutManager = new GridLayoutManager(getContext(), 6);
				setSpanSizeLookup();
				gridDialog.setLayoutManager(mGridLayoutManager);
				CustomDialog.numOfColumns = 6;
			}
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			Resources resources = new Resources();
			if (data != null) {
				data.clear();
				// data is the task's own list. It is filled here and only reaches the adapter in
				// onPostExecute.
				data.addAll(resources.getSourcePhotos(type, getContext(), isPalleteSelected));
			}
			if (!isPalleteSelected) {
				ArrayList<CustomGridInfo> mCustomGridInfos = new ArrayList<CustomGridInfo>();
				for (int i = 0; i < data.size(); i++) {
					if (data.get(i) instanceof CustomGridInfo)
						mCustomGridInfos.add((CustomGridInfo) data.get(i));
				}
				// Only CustomGridInfo entries are turned into bitmaps, so any other item types in
				// data get none.
				bitmaps = resources.populateBitmapArrayByTypeForAdapter(mCustomGridInfos, type, gpuImage);
			}

			try {
				if (UIApplication.checkForNative("nativePopUp", getContext())) {
					// First native ad after two rows, then one after every block of numberOfRows rows
					int startPosition = CustomDialog.numOfColumns * 2;
					// Positions come from the list size before any insertion. Ascending inserts
					// shift later items by one, which is why the page is rows × columns + 1. With
					// 6 columns and 100 items, ads go at 12 and 61, leaving 48 items (8 rows)
					// between them. With 4 columns the second ad lands at 8 + 25 = 33.
					int numberOfRows = CustomDialog.numOfColumns == 6 ? 8 : 6;
					ArrayList<Integer> positions = new ArrayList<Integer>();
					if (startPosition < data.size()) {
						positions.add(startPosition);
					}
					for (int i = startPosition + 1, marker = 1; i < data.size(); i++, marker++) {
						int pageSize = (CustomDialog.numOfColumns * numberOfRows) + 1;
						if (marker % pageSize == 0) {
							positions.add(i);
						}
					}

					for (int i = 0; i < positions.size(); i++)
						data.add(positions.get(i), new NativeAdapter.NativeAdItem());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean response) {
			progressBar.setVisibility(View.GONE);
			progressBar.clearAnimation();

			if (scaledBitmap != null) {
				scaledBitmap.recycle();
			}
			scaledBitmap = null;
            gridDialog.setVisibility(View.VISIBLE);
            inNewThread = false;
			// The adapter takes the new data here, on the UI thread, so the grid never reads it
			// half changed or draws a bitmap recycled under it.
			adapter.myType = type;
			adapter.isPalleteSelected = isPalleteSelected;
			adapter.clearBitmapArray();
			adapter.bitmapArray = bitmaps;
			adapter.setData(data);
			gridDialog.setAdapter(adapter);
			gridDialog.invalidate();
		}

		@Override
		protected void onCancelled() {
			// Only the spinner is hidden here. inNewThread and the grid visibility stay as
			// onPreExecute left them.
			progressBar.setVisibility(View.GONE);
		}

		/**
		 * Scales by independent x and y factors, so the aspect ratio can change: 200×100 to
		 * 100×100 uses 0.5 and 1.0. The source bitmap is recycled, so callers must not use it
		 * afterwards.
		 */
		public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
			int width = bm.getWidth();
			int height = bm.getHeight();

			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;

			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
			bm.recycle();
			return resizedBitmap;
		}

	}

    GridLayoutManager mGridLayoutManager;

	CollageDialogAdapter.CollageDialogInterface mCollageDialogInterface = new CollageDialogAdapter.CollageDialogInterface() {
		@Override
		public boolean onCollageClick(CustomGridInfo item, int id) {
			// Marks that a choice was made before the dialog closes.
			isSelected = true;
			if (isPalleteSelected) {
				if (editorActivity != null) {
					// In collage mode the colour is applied to the container, kept in
					// TelmeLix.CURRENT_BACKGROUND, and persisted as a decimal string under
					// "BackGroundkey". It is then rebuilt through makeFrame, which requires
					// editorActivity to be a CollageEditorActivity.
					EditorActivity.centerContainer.setBackgroundColor(item.color);
					editorActivity.isBackgroundChanged = true;
					TelmeLix.CURRENT_BACKGROUND = item.color;
					PreferencesManager.getInstance(CollageBackgroundDialog.this.getContext()).setStringValue("BackGroundkey",
							String.valueOf(TelmeLix.CURRENT_BACKGROUND));
					((CollageEditorActivity) editorActivity).makeFrame();
					TelmeLix.IS_COLLAGE_TEXTURE_SELECT = false;
				} else {
					// The 0/1 values written here are what the constructor reads to pick the
					// starting tab next time.
					EraserController.CURRENT_BGD_SELECTED = 0;
					EraserController.CURRENT_BACKGROUND = item.color;
				}
			} else {
				if (editorActivity != null) {
					((CollageEditorActivity) editorActivity).makeFrame(item.resource);
					TelmeLix.CURRENT_COLLAGE_TEXTURE = item.resource;
					TelmeLix.IS_COLLAGE_TEXTURE_SELECT = true;
				} else {
					EraserController.CURRENT_BGD_SELECTED = 1;
					EraserController.CURRENT_ERASER_TEXTURE = item.resource;
				}
			}

            CollageBackgroundDialog.this.dismiss();
			return true;
		}
	};
	public boolean isSelected = false;


	/**
	 * Notified at the end of dismiss(), after the window closes, whichever way the dialog was
	 * closed.
	 */
	public interface DialogInterface {
		boolean onDismiss();
	}
}
