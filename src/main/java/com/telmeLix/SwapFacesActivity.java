/*
 * Shows the background image and face bitmaps held by the FaceSwap singleton inside a
 * SwapFaceArea, sized on first window focus, when view sizes are known. The user can shuffle faces
 * between positions, flip the selected face, and then save, which renders the area to a bitmap in
 * FaceSwap.finalImage and opens FaceSwapEditorActivity. FaceSwap's allFaces and faceProperties are
 * parallel lists, matched by index. When the activity is finishing, onStop releases the images and
 * the shared faces once. Its ad callbacks work the same way as on the start screen.
 */
package com.telmeLix;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.kovacnicaCmsLibrary.CMSActivity;
import com.kovacnicaCmsLibrary.CMSMain;
import com.kpn.KPNMain;
import com.telmeLix.customComponents.DoubleTapRelativeLayout;
import com.telmeLix.customComponents.SwapFaceArea;
import com.telmeLix.customComponents.WorkAreaView;
import com.telmeLix.helpers.LoadingManager;
import com.telmeLix.helpers.appHelpers.TelmeLix;
import com.telmeLix.helpers.faceSwap.FaceSwap;
import com.telmeLix.models.Constants;

import java.util.Collections;

public class SwapFacesActivity extends CMSActivity {

	RelativeLayout rootSwapFaces;
	DoubleTapRelativeLayout container;
	ImageView back, shuffle, flipY, flipX, next;

	SwapFaceArea swapFaceArea;
	
	/**
	 * Layout and face placement happen on the first focus only; later focus changes must not add
	 * the faces again.
	 */
	boolean firstIn = true;

