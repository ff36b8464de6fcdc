/*
 * Takes photos from the gallery through the editor to the finish screen and tests what that screen
 * does. It covers the editor's rendered result, saving a PNG to the public pictures folder with a
 * media scan and a toast, the permission dialogs, save fallbacks, shares to specific packages or
 * through the chooser, the New button's teardown and the layout without a banner. finishScreen()
 * builds the editor straight from an "all_path" intent, taps next and builds the finish screen
 * from the intent the editor started. Its controller is kept in `finish` so tests can pause and
 * resume it. Much of the state checked is static, on TelmeLix and EditorActivity.centerContainer,
 * so setUp resets the app before each test.
 */
package com.telmeLix;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.database.Cursor;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.*;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.ImageView;

import com.kovacnicaCmsLibrary.CMSMain;
import com.telmeLix.galleries.*;
import com.telmeLix.helpers.appHelpers.*;
import com.telmeLix.helpers.faceSwap.FaceSwap;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowActivity.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Gallery photos through the editor to the finish screen, which saves, shares and starts anew. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class EditorFinishTest {

    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Set by finishScreen() or by the gallery path, then read by later assertions on finishing and
     * recycling.
     */
    private EditorActivity editor;
    /**
     * The controller, unlike the activity, can drive lifecycle steps such as pause and resume.
     */
    private ActivityController<FinishActivity> finish;

    @Before
    public void setUp() {
        TestSupport.resetApp();
        TestSupport.grantStorage();
    }

    /** The editor on one red photo as a gallery hands it on, and the finish screen its next opens. */
    private FinishActivity finishScreen() throws Exception {
        String photo = TestSupport.photo("red.png", Color.RED, 40, 30, 1000).getPath();
        editor = Robolectric.buildActivity(EditorActivity.class, new Intent().putExtra("all_path", new String[]{photo})).setup().get();
        TestSupport.idle();
        tap(editor, R.id.next);
        // The finish screen is built from the editor's actual started intent, so it receives
        // whatever extras the editor attached.
        finish = Robolectric.buildActivity(FinishActivity.class, shadowOf(editor).getNextStartedActivity()).setup();
        TestSupport.idle();
        return finish.get();
    }

    /** A screen-sized PNG takes longer than one idle(). */
    private static void waitForSave(FinishActivity fin) {
        // Idles the looper while taskExecute is set, for up to 20 seconds. The final idle runs
        // callbacks posted as the task ended, such as the toast and hiding the progress image. On
        // timeout the loop just stops and later assertions fail.
        for (long end = System.currentTimeMillis() + 20000; fin.taskExecute && System.currentTimeMillis() < end; )
            TestSupport.idle();
        TestSupport.idle();
    }

    /** PNGs in the app's picture folder, without the hidden share file. */
    private static File[] saved() {
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/TelmeLix");
        File[] files = dir.listFiles((d, n) -> n.endsWith(".png") && !n.startsWith("."));
        // listFiles gives null when the folder is missing or is not a directory, and that is
        // turned into an empty array.
        return files == null ? new File[0] : files;
    }

    private static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    private static Bitmap shown(View image) {
        // Throws ClassCastException if the image's drawable is not a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
    }

    @Test
    public void freeEditPhotosGoThroughTheEditorToTheFinishScreenAndBack() throws Exception {
        TestSupport.photo("red.png", Color.RED, 40, 30, 2000);
        TestSupport.photo("blue.png", Color.BLUE, 40, 30, 1000);
        NewStartActivity home = Robolectric.buildActivity(NewStartActivity.class).setup().get();
        TestSupport.idle();
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.optionsGridView);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View logo = grid.getChildAt(i).findViewById(R.id.itemLogo);
            // equals on Integer 0 skips tiles with a null or different tag without a
            // NullPointerException.
            if (Integer.valueOf(0).equals(logo.getTag())) logo.performClick(); // free edit
        }
        FreeHandGallery gallery = TestSupport.next(home, FreeHandGallery.class);
        RecyclerView photos = (RecyclerView) gallery.findViewById(R.id.gridGallery);
        photos.getChildAt(0).performClick();
        photos.getChildAt(1).performClick();
        tap(gallery, R.id.btnGalleryOk);
        editor = TestSupport.next(gallery, EditorActivity.class);
        assertEquals(2, ((ViewGroup) EditorActivity.centerContainer.getChildAt(0)).getChildCount());

        tap(editor, R.id.next);
        Bitmap drawn = TelmeLix.finishBitmap;
        int w = drawn.getWidth(), h = drawn.getHeight();
        assertEquals(EditorActivity.centerContainer.getWidth() + "x" + EditorActivity.centerContainer.getHeight(), w + "x" + h);
        // the container is taller than wide, so the photos are stacked: the newest (red) on top
        assertEquals(Color.RED, drawn.getPixel(w / 2, h / 4));
        // For a portrait container the top half holds red, sampled at h/4, and the bottom half
        // blue, sampled at h*3/4.
        assertEquals(Color.BLUE, drawn.getPixel(w / 2, h * 3 / 4));
        FinishActivity fin = TestSupport.next(editor, FinishActivity.class);
        assertSame(drawn, shown(fin.findViewById(R.id.finishImageView)));
        tap(editor, R.id.next);
        assertNull("one finish screen per visit", shadowOf(editor).getNextStartedActivity());

        tap(fin, R.id.buttonBack);
        assertTrue(fin.isFinishing());
        assertFalse(editor.isFinishing());
        tap(editor, R.id.back);
        assertTrue(TelmeLix.backFromEditor);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void saveWritesThePngOnceScansItAndToasts() throws Exception {
        // Registered under the "media" authority used by the platform media store, so scan
        // requests reach this provider.
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        FinishActivity fin = finishScreen();
        tap(fin, R.id.mainOption5);
        assertNotNull("the progress image turns", fin.progressBar.getAnimation());
        // Pausing and resuming mid-save checks that the running task is neither lost nor started
        // twice.
        finish.pause().resume();
        tap(fin, R.id.mainOption5);
        tap(fin, R.id.mainOption6);
        assertNull("taps wait while saving", shadowOf(fin).getNextStartedActivity());
        waitForSave(fin);

        File[] files = saved();
        assertEquals(1, files.length);
        Bitmap png = BitmapFactory.decodeFile(files[0].getPath());
        assertEquals(TelmeLix.finishBitmap.getWidth() + "x" + TelmeLix.finishBitmap.getHeight(), png.getWidth() + "x" + png.getHeight());
        assertEquals(Collections.singletonList(files[0].getCanonicalPath()), media.scanned);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(fin.getString(R.string.ImageSavedToGalleryMessage), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, fin.progressBar.getVisibility());
    }

    @Test
    public void withoutStorageSaveExplainsOrSendsToSettingsAndTheScreenStays() throws Exception {
        FinishActivity fin = finishScreen();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE);
        tap(fin, R.id.mainOption5);
        PermissionsRequest asked = shadowOf(fin).getLastRequestedPermission();
        assertEquals(FinishActivity.REQUEST_EXTERNAL_STORAGE_CODE, asked.requestCode);
        int[] denied = {PackageManager.PERMISSION_DENIED};

        // Controls what the activity's shouldShowRequestPermissionRationale returns, and so which
        // of the two dialogs a denial shows.
        shadowOf(fin.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        fin.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(fin.getString(R.string.permission_storage_gallery), shadowOf(rationale).getMessage());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // A new request object shows that a fresh request was made, not that the old one was
        // reused.
        assertNotSame("yes asks again", asked, shadowOf(fin).getLastRequestedPermission());

        shadowOf(fin.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, false);
        fin.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(fin.getString(R.string.permission_storage_gallery_settings), shadowOf(settings).getMessage());
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        IntentForResult open = shadowOf(fin).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, open.intent.getAction());
        assertEquals(asked.requestCode, open.requestCode);

        finish.pause().resume();
        assertFalse(fin.isFinishing());
        assertEquals(0, saved().length);
    }

    @Test
    public void saveFallsBackToTheShownPictureAndToastsOnlyAWrittenFile() throws Exception {
        FinishActivity fin = finishScreen();
        Bitmap picture = TelmeLix.finishBitmap;
        TelmeLix.finishBitmap = null;
        tap(fin, R.id.mainOption5);
        waitForSave(fin);
        assertFalse("the preview keeps its picture", picture.isRecycled());
        File dir = saved()[0].getParentFile();
        ((ImageView) fin.findViewById(R.id.finishImageView)).setImageDrawable(null);
        tap(fin, R.id.mainOption5);
        waitForSave(fin);
        assertFalse(fin.taskExecute);
        assertNull(fin.imageForShare);
        assertEquals(1, saved().length);
        TelmeLix.finishBitmap = picture;
        saved()[0].delete();
        // delete succeeds here because the only PNG was just removed. A regular file at the
        // folder's path then stops the folder from being created, so the write fails.
        assertTrue("a file where the folder goes", dir.delete() && dir.createNewFile());
        tap(fin, R.id.mainOption5);
        waitForSave(fin);
        assertNull(fin.imageForShare);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void sharesGoToTheNamedAppsWhenInstalledElseThroughTheChooser() throws Exception {
        FinishActivity fin = finishScreen();
        String[] apps = {"com.google.android.apps.plus", "com.facebook.katana", "com.twitter.android", "com.instagram.android"};
        int[] buttons = {R.id.mainOption1, R.id.mainOption2, R.id.mainOption3, R.id.mainOption4};
        tap(fin, R.id.mainOption2);
        IntentForResult fallback = shadowOf(fin).getNextStartedActivityForResult();
        assertEquals("without Facebook the chooser", 100, fallback.requestCode);
        assertNull(((Intent) fallback.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
        for (int i = 0; i < apps.length; i++) {
            PackageInfo app = new PackageInfo();
            app.packageName = apps[i];
            shadowOf(fin.getPackageManager()).installPackage(app);
            fin.findViewById(buttons[i]).performClick();
            IntentForResult sent = shadowOf(fin).getNextStartedActivityForResult();
            assertEquals(8000, sent.requestCode);
            assertEquals(Intent.ACTION_SEND + " image/* " + apps[i], sent.intent.getAction() + " " + sent.intent.getType() + " " + sent.intent.getPackage());
            Bitmap png = BitmapFactory.decodeFile(((Uri) sent.intent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
            assertEquals(TelmeLix.finishBitmap.getHeight(), png.getHeight());
            if (i == 0) {
                // Offers an interstitial for the finish action before the first share returns.
                // Afterwards it is no longer ready, which shows that the return displayed it.
                CMSMain.offerInterstitial(fin.getString(R.string.cms_finish));
                shadowOf(fin).receiveResult(sent.intent, 0, null);
                assertFalse("the return shows the finish interstitial", CMSMain.isADreadyForActionID(fin, fin.getString(R.string.cms_finish)));
                assertFalse(FaceSwap.getInstance().showTutorial);
            }
        }

        tap(fin, R.id.mainOption6);
        IntentForResult chooser = shadowOf(fin).getNextStartedActivityForResult();
        assertEquals(100, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent inner = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, inner.getAction());
        assertNull(inner.getPackage());
        assertNotNull(inner.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void newAsksThenClosesEveryScreenAndStartsAgain() throws Exception {
        Resources.isMultiDerivats = false; // one-feature build
        FinishActivity fin = finishScreen();
        // A separate gallery kept open to check that New also closes screens outside the editor's
        // chain.
        BgdEraserGallery held = Robolectric.buildActivity(BgdEraserGallery.class).setup().get();
        TelmeLix.CURRENT_STICKER = "star";
        // The first photo view in the editor's container, kept to check afterwards that its bitmap
        // was recycled.
        Bitmap photo = shown(((ViewGroup) EditorActivity.centerContainer.getChildAt(0)).getChildAt(0));

        tap(fin, R.id.buttonNew);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertFalse(fin.isFinishing());
        assertFalse(editor.isFinishing());

        tap(fin, R.id.buttonNew);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(fin.getString(R.string.CreateNewImageMessage), shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(editor.isFinishing());
        assertTrue("the editor freed its photos", photo.isRecycled());
        assertTrue(held.isFinishing());
        assertTrue(fin.isFinishing());
        assertEquals("", TelmeLix.CURRENT_STICKER);
        assertNull(TelmeLix.finishBitmap);
        assertNull(TelmeLix.getInstance().mBgdEraserGallery);
        assertEquals(NewStartActivity.class.getName(), shadowOf(fin).getNextStartedActivity().getComponent().getClassName());
    }

    /** With no banner the finish screen's picture and the gallery's tip keep their places. */
    @Test
    public void withoutABannerThePictureSitsAboveTheShareBarAndTheTipAtTheBottom() throws Exception {
        FinishActivity fin = finishScreen();
        View picture = fin.findViewById(R.id.finishImageView);
        assertTrue(picture.getHeight() > 0);
        View topBar = fin.findViewById(R.id.topBar);
        assertTrue(top(picture) >= top(topBar) + topBar.getHeight());
        assertTrue(top(picture) + picture.getHeight() <= top(fin.findViewById(R.id.shareBar)));
        FreeHandGallery gallery = Robolectric.buildActivity(FreeHandGallery.class).setup().get();
        TestSupport.idle();
        View camera = gallery.findViewById(R.id.btnCamera);
        assertTrue(top(gallery.findViewById(R.id.infoTextView)) >= top(camera) + camera.getHeight());
    }

    /**
     * Returns the view's top edge in window coordinates, so views under different parents can be
     * compared.
     */
    private static int top(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[1];
    }

    /** Stands in for the media store: keeps the paths handed to its scan call. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * A thread-safe list, since a save's scan may be requested off the test's main thread
         * while assertions read it.
         */
        final List<String> scanned = new CopyOnWriteArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Records only calls named "scan_file", with arg as the path, and returns an empty
            // Bundle rather than null for every method.
            if ("scan_file".equals(method)) scanned.add(arg);
            return new Bundle();
        }

        /**
         * Returning true marks the provider as loaded. The other operations do nothing and return
         * null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
