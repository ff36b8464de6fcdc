/*
 * Drives the collage flow under Robolectric: from the home screen to the collage chooser, through
 * the photo gallery with its selection limit, into the collage editor's rendered result and its
 * frame dialog, which sets a texture or a palette colour. A further test checks that every
 * collages_RxC drawable has a matching cell table in CollageEditorActivity.CELLS. Before each test
 * the app state is reset, storage is granted and five solid-colour photos are written. chooser()
 * and editor() chain the screens through TestSupport.next. Grid tiles are found by the name of the
 * drawable they show rather than by position, and many assertions read static fields on TelmeLix
 * and EditorActivity.
 */
package com.telmeLix;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telmeLix.customComponents.CollageBackgroundDialog;
import com.telmeLix.galleries.NewCollageGallery;
import com.telmeLix.galleries.NewMainActivity;
import com.telmeLix.helpers.PreferencesManager;
import com.telmeLix.helpers.appHelpers.TelmeLix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The collage path from the home button to the finish screen, and the frame dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class CollageTest {

    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Index i is photo i. There are five photos, one more than the 2x2 collage takes, so selecting
     * them all runs into the limit.
     */
    private static final int[] PHOTOS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN};
    /**
     * Absolute photo paths in PHOTOS order. JUnit makes a new instance for each test, so the list
     * starts empty every time.
     */
    private final List<String> paths = new ArrayList<>();
    /**
     * Kept by chooser() so a test can check that the home screen survives leaving the chooser.
     */
    private NewStartActivity home;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        TestSupport.grantStorage();
        // The last argument falls by 1000 per photo, from 1000000 for p0 to 996000 for p4, which
        // gives p0 the newest rank.
        for (int i = 0; i < PHOTOS.length; i++)   // newest first: photo i is the gallery's cell i
            paths.add(TestSupport.photo("p" + i + ".png", PHOTOS[i], 200, 200, 1000000 - i * 1000).getAbsolutePath());
    }

    /** Home, opened with a shared photo, then its collage button. */
    private ChoseCollageActivity chooser() {
        // The "path_share" extra hands paths[0] in as a shared photo. The gallery later exposes it
        // as pathFromShare and starts with it selected.
        home = Robolectric.buildActivity(NewStartActivity.class, new Intent().putExtra("path_share", paths.get(0))).setup().get();
        TestSupport.idle();
        tap(home.findViewById(R.id.optionsGridView), R.id.itemLogo, "collage_btn");
        return TestSupport.next(home, ChoseCollageActivity.class);
    }

    /**
     * Picks the 2x2 collage and taps gallery cells 1 to 4. With photo 0 already in, the fourth tap
     * goes past the limit of four, so the editor receives photos 0 to 3 and a toast is raised.
     */
    private CollageEditorActivity editor() {
        ChoseCollageActivity chooser = chooser();
        tap(chooser.findViewById(R.id.collageGridView), R.id.itemCollage, "collages_2x2");
        NewCollageGallery gallery = TestSupport.next(chooser, NewCollageGallery.class);
        RecyclerView photos = (RecyclerView) gallery.findViewById(R.id.gridGallery);
        for (int i = 1; i < PHOTOS.length; i++)   // photo 0, the shared one, is already selected
            photos.getChildAt(i).performClick();
        gallery.findViewById(R.id.btnGalleryOk).performClick();
        return TestSupport.next(gallery, CollageEditorActivity.class);
    }

    /** The drawables the grid's tiles show (view id of the tile's image), in order. */
    private static List<String> shown(RecyclerView grid, int id) {
        // Reads the resource id Robolectric recorded for each tile's drawable. A tile whose
        // drawable did not come from a resource gives id 0, and getResourceEntryName then throws.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            names.add(grid.getResources().getResourceEntryName(
                    shadowOf(((ImageView) grid.getChildAt(i).findViewById(id)).getDrawable()).getCreatedFromResId()));
        return names;
    }

    private static void tap(RecyclerView grid, int id, String drawable) {
        // If the name is not shown, indexOf gives -1, getChildAt returns null and the test fails
        // with a NullPointerException.
        grid.getChildAt(shown(grid, id).indexOf(drawable)).findViewById(id).performClick();
    }

    /**
     * Reflects over the generated R.drawable fields and sorts the names alphabetically, so lists
     * compare regardless of grid order. Position 1 in test d therefore means second in
     * alphabetical order.
     */
    private static List<String> drawables(String prefix) {
        List<String> names = new ArrayList<>();
        for (Field f : R.drawable.class.getFields())
            if (f.getName().startsWith(prefix)) names.add(f.getName());
        Collections.sort(names);
        return names;
    }

    private static int span(RecyclerView grid) {
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    public void a_chooserListsCollagesAndOpensTheGalleryForTheTappedOne() {
        ChoseCollageActivity chooser = chooser();
        RecyclerView grid = chooser.findViewById(R.id.collageGridView);
        assertEquals(4, span(grid));
        List<String> shown = shown(grid, R.id.itemCollage);
        Collections.sort(shown);
        assertEquals(drawables("collages_"), shown);

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE);
        tap(grid, R.id.itemCollage, "collages_1x3");
        assertEquals(R.drawable.collages_1x3, TelmeLix.getInstance().CURRENT_COLLAGE);
        assertEquals(4, NewMainActivity.CURRENT_MAX_SELECT);
        assertEquals(ChoseCollageActivity.REQUEST_EXTERNAL_STORAGE_CODE, shadowOf(chooser).getLastRequestedPermission().requestCode);
        // Taken off the queue so that the next started activity read afterwards is the gallery's.
        shadowOf(chooser).getNextStartedActivity();   // the system's permission screen
        // Granted before the callback so the activity's own permission check agrees with the
        // result passed to it.
        TestSupport.grantStorage();
        chooser.onRequestPermissionsResult(ChoseCollageActivity.REQUEST_EXTERNAL_STORAGE_CODE,
                new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});
        NewCollageGallery gallery = TestSupport.next(chooser, NewCollageGallery.class);
        assertEquals(paths.get(0), gallery.pathFromShare);

        chooser.onBackPressed();
        assertTrue(chooser.isFinishing());
        assertFalse(home.isFinishing());
    }

    @Test
    public void b_galleryHandsUpToFourPhotosToTheEditor() {
        CollageEditorActivity editor = editor();
        assertEquals(editor.getString(R.string.MoreThenXPhotosSelectedMessage), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(paths.subList(0, 4).toArray(), editor.getIntent().getStringArrayExtra("all_path"));
        // The first child of the shared container holds one view per photo handed over.
        assertEquals(4, ((ViewGroup) EditorActivity.centerContainer.getChildAt(0)).getChildCount());
    }

    @Test
    public void c_photosLieInTheCellsInsideAFrameOfColourThenTexture() {
        CollageEditorActivity editor = editor();
        TelmeLix.CURRENT_BACKGROUND = Color.MAGENTA;
        editor.makeFrame();
        Bitmap shot = editor.drawResult();
        int w = shot.getWidth(), h = shot.getHeight();
        for (int i = 0; i < 4; i++)   // 2x2: photo i in row i / 2, column i % 2
            assertEquals(PHOTOS[i], shot.getPixel(w * (1 + 2 * (i % 2)) / 4, h * (1 + 2 * (i / 2)) / 4));
        // Points as {x, y}: (2,2), (w/2,h/2), (w-3,h/4) and (w/4,h-3).
        int[][] frame = {{2, 2}, {w / 2, h / 2}, {w - 3, h / 4}, {w / 4, h - 3}};
        for (int[] p : frame)
            assertEquals(Color.MAGENTA, shot.getPixel(p[0], p[1]));

        editor.makeFrame(R.drawable.frame_texture_dots);
        // Next renders the collage into TelmeLix.finishBitmap and opens the finish screen, so the
        // texture is checked on the final image.
        editor.findViewById(R.id.next).performClick();
        TestSupport.next(editor, FinishActivity.class);
        Bitmap texture = BitmapFactory.decodeResource(editor.getResources(), R.drawable.frame_texture_dots);
        for (int[] p : frame)
            assertEquals(texture.getPixel(p[0] % texture.getWidth(), p[1] % texture.getHeight()), TelmeLix.finishBitmap.getPixel(p[0], p[1]));
        assertEquals(PHOTOS[3], TelmeLix.finishBitmap.getPixel(w * 3 / 4, h * 3 / 4));
    }

    /**
     * Counts calls of the dismiss callback passed to dialogs built by open().
     */
    private int dismissed;

    /** Shows the dialog (null: a new one like the button's), lets its grid load, taps tab (0: none). */
    private CollageBackgroundDialog open(CollageEditorActivity editor, CollageBackgroundDialog dialog, int tab) {
        // A dialog built here gets the same kind of callback as the button's. Focus is signalled
        // by hand and the looper idled, since the doc comment ties the grid's loading to that. A
        // second idle lets the tab switch finish.
        if (dialog == null) dialog = new CollageBackgroundDialog(editor, editor, TelmeLix.BACKGROUND, () -> ++dismissed > 0);
        dialog.show();
        dialog.onWindowFocusChanged(true);
        TestSupport.idle();
        if (tab != 0) dialog.findViewById(tab).performClick();
        TestSupport.idle();
        return dialog;
    }

    private static RecyclerView grid(CollageBackgroundDialog dialog) {
        return dialog.findViewById(R.id.dialogGridView);
    }

    /** The positions whose check mark shows. */
    private static List<Integer> checked(CollageBackgroundDialog dialog) {
        // Positions are child indices, ad rows included. An ad row has no check view and is
        // skipped, but it still counts toward later indices.
        List<Integer> checked = new ArrayList<>();
        for (int i = 0; i < grid(dialog).getChildCount(); i++) {
            View mark = grid(dialog).getChildAt(i).findViewById(R.id.imgCheckDialog);   // none in an ad row
            if (mark != null && mark.getVisibility() == View.VISIBLE) checked.add(i);
        }
        return checked;
    }

    /**
     * Selecting a tile must also close the dialog, and the assertion enforces that on every pick.
     */
    private static void pick(CollageBackgroundDialog dialog, int position) {
        grid(dialog).getChildAt(position).findViewById(R.id.imgQueue).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void d_frameDialogSetsPatternOrColourAndOpensOnTheLastChoice() {
        CollageEditorActivity editor = editor();
        editor.findViewById(R.id.background).performClick();
        CollageBackgroundDialog dialog = open(editor, (CollageBackgroundDialog) ShadowDialog.getLatestDialog(), R.id.patternLayout);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.bottomContainer).getVisibility());
        assertEquals(4, span(grid(dialog)));
        assertEquals(drawables("frame_texture_").size(), grid(dialog).getChildCount());
        pick(dialog, 1);
        int texture = R.drawable.frame_texture_stripes;   // the second of the sorted frame_texture_*
        assertEquals(texture, TelmeLix.CURRENT_COLLAGE_TEXTURE);
        assertTrue(TelmeLix.IS_COLLAGE_TEXTURE_SELECT);
        // Saved so the closes below can be shown to leave the very same drawable instance in
        // place.
        BitmapDrawable frame = (BitmapDrawable) EditorActivity.centerContainer.getBackground();

        // after a pattern it opens on the pattern tab, its check mark on; back and cancel change nothing
        for (int close : new int[]{R.id.backButton, R.id.cancelButton}) {
            dialog = open(editor, null, 0);
            assertEquals(4, span(grid(dialog)));
            assertEquals(List.of(1), checked(dialog));
            dialog.findViewById(close).performClick();
            assertFalse(dialog.isShowing());
        }
        // Exactly two dismiss calls, one per reopened dialog, whichever button closed it.
        assertEquals(2, dismissed);
        assertSame(frame, EditorActivity.centerContainer.getBackground());
        assertEquals(texture, TelmeLix.CURRENT_COLLAGE_TEXTURE);
        assertTrue(TelmeLix.IS_COLLAGE_TEXTURE_SELECT);

        pick(open(editor, null, R.id.palleteLayout), 3);
        // The palette array holds colour strings, and index 3 matches the tile picked.
        int colour = Color.parseColor(editor.getResources().getStringArray(R.array.palette)[3]);
        assertEquals(colour, TelmeLix.CURRENT_BACKGROUND);
        assertEquals(colour, ((ColorDrawable) EditorActivity.centerContainer.getBackground()).getColor());
        assertTrue(editor.isBackgroundChanged);
        // Stored as the decimal form of the int colour, which is negative for opaque colours:
        // Color.RED would be "-65536".
        assertEquals(String.valueOf(colour), PreferencesManager.getInstance(editor).getStringValue("BackGroundkey", null));
        assertFalse(TelmeLix.IS_COLLAGE_TEXTURE_SELECT);

        // after a colour it opens on the palette, the check mark on that colour
        dialog = open(editor, null, 0);
        // The palette grid uses six columns, against four for textures, which tells the two tabs
        // apart.
        assertEquals(6, span(grid(dialog)));
        assertEquals(List.of(3), checked(dialog));
    }

    @Test
    public void everyCollageDrawableHasItsCells() {
        for (String name : drawables("collages_")) {   // collages_RxC: R rows, C columns
            // substring(9) drops "collages_". For example "collages_1x3" gives "1x3", so rows = 1
            // and cols = 3.
            String[] rc = name.substring(9).split("x");
            int rows = Integer.parseInt(rc[0]), cols = Integer.parseInt(rc[1]);
            RectF[] cells = CollageEditorActivity.CELLS.get(name);
            // A missing entry counts as 0 cells so the failure names the drawable instead of
            // throwing at the loop below. For 1x3 it expects three cells, each 1/3 wide and 1
            // tall.
            assertEquals(name, rows * cols, cells == null ? 0 : cells.length);
            for (RectF c : cells)
                assertTrue(name, Math.abs(c.width() - 1f / cols) < 1e-4 && Math.abs(c.height() - 1f / rows) < 1e-4);
        }
    }
}