	/**
	 * Reset in onResume, so that after returning from the editor the next button works again.
	 */
	boolean alreadyClicked = false;			//on next check if user already click

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_swap_faces);

		rootSwapFaces = (RelativeLayout) findViewById(R.id.rootSwapFaces);
		container = (DoubleTapRelativeLayout) findViewById(R.id.container);
		swapFaceArea  = (SwapFaceArea) findViewById(R.id.swapFaceArea);
		swapFaceArea.setListener(container);

		init();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		//calculate work area size only on first focus
		if(firstIn) {					

			// Without a background image, the views are only redrawn.
			if(FaceSwap.getInstance().backgroundImage != null) {
				
				//take rectangle to fit main bitmap onto space, and zoom to it
				float scaleRate = Math.min((float) swapFaceArea.getWidth() / FaceSwap.getInstance().backgroundImage.getWidth(), ((float) swapFaceArea.getHeight()) / FaceSwap.getInstance().backgroundImage.getHeight());

				// Example: a 1080x1500 area and a 2000x1000 image give min(0.54, 1.5) = 0.54, so
				// the container becomes 1080x540 and is centered.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (FaceSwap.getInstance().backgroundImage.getWidth() * scaleRate), (int) (FaceSwap.getInstance().backgroundImage.getHeight() * scaleRate));
				params.addRule(RelativeLayout.CENTER_IN_PARENT);

				container.setLayoutParams(params);
				
				BitmapDrawable backgroundDrawable = new BitmapDrawable(getResources(), FaceSwap.getInstance().backgroundImage);
				swapFaceArea.setBackgroundDrawable(backgroundDrawable);
				
				// Face i is added with property i, so both lists must have the same size and
				// order.
				for (int i = 0; i < FaceSwap.getInstance().allFaces.size(); i++) {
					swapFaceArea.addImage(FaceSwap.getInstance().allFaces.get(i),  FaceSwap.getInstance().faceProperties.get(i));
				}

			}

			container.invalidate();

			swapFaceArea.invalidate();

		}

		// Cleared even when no background was present.
		firstIn = false;
	}	
	
	public void init() {
		
		//back button head
		back = (ImageView) findViewById(R.id.back);
		// Drawables are resolved by name at runtime; getIdentifier returns 0 when the name does
		// not exist.
		back.setImageResource(getResources().getIdentifier("back_btn", "drawable", getPackageName()));
		back.setOnClickListener(onClick);

		//shuffle faces, swap faces
		shuffle = (ImageView) findViewById(R.id.shuffle);
		int resForShuffle = getResources().getIdentifier("face_shuffle", "drawable", getPackageName());
		
		if(resForShuffle == 0) { 			//fall back when this drawable doesn't exist
			resForShuffle = getResources().getIdentifier("face_swap", "drawable", getPackageName());
		}
		shuffle.setImageResource(resForShuffle);
		shuffle.setOnClickListener(onClick);
		if(FaceSwap.getInstance().allFaces.size() <= 2)		//no shuffle for two or fewer faces
			shuffle.setVisibility(View.GONE);

		//flipX, flipY buttons
		flipX = (ImageView) findViewById(R.id.flipX);
		flipX.setImageResource(getResources().getIdentifier("icon_flip_y", "drawable", getPackageName()));
		flipX.setOnClickListener(onClick);

		flipY = (ImageView) findViewById(R.id.flipY);
		flipY.setImageResource(getResources().getIdentifier("icon_flip_x", "drawable", getPackageName()));
		flipY.setOnClickListener(onClick);

		//next button
		next = (ImageView) findViewById(R.id.next);
		next.setImageResource(getResources().getIdentifier("save_and_continue", "drawable", getPackageName()));
		next.setOnClickListener(onClick);

		//footer for swap faces
		footer = (LinearLayout) findViewById(R.id.footer);
		footer.setBackgroundResource( getResources().getIdentifier("main_footer", "drawable", getPackageName()));

		//tutorial for swap faces
		if(FaceSwap.getInstance().showTutorial) {
			// The tutorial image hides itself on tap.
			ImageView tutorial = (ImageView) findViewById(R.id.tutorial );
			tutorial.setImageResource( getResources().getIdentifier("tutorial_faces1", "drawable", getPackageName()));
			findViewById(R.id.tutorial).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setVisibility(View.GONE);
				}
			});
			FaceSwap.getInstance().showZoomTutorial = true;

		}
	}

	//on click listener
	View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.back:
				// Set the same way in onBackPressed, so both ways out of the screen set this flag.
				TelmeLix.backFromSwapFaces = true;
				finish();
				break;

			case R.id.next: {
				// While zoomed, a press goes to doubleTapped and nothing is saved; only a press
				// made while not zoomed saves and moves on.
				if (swapFaceArea.isZoomed) {
					swapFaceArea.doubleTapped();

				} else {
					// Stops repeated presses from starting the editor twice before this screen
					// pauses.
					if (!alreadyClicked) {
						alreadyClicked = true;

						Constants.getInstance(getApplicationContext())
								.setFreeEdit(true);
						
						//save final image
						FaceSwap.getInstance().finalImage = getViewBitmap(swapFaceArea);				
						
						// finalImage holds what is drawn on screen at this moment, and it can be
						// null if the drawing cache could not be built.
						Intent intent = new Intent(SwapFacesActivity.this, FaceSwapEditorActivity.class);
						startActivity(intent);
						
						TelmeLix.getInstance().mSwapFacesActivity = SwapFacesActivity.this;
					}
				}

			} break ;
				
			case R.id.shuffle :
				// The faces are removed, their properties shuffled, and each face added again with
				// its new property.
				swapFaceArea.removeAllImages();
			
				shuffleElements();
				
				swapFaceArea.setEditorActivity(SwapFacesActivity.this);				

				// Set only around the re-add loop, so it is true only while shuffled faces are
				// being added.
				shuffleFaces = true;
				for (int i = 0; i < FaceSwap.getInstance().allFaces.size(); i++) 
					swapFaceArea.addImage(FaceSwap.getInstance().allFaces.get(i), FaceSwap.getInstance().faceProperties.get(i));
				
				shuffleFaces = false;
				
				break;
				
			case R.id.flipX :
				swap(TelmeLix.FLIPX);
				break ;
				
			case R.id.flipY :
				swap(TelmeLix.FLIPY);
				break ;

			default:
				break;
			}

		}
	};
	
	public boolean shuffleFaces = false;
	
	private void shuffleElements() {
		// Shuffles again, recursively, until no property sits at its own realPosition index. For
		// three faces 2 of the 6 orders qualify, so about three tries are expected. The shuffle
		// button is hidden for two or fewer faces.
		Collections.shuffle(FaceSwap.getInstance().faceProperties);
		
		for (int i = 0; i < FaceSwap.getInstance().faceProperties.size(); i++) {
			if(FaceSwap.getInstance().faceProperties.get(i).realPosition == i) {
				shuffleElements();
				break;
			}
		} 
	}
		
	private void swap(int mode) {
		
		try {
			
			// With no face selected, the flip does nothing.
			if (swapFaceArea.isImageSelected()) {
				SwapFaceArea.Img im = swapFaceArea.getSelectedImage();
				String path = im.path;
				Matrix matrix = new Matrix();
				if (mode == TelmeLix.FLIPX) {
					// A negative x scale mirrors the bitmap left to right; the flag is toggled so
					// the image keeps track of its orientation.
					matrix.preScale(-1.0f, 1.0f);
					
					if(im.flipX)
						im.flipX = false;
					else
						im.flipX = true;
				} else {
					matrix.preScale(1.0f, -1.0f);
					
					if(im.flipY)
						im.flipY = false;
					else
						im.flipY = true;
				}

				WorkAreaView.lookAtLastValues = true;
				
				// Holds an unflipped copy, made only before the first flip of this image.
				if(im.nativeBitmap == null)
					im.nativeBitmap = im.b.copy(im.b.getConfig(), true);

				// A full-size bitmap is drawn through the mirror matrix.
				im.b = Bitmap.createBitmap(im.b.copy(im.b
						.getConfig(), true), 0, 0, im.b.getWidth(), im.b.getHeight(), matrix,
						true);
				
				// The flipped face is added as a new entry with the old entry's properties, the
				// old one is removed, and the new one is selected so that later flips apply to it.
				swapFaceArea.addImage(im.b.copy(im.b.getConfig(), true), im, im.characteristic);
				
				swapFaceArea.removeImage(im);
				
				swapFaceArea.invalidate();
				
				swapFaceArea.selectLastImage();
			}

		} catch (Exception e) {
			// On any error the stack trace is printed and the area is left as it is.
			e.printStackTrace();
		}

	}

	private Bitmap getViewBitmap(View v) {

		// Drawing caching is turned on for a moment with a transparent background, and the earlier
		// settings are restored after the copy.
		v.clearFocus();
		v.setPressed(false);

		boolean willNotCache = v.willNotCacheDrawing();
		v.setWillNotCacheDrawing(false);

		int color = v.getDrawingCacheBackgroundColor();
		v.setDrawingCacheBackgroundColor(0);

		// A cache built with another background color is discarded, so the rebuild uses color 0.
		if (color != 0) {
			v.destroyDrawingCache();
		}
		v.buildDrawingCache();
		Bitmap cacheBitmap = v.getDrawingCache();
		if (cacheBitmap == null) {
			return null;
		}

		// The copy is taken before the cache is destroyed, so the returned bitmap outlives the
		// cache.
		Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);

		v.destroyDrawingCache();
		v.setWillNotCacheDrawing(willNotCache);
		v.setDrawingCacheBackgroundColor(color);

		return bitmap;
	}
	
	@Override
	public void bannerAvaiableForActionID(String actionID) {
		// Unlike the start screen, the banner is placed here in every build.
		ViewGroup banner = CMSMain.bannerViewForActionID(this, 
				getString(R.string.cms_banner));

		if  (banner != null) {

			adView = (RelativeLayout) findViewById(R.id.adView);
			adView.removeAllViews();

			adView.addView(banner);
			adView.setVisibility(View.VISIBLE);
			adView.requestFocus();
		}
		super.bannerAvaiableForActionID(actionID);
	}
	
	@Override
	public void bannerUnavaibleForActionID(String actionID) {
		if(adView != null)
			adView.setVisibility(View.GONE);

	}
		
	RelativeLayout adView;
	LinearLayout footer;

	/**
	 * Makes stopSelf run its release only once.
	 */
	protected boolean memoryClean = false;						//images already unloaded

	@Override
	public void onBackPressed() {
		TelmeLix.backFromSwapFaces = true;

		super.onBackPressed();
	}

	@Override
	public void onResume() {
		alreadyClicked = false;

		super.onResume();
	}

	@Override
	protected void onStop() {
		// Images are released only when the activity is finishing; a stop caused by opening the
		// editor keeps them.
		if(isFinishing()) {
			stopSelf();
		}

		super.onStop();
	}

	public void stopSelf() {
		if(!memoryClean) {
			//remove all references
			if(swapFaceArea != null)
				swapFaceArea.unloadImages();

			// Clears the shared face data, so the faces cannot be shown again after this screen
			// ends.
			FaceSwap.getInstance().clearAllFaces();

			memoryClean = true;
		}
	}


	@Override
	public void cmsStarted() {
		super.cmsStarted();

		// Same start handling as the start screen: the loading screen shows only when the config
		// value equals "YES" in any case.
		LoadingManager.getInstance().cmsStarted(this, 
			getString(R.string.cms_app_start), 
			Constants.getInstance(this).getValue("showLoadingAfterCMSRestart").equalsIgnoreCase("YES"));


	}

	@Override
	public void startInterstitialUnavaiableForActionID(String actionID) {
		super.startInterstitialUnavaiableForActionID(actionID);

		TelmeLix.LOADING_HIDE = true;
		LoadingManager.getInstance().startInterstitialUnavaiableForActionID();

		KPNMain.INSTANCE.start(this);
	}

	@Override
	public void startInterstitialAvaiableForActionID(String actionID) {
		super.startInterstitialAvaiableForActionID(actionID);

		// Unlike the start screen, nothing tracks here that the start interstitial was shown.
		TelmeLix.LOADING_HIDE = true;
		LoadingManager.getInstance().startInterstitialAvaiableForActionID();

		KPNMain.INSTANCE.start(this);
	}
}
