/*
 * Drives face swap through Robolectric. select(n) paints n faces on a white 400x300 photo, saves
 * it as DCIM/faces.png, and walks from home through the face swap gallery to the face-select
 * screen. swap(n) then marks every face and presses Next to reach the swap screen. Every touch
 * goes through touch(), which advances one shared clock. This keeps taps 1000 ms apart unless a
 * test asks for a shorter gap. mark, tapFace and pixel convert photo pixels to view or bitmap
 * pixels, and the tests check the cut faces, the swapped places, flips, dragging, shuffle, zoom
 * and the path to the finish screen.
 */
package com.telmeLix;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.telmeLix.customComponents.SwapFaceArea;
import com.telmeLix.galleries.FaceSwapGallery;
import com.telmeLix.helpers.appHelpers.TelmeLix;
import com.telmeLix.helpers.faceSwap.FaceSwap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Face swap from the home screen to the finish screen, on a 400x300 photo with painted faces. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class FaceSwapTest {

    // face i: a 40 px square centred at (X[i], Y), top half LEFT|RIGHT, bottom half black
    static final int[] X = {80, 200, 320}, LEFT = {Color.RED, Color.GREEN, Color.MAGENTA}, RIGHT = {Color.BLUE, Color.YELLOW, Color.CYAN};
    /**
     * The faces' common centre row; each face covers photo rows Y-20 to Y+20.
     */
    static final int Y = 150;
    /**
     * Event time in ms for the next touch. Each touch adds its delay, so gesture timing depends
     * only on the gaps passed in.
     */
    long clock = 100000;

    @Before
    public void setUp() {
        TestSupport.resetApp();
        TestSupport.grantStorage();
    }

    /** Home -> Face swap -> the photo with n faces tapped in the gallery: the face-select screen. */
    SelectFacesActivity select(int n) throws IOException {
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        // The first face's bottom half uses the Paint's default colour, black; later faces get
        // black from the reset at the end of the loop. For face 0, red fills (60..80, 130..150),
        // blue fills (80..100, 130..150) and black fills (60..100, 150..170).
        for (int i = 0; i < n; i++) {
            c.drawRect(X[i] - 20, Y, X[i] + 20, Y + 20, p);
            p.setColor(LEFT[i]);
            c.drawRect(X[i] - 20, Y - 20, X[i], Y, p);
            p.setColor(RIGHT[i]);
            c.drawRect(X[i], Y - 20, X[i] + 20, Y, p);
            p.setColor(Color.BLACK);
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        try (FileOutputStream os = new FileOutputStream(new File(dir, "faces.png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        NewStartActivity home = Robolectric.buildActivity(NewStartActivity.class).setup().get();
        TestSupport.idle();
        // Picks the home cell by its tag, not by its logo; the gallery expected next is
        // FaceSwapGallery.
        home.findViewById(R.id.optionsGridView).findViewWithTag(4).performClick();
        FaceSwapGallery gallery = TestSupport.next(home, FaceSwapGallery.class);
        ((RecyclerView) gallery.findViewById(R.id.gridGallery)).getChildAt(0).performClick();
        return TestSupport.next(gallery, SelectFacesActivity.class);
    }

    /** The faces marked and Next pressed: the swap screen after its first focus. */
    SwapFacesActivity swap(int n) throws IOException {
        SelectFacesActivity select = select(n);
        for (int i = 0; i < n; i++)
            mark(select, X[i], Y);
        select.findViewById(R.id.next).performClick();
        SwapFacesActivity swap = TestSupport.next(select, SwapFacesActivity.class);
        // The swap screen's first focus is delivered by hand before the looper is drained.
        swap.onWindowFocusChanged(true);
        TestSupport.idle();
        return swap;
    }

    void touch(View v, int action, float x, float y, long after) {
        clock += after;
        // Down time and event time are both the current clock, so each event is dispatched on its
        // own.
        MotionEvent e = MotionEvent.obtain(clock, clock, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    void tap(View v, float x, float y) {
        // The 1000 ms before the down keeps this tap apart from the previous one. Test c uses a
        // 100 ms gap instead, to make two taps count as a double tap.
        touch(v, MotionEvent.ACTION_DOWN, x, y, 1000);
        touch(v, MotionEvent.ACTION_UP, x, y, 50);
    }

    /** A tap at photo pixel (x, y) of the face-select view, which fits the photo in its centre. */
    void mark(SelectFacesActivity select, float x, float y) {
        View v = select.findViewById(R.id.photo);
        // This is the fit scale. For example, in an 800x900 view, s = min(2, 3) = 2, so the photo
        // is drawn 800x600 with (900-600)/2 = 150 px above it, and photo (80, 150) maps to view
        // (160, 450).
        float s = Math.min(v.getWidth() / 400f, v.getHeight() / 300f);
        tap(v, (v.getWidth() - 400 * s) / 2 + x * s, (v.getHeight() - 300 * s) / 2 + y * s);
    }

    /** Photo pixel (x, y) on a bitmap or view that shows the whole photo. */
    static int pixel(Bitmap b, float x, float y) {
        // Scales each axis on its own and rounds: on an 800x600 bitmap, photo (80, 150) reads
        // pixel (160, 300).
        return b.getPixel(Math.round(x * b.getWidth() / 400f), Math.round(y * b.getHeight() / 300f));
    }

    static Bitmap shot(View v) {
        // Renders the view as it currently draws, so flips and shuffles show up without going
        // through Next.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    void tapFace(SwapFacesActivity swap, int place) {
        View area = swap.findViewById(R.id.swapFaceArea);
        // Scales by width alone and adds no offset, which assumes the swap area shows the photo
        // from its top-left at its own width.
        float s = area.getWidth() / 400f;
        tap(area, X[place] * s, Y * s);
    }

    @Test
    public void a_marksCutTheFacesOutAndDealThemToEachOthersPlaces() throws IOException {
        SelectFacesActivity select = select(2);
        mark(select, X[0], Y);
        mark(select, X[1], Y);
        // This third mark is on no face; the next tap lands 5 px from it and removes it, leaving
        // two marks.
        mark(select, 200, 60);
        mark(select, 205, 65); // on the mark: removes it
        select.findViewById(R.id.next).performClick();

        FaceSwap fs = FaceSwap.getInstance();
        // The background kept for the swap is the whole photo at its own size.
        assertEquals(400, fs.backgroundImage.getWidth());
        assertEquals(300, fs.backgroundImage.getHeight());
        assertEquals(2, fs.allFaces.size());
        for (int i = 0; i < 2; i++) {
            Bitmap face = fs.allFaces.get(i);
            // Sampling 10 px up and left or right of the cut face's centre lands in the face's
            // top-left or top-right quarter.
            assertEquals(LEFT[i], face.getPixel(face.getWidth() / 2 - 10, face.getHeight() / 2 - 10));
            assertEquals(RIGHT[i], face.getPixel(face.getWidth() / 2 + 10, face.getHeight() / 2 - 10));
            FaceSwap.FaceProperty place = fs.faceProperties.get(i);
            // With two faces, each face's place is the other's: face i goes to place 1 - i, at
            // that face's centre within 1 px.
            assertEquals(1 - i, place.realPosition);
            assertEquals(X[1 - i], place.x, 1);
            assertEquals(Y, place.y, 1);
        }
        TestSupport.next(select, SwapFacesActivity.class);
    }

    @Test
    public void b_swapScreenShowsFacesSwappedAndFlipsAndDragsTheTappedOne() throws IOException {
        SwapFacesActivity swap = swap(2);
        // Shuffle is hidden with two faces; the shuffle test shows it is visible with three.
        assertEquals(View.GONE, swap.findViewById(R.id.shuffle).getVisibility());
        View tutorial = swap.findViewById(R.id.tutorial);
        tutorial.performClick();
        assertEquals(View.GONE, tutorial.getVisibility());

        tapFace(swap, 0);
        swap.findViewById(R.id.flipX).performClick();
        tapFace(swap, 1);
        swap.findViewById(R.id.flipY).performClick();
        View area = swap.findViewById(R.id.swapFaceArea);
        float s = area.getWidth() / 400f;
        // Starts on face 0, which now sits at place 1 and was flipped with flipY, and moves it 100
        // photo px down, scaled to view pixels.
        touch(area, MotionEvent.ACTION_DOWN, X[1] * s, Y * s, 1000); // drags it 100 px down
        touch(area, MotionEvent.ACTION_MOVE, X[1] * s, (Y + 100) * s, 50);
        touch(area, MotionEvent.ACTION_UP, X[1] * s, (Y + 100) * s, 50);
        swap.findViewById(R.id.next).performClick();

        Bitmap result = FaceSwap.getInstance().finalImage;
        // The final image keeps the photo's 4:3 shape whatever its pixel size.
        assertEquals(4 / 3f, result.getWidth() / (float) result.getHeight(), 0.01);
        // place 0: face 1 mirrored left-right
        assertEquals(Color.YELLOW, pixel(result, X[0] - 10, Y - 10));
        // The mirrored face puts face 1's right colour, yellow, on the left and its left colour,
        // green, on the right.
        assertEquals(Color.GREEN, pixel(result, X[0] + 10, Y - 10));
        assertEquals(Color.BLACK, pixel(result, X[0] - 10, Y + 10));
        // face 0 upside down, 100 px below place 1, where the photo shows through
        assertEquals(Color.GREEN, pixel(result, X[1] - 10, Y - 10));
        // Upside down, the face's black half is on top. Moved 100 px down, it covers rows Y+80 to
        // Y+100 and its coloured half covers rows Y+100 to Y+120.
        assertEquals(Color.BLACK, pixel(result, X[1] - 10, Y + 90));
        assertEquals(Color.RED, pixel(result, X[1] - 10, Y + 110));
        assertEquals(Color.BLUE, pixel(result, X[1] + 10, Y + 110));
        // Photo row 40 is above every face, so it shows the white background.
        assertEquals(Color.WHITE, pixel(result, 200, 40));
    }

    @Test
    public void c_nextZoomsOutThenOpensTheEditorOnceWhichEndsInFinishWhereNewClosesAll() throws IOException {
        SwapFacesActivity swap = swap(2);
        tapFace(swap, 0);
        swap.findViewById(R.id.flipX).performClick();
        // Kept so that the end of the test can check that "New" recycled the flipped face bitmap.
        Bitmap flipped = ((SwapFaceArea) swap.findViewById(R.id.swapFaceArea)).getSelectedImage().b;

        View area = swap.findViewById(R.id.swapFaceArea), container = swap.findViewById(R.id.container), next = swap.findViewById(R.id.next);
        // Two taps 100 ms apart at view (300, 300) count as a double tap, which zooms the
        // container to 2x.
        touch(area, MotionEvent.ACTION_DOWN, 300, 300, 1000);
        touch(area, MotionEvent.ACTION_UP, 300, 300, 50);
        touch(area, MotionEvent.ACTION_DOWN, 300, 300, 100);
        touch(area, MotionEvent.ACTION_UP, 300, 300, 50);
        assertEquals(2f, container.getScaleX(), 0);
        // While zoomed, the first Next only zooms out and starts no screen.
        next.performClick();
        assertEquals(1f, container.getScaleX(), 0);
        assertNull(shadowOf(swap).getNextStartedActivity());

        // Of the two further clicks, exactly one editor is started and nothing else.
        next.performClick();
        next.performClick();
        FaceSwapEditorActivity editor = TestSupport.next(swap, FaceSwapEditorActivity.class);
        assertNull(shadowOf(swap).getNextStartedActivity());
        editor.findViewById(R.id.next).performClick();
        FinishActivity finish = TestSupport.next(editor, FinishActivity.class);
        // The flipped face at place 0 carries through the editor into the finish bitmap.
        assertEquals(Color.YELLOW, pixel(TelmeLix.finishBitmap, X[0] - 10, Y - 10));

        // Taken from the singleton because swap() does not return the select screen.
        SelectFacesActivity select = TelmeLix.getInstance().mSelectFacesActivity;
        finish.findViewById(R.id.buttonNew).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(select.isFinishing() && swap.isFinishing() && editor.isFinishing() && finish.isFinishing());
        assertTrue(flipped.isRecycled());
        // "New" also empties the shared face list, so the next swap starts with no faces.
        assertTrue(FaceSwap.getInstance().allFaces.isEmpty());
    }

    @Test
    public void fewerThanTwoMarksAsksForMoreAndBackReturnsToTheGallery() throws IOException {
        SelectFacesActivity select = select(2);
        mark(select, X[0], Y);
        select.findViewById(R.id.next).performClick();
        // With one mark, Next shows the "select more" toast and stays on the screen.
        assertEquals(select.getString(R.string.select_faces_more), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(select).getNextStartedActivity());
        assertFalse(select.isFinishing());

        select.findViewById(R.id.back).performClick();
        // Back sets this flag and starts the gallery again, rather than leaving through the
        // activity stack.
        assertTrue(TelmeLix.isBackFromFaceSelect);
        TestSupport.next(select, FaceSwapGallery.class);
    }

    @Test
    public void shuffleNeverLeavesAFaceInItsPlace() throws IOException {
        SwapFacesActivity swap = swap(3);
        View area = swap.findViewById(R.id.swapFaceArea), shuffle = swap.findViewById(R.id.shuffle);
        assertEquals(View.VISIBLE, shuffle.getVisibility());
        // Six shuffles in a row, each checked: at every place, the face is identified by its
        // top-left colour.
        for (int n = 0; n < 6; n++) {
            shuffle.performClick();
            Bitmap shot = shot(area);
            for (int k = 0; k < 3; k++) {
                int shown = Arrays.asList(LEFT[0], LEFT[1], LEFT[2]).indexOf(pixel(shot, X[k] - 10, Y - 10));
                // Every place must show a known face that is not the face painted there, so no
                // shuffle leaves a face in its own place.
                assertTrue("place " + k + " shows face " + shown, shown >= 0 && shown != k);
            }
        }
    }

    @Test
    public void flipTwiceRestoresTheFaceAndBackLeaves() throws IOException {
        SwapFacesActivity swap = swap(2);
        View area = swap.findViewById(R.id.swapFaceArea);
        tapFace(swap, 1);
        Bitmap before = shot(area);
        // Two flips on each axis must give a picture equal pixel by pixel to the one before.
        for (int id : new int[] {R.id.flipX, R.id.flipX, R.id.flipY, R.id.flipY})
            swap.findViewById(id).performClick();
        assertTrue(before.sameAs(shot(area)));

        swap.findViewById(R.id.back).performClick();
        assertTrue(TelmeLix.backFromSwapFaces);
        assertTrue(swap.isFinishing());
    }
}
