/*
 * Drives the background eraser through Robolectric, from the home screen to the finish screen.
 * setUp saves one red W x H photo and taps the home cell whose logo was created from
 * bgd_eraser_btn. It then taps the first photo in the gallery and keeps the erase screen that
 * opens. The tests share four helpers: stroke() drags a finger on the erase view, dialog() opens
 * the background picker from the intent the erase screen started, and pick() taps a grid cell and
 * returns RESULT_OK to the erase screen. Pixels are checked at two photo points: IN lies inside
 * the stroke and OUT lies outside it.
 */
package com.telmeLix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.telmeLix.galleries.BgdEraserGallery;
import com.telmeLix.helpers.appHelpers.TelmeLix;
import com.telmeLix.helpers.eraser.EraserController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The background eraser from the home button to the finish screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class EraserTest {

    /**
     * The photo's size in pixels; IN, OUT and the scale in test c are all derived from it.
     */
    private static final int W = 400, H = 300;
    private BgdEraserGallery gallery;
    private EraseBackgroundActivity erase;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        TestSupport.grantStorage();
        // Saves the only photo the gallery will list, filled red so that any pixel the eraser has
        // not touched reads Color.RED.
        TestSupport.photo("photo.png", Color.RED, W, H, 1000);
        NewStartActivity home = Robolectric.buildActivity(NewStartActivity.class).setup().get();
        TestSupport.idle();
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.optionsGridView);
        // The home grid is searched by each logo's source drawable, not by position, so reordering
        // the feature buttons does not change which cell is clicked.
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView logo = (ImageView) grid.getChildAt(i).findViewById(R.id.itemLogo);
            if (shadowOf(logo.getDrawable()).getCreatedFromResId() == R.drawable.bgd_eraser_btn) logo.performClick();
        }
        gallery = TestSupport.next(home, BgdEraserGallery.class);
        ((RecyclerView) gallery.findViewById(R.id.gridGallery)).getChildAt(0).performClick();
        erase = TestSupport.next(gallery, EraseBackgroundActivity.class);
    }

    /** Drags a finger across the photo's left half, along its middle. */
    private void stroke() {
        // Coordinates are view pixels: the finger goes down at a quarter of the width and lifts at
        // half the width, all on the middle row, with event times 0, 10 and 20 ms.
        EraseBackgroundActivity.EraseView view = erase.eraseView;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.getWidth() / 4f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, view.getWidth() / 2f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, view.getWidth() / 2f, y, 0));
    }

    /**
     * IN is photo pixel (150, 150) and OUT is (300, 150). If the photo spans the view's width, the
     * stroke covers photo x from 100 to 200, so IN falls in the middle of it and OUT lies well to
     * the right.
     */
    private static final int[] IN = {W * 3 / 8, H / 2}, OUT = {W * 3 / 4, H / 2};

    private static int at(Bitmap b, int[] p) {
        return b.getPixel(p[0], p[1]);
    }

    /**
     * Kept as a field so that test b can drive the dialog's lifecycle after dialog() has returned.
     */
    private ActivityController<DialogActivity> ctl;

    /** Opens the background dialog from the button; tab, if not 0, is clicked before the grid shows. */
    private DialogActivity dialog(int tab) {
        erase.findViewById(R.id.background).performClick();
        // Clicking the background button only records an activity-for-result request, so the
        // dialog is built by hand from that request's intent.
        ShadowActivity.IntentForResult request = shadowOf(erase).getNextStartedActivityForResult();
        assertEquals(TelmeLix.BACKGROUND, request.intent.getIntExtra("type", 0));
        ctl = Robolectric.buildActivity(DialogActivity.class, request.intent).setup();
        // Gives the dialog window focus, as a shown window would have, before the looper is
        // drained and the tab is clicked.
        ctl.windowFocusChanged(true);
        TestSupport.idle();
        if (tab != 0) {
            ctl.get().findViewById(tab).performClick();
            TestSupport.idle();
        }
        return ctl.get();
    }

    /**
     * The dialog grid's column count tells the two tabs apart: the colour grid has 6 columns and
     * the pattern grid has 4.
     */
    private static int span(DialogActivity dialog) {
        return ((GridLayoutManager) ((RecyclerView) dialog.findViewById(R.id.dialogGridView)).getLayoutManager()).getSpanCount();
    }

    /** Taps the item at position and hands the dialog's result back to the erase screen. */
    private void pick(DialogActivity dialog, int position) {
        ((RecyclerView) dialog.findViewById(R.id.dialogGridView)).getChildAt(position).findViewById(R.id.imgQueue).performClick();
        // The dialog must finish itself with RESULT_OK on a single tap, with no separate confirm
        // step.
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        // The result is delivered with null data, so the assertions that follow read the choice
        // from EraserController's static fields.
        shadowOf(erase).receiveResult(new Intent(erase, DialogActivity.class), Activity.RESULT_OK, null);
    }

    @Test
    public void a_galleryHandsThePhotoOverAndADragErasesIt() {
        // The TelmeLix singleton must hold both screens, because other screens reach them through
        // it.
        assertSame(gallery, TelmeLix.getInstance().mBgdEraserGallery);
        assertSame(erase, TelmeLix.getInstance().mEraseBackgroundActivity);
        // Before any erasing, the composite shows the untouched red photo at IN.
        Bitmap before = erase.drawResult();
        assertEquals(Color.RED, at(before, IN));
        stroke();
        // The drag clears alpha in the erase view's own photo bitmap, and only along the stroke.
        assertEquals(0, Color.alpha(at(erase.eraseView.photo, IN)));
        assertEquals(Color.RED, at(erase.eraseView.photo, OUT));
        Bitmap after = erase.drawResult();
        // Where the photo has been made transparent, drawResult shows the current background
        // colour.
        assertEquals(EraserController.CURRENT_BACKGROUND, at(after, IN));
        assertEquals(Color.RED, at(after, OUT));
    }

    @Test
    public void b_backgroundDialogSetsColourOrPatternAndOpensOnTheLastTab() {
        // Palette entry 3, parsed from the same string array the dialog uses, is the colour that
        // pick(dialog, 3) is expected to set.
        int colour = Color.parseColor(erase.getResources().getStringArray(R.array.palette)[3]);
        DialogActivity dialog = dialog(0);
        assertEquals(6, span(dialog));
        pick(dialog, 3);
        // CURRENT_BGD_SELECTED is 0 after a colour is chosen and 1 after a pattern is chosen.
        assertEquals(0, EraserController.CURRENT_BGD_SELECTED);
        assertEquals(colour, EraserController.CURRENT_BACKGROUND);
        assertEquals(colour, ((ColorDrawable) erase.eraseView.getBackground()).getColor());

        dialog = dialog(R.id.patternLayout);
        // A full pause-to-resume round trip must not reset the dialog back to the colour tab.
        ctl.pause().stop().restart().start().resume();  // away from the app and back
        TestSupport.idle();
        assertEquals(4, span(dialog));
        pick(dialog, 1);
        assertEquals(1, EraserController.CURRENT_BGD_SELECTED);
        assertEquals(R.drawable.frame_texture_stripes, EraserController.CURRENT_ERASER_TEXTURE);
        Drawable texture = erase.eraseView.getBackground();
        assertTrue(texture instanceof BitmapDrawable);

        // Each close button is tried on a fresh dialog opened without clicking a tab. The 4-column
        // grid shows that the dialog reopens on the pattern tab, which was used last.
        for (int close : new int[]{R.id.backButton, R.id.cancelButton}) {
            dialog = dialog(0);
            assertEquals(4, span(dialog));
            dialog.findViewById(close).performClick();
            assertTrue(dialog.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
            // Cancelled results carry no choice, so the state that follows must be what it was
            // before the loop.
            shadowOf(erase).receiveResult(new Intent(erase, DialogActivity.class), Activity.RESULT_CANCELED, null);
        }
        assertEquals(1, EraserController.CURRENT_BGD_SELECTED);
        // The colour survives the pattern pick, because the colour and the texture are kept in
        // separate fields.
        assertEquals(colour, EraserController.CURRENT_BACKGROUND);
        assertEquals(R.drawable.frame_texture_stripes, EraserController.CURRENT_ERASER_TEXTURE);
        // Not only equal but the same drawable object: a cancel must not rebuild the view's
        // background.
        assertSame(texture, erase.eraseView.getBackground());
    }

    @Test
    public void c_nextDrawsThePhotoOverItsBackgroundAndNewClosesTheScreens() {
        stroke();
        pick(dialog(0), 3);
        erase.findViewById(R.id.next).performClick();
        FinishActivity finish = TestSupport.next(erase, FinishActivity.class);
        int colour = Color.parseColor(erase.getResources().getStringArray(R.array.palette)[3]);
        // The finish bitmap has the photo's full width, not the view's width.
        assertEquals(W, TelmeLix.finishBitmap.getWidth());
        assertEquals(colour, at(TelmeLix.finishBitmap, IN));
        assertEquals(Color.RED, at(TelmeLix.finishBitmap, OUT));

        pick(dialog(R.id.patternLayout), 1);
        Bitmap result = erase.drawResult();
        Bitmap stripes = BitmapFactory.decodeResource(erase.getResources(), R.drawable.frame_texture_stripes);
        // This is photo pixels per view pixel. The texture tiles in view pixels, so photo x maps
        // to texture x as x / scale modulo the stripe width. For example, with scale 0.5, photo x
        // 110 gives view x 220.
        float scale = (float) W / erase.eraseView.getWidth();
        // x runs from 110 to 195 in steps of 5, which stays within the stroke's span from 100 to
        // 200.
        for (int x = W / 4 + 10; x < W / 2; x += 5) {   // along the stroke, away from stripe edges
            int tx = (int) (x / scale) % stripes.getWidth(), expected = stripes.getPixel(tx, 0);
            // A pixel is only compared where the texture has the same colour 2 px to either side.
            // This way, rounding at a stripe edge cannot fail the test. The left neighbour is
            // clamped at 0 instead of wrapping, and only row 0 of the texture is sampled.
            if (expected == stripes.getPixel((tx + 2) % stripes.getWidth(), 0) && expected == stripes.getPixel(Math.max(0, tx - 2), 0))
                assertEquals(expected, result.getPixel(x, H / 2));
        }
        assertEquals(Color.RED, at(result, OUT));

        finish.findViewById(R.id.buttonNew).performClick();
        // Confirming "New" in the alert must finish both the erase and the finish screens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(erase.isFinishing());
        assertTrue(finish.isFinishing());
    }
}
