/*
 * Tests the launcher's feature grid, its storage permission prompts, its settings check and the
 * photo galleries, each from a freshly reset app. home() builds NewStartActivity with an optional
 * hook that changes the shared Constants between onCreate and start. gallery() and open() build
 * the started gallery from its intent and record its progress bar before it starts. cells() and
 * shown() lay a grid out at 1080 px to read its cells, and tap() finds a home button by its logo's
 * drawable name. started() pulls the next matching intent from the application's queue, and
 * handedOn() checks what a gallery passed to the editor. BUTTONS, IS and SET are parallel lists
 * indexed by feature.
 */
package com.telmeLix;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.telmeLix.galleries.*;
import com.telmeLix.helpers.AndroidFileIO;
import com.telmeLix.helpers.appHelpers.Resources;
import com.telmeLix.helpers.appHelpers.TelmeLix;
import com.telmeLix.models.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.util.*;
import java.util.function.*;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The home screen and the photo galleries, through the app from its launcher. */
@RunWith(RobolectricTestRunner.class)
public class HomeAndGalleryTest {

    /** The home buttons in init()'s order, with each feature's switch. */
    private static final String[] BUTTONS = {"mirrors_btn", "collage_btn", "picture_in_picture_btn", "blenders_btn",
            "free_edit_btn", "bgd_eraser_btn", "color_splash_btn", "face_swap_btn"};
    /**
     * Getters in BUTTONS order, so IS.get(i) reads the switch of BUTTONS[i].
     */
    private static final List<Predicate<Constants>> IS = Arrays.asList(Constants::isMirror, Constants::isCollage,
            Constants::isPip, Constants::isBlender, Constants::isFreeEdit, Constants::isBackgroundEraser, Constants::isSplash, Constants::isFaceSwap);
    /**
     * Setters in the same order, used by only() to turn on a single feature.
     */
    private static final List<BiConsumer<Constants, Boolean>> SET = Arrays.asList(Constants::setMirror, Constants::setCollage,
            Constants::setPip, Constants::setBlender, Constants::setFreeEdit, Constants::setBackgroundEraser, Constants::setSplash, Constants::setFaceSwap);
    /**
     * The full aspect list. Test a expects it for every feature except collage and
     * picture-in-picture, which get only 1:1.
     */
    private static final List<String> ASPECTS = Arrays.asList("4:3", "1:1", "16:9");

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<NewStartActivity> homeCtl;
    /**
     * Kept so that test e can pause and resume the gallery around the camera result.
     */
    private ActivityController<? extends NewMainActivity> galleryCtl;
    /**
     * Read in open() after create and before start.
     */
    private int progressWhileLoading;

    @Before
    public void setUp() {
        TestSupport.resetApp();
    }

    @Test
    public void a_gridOfFeaturesOpensTheTappedFeatureOnce() {
        TestSupport.grantStorage();
        Class<?>[] opens = {MirrorGallery.class, ChoseCollageActivity.class, PipGallery.class, BlenderGallery.class,
                FreeHandGallery.class, BgdEraserGallery.class, ColorSplashGallery.class, FaceSwapGallery.class};
        // The CURRENT_MAX_SELECT expected after each tap; 0 skips the check for collage.
        int[] limit = {1, 0, 1, 2, 10, 1, 1, 1};   // collage: set by the collage chosen next
        for (int f = 0; f < BUTTONS.length; f++) {
            // Reset on each pass because a tap changes the shared Constants for the features that
            // follow.
            TestSupport.resetApp();
            NewStartActivity home = home(null, null);
            assertEquals(4, columns(home.findViewById(R.id.optionsGridView)));
            assertEquals(Arrays.asList(BUTTONS), shown(home));
            tap(home, BUTTONS[f]);
            // Taps the next feature straight after the first, before the first screen has been
            // consumed.
            tap(home, BUTTONS[(f + 1) % BUTTONS.length]);
            assertNotNull(BUTTONS[f], started(opens[f]));
            assertNull("second tap", started(""));
            if (limit[f] > 0) assertEquals(BUTTONS[f], limit[f], NewMainActivity.CURRENT_MAX_SELECT);
            // Only the tapped feature's switch may be on.
            for (int s = 0; s < IS.size(); s++) assertEquals(BUTTONS[f] + " " + s, s == f, IS.get(s).test(constants()));
            // The BACKGROUND format stays for every feature except mirror, picture-in-picture and
            // colour splash (indexes 0, 2 and 6).
            assertEquals(BUTTONS[f], f != 0 && f != 2 && f != 6, hasBackgroundFormat());
            assertEquals(Constants.formatResIDs.size(), constants().formatCount);
            assertEquals(BUTTONS[f], f == 1 || f == 2 ? Arrays.asList("1:1") : ASPECTS, constants().getAspects());
        }
    }

    @Test
    public void b_oneFeatureBuildOpensItAtOnceAndCloses() {
        // A build with only the blender switched on has home open the blender gallery by itself,
        // so the permission prompts appear without any tap.
        NewStartActivity home = home(null, c -> only(c, "blenders_btn"));
        deny(home, true);
        // A denial while the system would still ask shows the storage rationale; Yes asks again.
        clickYes(R.string.permission_storage_gallery);
        deny(home, false);
        // A second denial with no rationale left leads to the settings dialog, whose Yes opens the
        // app's settings.
        clickYes(R.string.permission_storage_gallery_settings);
        assertFalse("waits for the permission", home.isFinishing());
        TestSupport.grantStorage();
        // Granting and returning from settings, even with RESULT_CANCELED, must open the gallery.
        shadowOf(home).receiveResult(started(Settings.ACTION_APPLICATION_DETAILS_SETTINGS), Activity.RESULT_CANCELED, null);
        assertNotNull(started(BlenderGallery.class));
        assertTrue(home.isFinishing());
        // In a one-feature build, home finishes without ever giving its grid an adapter.
        assertNull(((RecyclerView) home.findViewById(R.id.optionsGridView)).getAdapter());
        assertEquals(2, NewMainActivity.CURRENT_MAX_SELECT);
        assertFalse(Resources.isMultiDerivats);
    }

    @Test
    public void c_settingsFaultShowsInADialogOnTheHomeGrid() {
        home(null, null);
        // The shipped settings have no fault, so the check gives an empty string and no dialog is
        // shown.
        assertEquals("", new Resources().checkSettingsConfiguration(app));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        TestSupport.resetApp();
        // The bad colour is set after create and before start, so it is in place when the CMS
        // start callback runs init().
        NewStartActivity home = home(null, c -> setting(c, "nativeHomeTitleColor", "21ZZ21"));
        assertEquals(app.getString(R.string.settings_bad_color, "nativeHomeTitleColor", "21ZZ21"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The fault is only reported: all eight buttons still show.
        assertEquals(BUTTONS.length, cells(home).size());
    }

    @Test
    public void d_galleryListsPhotosNewestFirstAndHandsOnThePicked() throws Exception {
        TestSupport.grantStorage();
        // Eleven photos, one more than free edit's limit of ten.
        List<String> newestFirst = photos(11);
        FreeHandGallery g = gallery(home(null, null), "free_edit_btn", FreeHandGallery.class);
        // The progress bar shows while the photos load and is hidden once they have loaded.
        assertEquals(View.VISIBLE, progressWhileLoading);
        assertEquals(View.GONE, g.progressBar.getVisibility());
        assertEquals(View.GONE, g.findViewById(R.id.imgNoMedia).getVisibility());
        assertEquals(4, columns(g.findViewById(R.id.gridGallery)));
        List<View> cells = cells(g);
        View ok = g.findViewById(R.id.btnGalleryOk);
        // A second tap on a selected cell unselects it, and the OK button hides again when nothing
        // is selected.
        cells.get(0).performClick();
        assertEquals(View.VISIBLE, ok.getVisibility());
        cells.get(0).performClick();
        assertEquals(View.GONE, ok.getVisibility());
        for (View cell : cells) cell.performClick();
        // Tapping all eleven cells shows one toast, for the photo past the limit; the first ten
        // stay selected.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.MoreThenXPhotosSelectedMessage), ShadowToast.getTextOfLatestToast());
        ok.performClick();
        handedOn(newestFirst.subList(0, 10).toArray(new String[0]));
        assertTrue(g.isFinishing());

        TestSupport.resetApp();
        // Mirror's limit is one, so a single tap hands the photo on at once without OK.
        cells(gallery(home(null, null), "mirrors_btn", MirrorGallery.class)).get(1).performClick();
        handedOn(newestFirst.get(1));
    }

    @Test
    public void e_cameraPhotoIsAddedAndSelected() throws Exception {
        TestSupport.grantStorage();
        FreeHandGallery g = gallery(home(null, null), "free_edit_btn", FreeHandGallery.class);
        // With no photos on storage, the no-media image shows.
        assertEquals(View.VISIBLE, g.findViewById(R.id.imgNoMedia).getVisibility());
        View camera = g.findViewById(R.id.btnCamera);
        camera.performClick();
        // A second tap on the camera button must not start a second capture.
        camera.performClick();
        Intent cancelled = started(MediaStore.ACTION_IMAGE_CAPTURE);
        assertNull("second tap", started(""));
        File empty = cameraFile(cancelled);
        // The gallery creates the output file before the camera app runs and deletes it if the
        // capture is cancelled.
        assertTrue(empty.exists());
        shadowOf(g).receiveResult(cancelled, Activity.RESULT_CANCELED, null);
        assertFalse(empty.exists());

        camera.performClick();
        Intent shot = started(MediaStore.ACTION_IMAGE_CAPTURE);
        try (OutputStream os = new FileOutputStream(cameraFile(shot))) {   // what the camera app does
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        // The result arrives while the gallery is paused, as it would after the camera app
        // returns.
        galleryCtl.pause();
        shadowOf(g).receiveResult(shot, Activity.RESULT_OK, null);
        galleryCtl.resume();
        TestSupport.idle();
        assertEquals(View.GONE, g.findViewById(R.id.imgNoMedia).getVisibility());
        // The new photo becomes the grid's only cell and is already selected, so OK hands it on at
        // once.
        assertEquals(1, cells(g).size());
        g.findViewById(R.id.btnGalleryOk).performClick();
        handedOn(cameraFile(shot).getPath());
    }

    @Test
    public void f_storagePermissionIsAskedAgainOrSentToSettingsThenTheGalleryOpens() {
        NewStartActivity home = home(null, null);
        tap(home, "free_edit_btn");
        // Without the storage permission, the tap asks for it instead of opening the gallery.
        assertNull(started(FreeHandGallery.class));
        ShadowActivity.PermissionsRequest asked = deny(home, true);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        clickYes(R.string.permission_storage_gallery);
        // Yes on the rationale makes a new request, not a repeat of the old one.
        assertNotSame(asked, deny(home, false));
        clickYes(R.string.permission_storage_gallery_settings);
        Intent settings = started(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        TestSupport.grantStorage();
        shadowOf(home).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertNotNull(started(FreeHandGallery.class));
    }

    @Test
    public void g_sharedImageStartsTheAppWithItPreselected() throws Exception {
        TestSupport.grantStorage();
        File shared = new File(photos(2).get(1));
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        // The manifest must route an image share to the launcher.
        String taker = app.getPackageManager().queryIntentActivities(send, 0).get(0).activityInfo.name;
        assertEquals(NewStartActivity.class.getName(), taker);
        FreeHandGallery g = gallery(home(send.setClassName(app, taker), null), "free_edit_btn", FreeHandGallery.class);
        // OK is pressed without any tap, so the shared photo must arrive already selected.
        g.findViewById(R.id.btnGalleryOk).performClick();
        handedOn(shared.getPath());
    }

    @Test
    public void h_backFromAGalleryReturnsHomeAndInAOneFeatureBuildExits() {
        TestSupport.grantStorage();
        NewStartActivity home = home(null, null);
        PipGallery pip = gallery(home, "picture_in_picture_btn", PipGallery.class);
        // Home is stopped while the gallery is on top and restarted after Back, as the activity
        // stack would do.
        homeCtl.pause().stop();
        pip.onBackPressed();
        assertTrue(pip.isFinishing());
        homeCtl.restart().start().resume();
        TestSupport.idle();
        // Coming back home restores the shipped settings that picture-in-picture had narrowed.
        assertTrue(constants().isMirror() && hasBackgroundFormat() && constants().getAspects().equals(ASPECTS));
        tap(home, "blenders_btn");
        assertNotNull(started(BlenderGallery.class));

        TestSupport.resetApp();
        NewStartActivity single = home(null, c -> only(c, "color_splash_btn"));
        // In a one-feature build, the gallery is opened from home's own start.
        ColorSplashGallery splash = open(ColorSplashGallery.class);
        splash.onBackPressed();
        // Back from the only gallery closes home too and starts nothing else.
        assertTrue(single.isFinishing() && splash.isFinishing());
        assertNull(started(""));
    }

    @Test
    public void blenderHandsOnAtItsLimitOfTwo() throws Exception {
        TestSupport.grantStorage();
        List<String> newestFirst = photos(3);
        List<View> cells = cells(gallery(home(null, null), "blenders_btn", BlenderGallery.class));
        cells.get(0).performClick();
        // After one of the blender's two photos, nothing is handed on yet.
        assertNull(started(""));
        cells.get(1).performClick();
        handedOn(newestFirst.get(0), newestFirst.get(1));
    }

    @Test
    public void resetSettingsBringsBackTheShippedDefaults() {
        constants().setPip(false);
        // Everything resetSettings must restore is emptied first.
        constants().getAspects().clear();
        Constants.formatResIDs.clear();
        Constants.resetSettings();
        Constants c = constants();
        // Every feature switch is on, single photo is off and background is on.
        assertTrue(IS.stream().allMatch(on -> on.test(c)) && !c.isSinglePhoto() && c.isBackground() && hasBackgroundFormat());
        assertEquals(Constants.formatResIDs.size(), c.formatCount);
        assertEquals(ASPECTS, c.getAspects());
        // An unknown key reads as null.
        assertNull(c.getValue("noSuchSetting"));
    }

    @Test
    public void eachKindOfSettingsFaultGetsItsLine() {
        setting(constants(), "nativeGalleryCtaBgdColor", "nope");
        String badColour = app.getString(R.string.settings_bad_color, "nativeGalleryCtaBgdColor", "nope");
        Context noCollageArt = without("collage_btn");
        // Faults are joined by newlines, with the colour line first and then the missing-drawable
        // line, which gives the feature name and the drawable name.
        assertEquals(badColour + "\n" + app.getString(R.string.settings_missing_drawable, "collage", "collage_btn"),
                new Resources().checkSettingsConfiguration(noCollageArt));
        constants().setCollage(false);
        // A disabled feature's drawable is not checked.
        assertEquals(badColour, new Resources().checkSettingsConfiguration(noCollageArt));
    }

    private Constants constants() {
        return Constants.getInstance(app);
    }

    /** Starts the launcher; beforeInit sets the settings as a build would: after onCreate's resetSettings, before the
     * CMS start callback hides the loading screen and runs init(). */
    private NewStartActivity home(Intent intent, Consumer<Constants> beforeInit) {
        homeCtl = Robolectric.buildActivity(NewStartActivity.class, intent).create();
        if (beforeInit != null) beforeInit.accept(constants());
        homeCtl.start().postCreate(null).resume().visible();
        TestSupport.idle();
        return homeCtl.get();
    }

    /** Photos on the device's storage; their paths newest first. */
    private static List<String> photos(int count) throws IOException {
        List<String> newestFirst = new ArrayList<>();
        // Photo i gets a last argument of 1,000,000 * (i + 1) and is inserted at the front. For
        // example, count 3 gives the paths of 2.png, 1.png and 0.png, in that order.
        for (int i = 0; i < count; i++) newestFirst.add(0, TestSupport.photo(i + ".png", Color.GRAY, 4, 4, 1_000_000L * (i + 1)).getPath());
        return newestFirst;
    }

    private static void only(Constants c, String button) {
        // Every switch is set, so only the named button's feature stays on.
        for (int i = 0; i < BUTTONS.length; i++) SET.get(i).accept(c, BUTTONS[i].equals(button));
    }

    /** A value as if the settings resource held it (Constants has no setter for values). */
    private static void setting(Constants c, String key, String value) {
        ReflectionHelpers.<Map<String, String>>getField(c, "values").put(key, value);
    }

    /** The app's context as if it shipped without the named drawable. */
    private Context without(String drawable) {
        android.content.res.Resources r = app.getResources();
        // Shares the app's assets, metrics and configuration, and differs only in getIdentifier.
        android.content.res.Resources res = new android.content.res.Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                // Returns 0, the lookup's "no such resource" value, for the hidden name only.
                return name.equals(drawable) ? 0 : super.getIdentifier(name, type, pkg);
            }
        };
        return new ContextWrapper(app) {
            @Override
            public android.content.res.Resources getResources() {
                return res;
            }
        };
    }

    private static boolean hasBackgroundFormat() {
        // A format counts as background when its pair's second value is TelmeLix.BACKGROUND.
        return Constants.formatResIDs.stream().anyMatch(p -> p.second == TelmeLix.BACKGROUND);
    }

    private static int columns(View grid) {
        return ((GridLayoutManager) ((RecyclerView) grid).getLayoutManager()).getSpanCount();
    }

    /** The cells of a screen's grid (gallery or home), all laid out. */
    private static List<View> cells(Activity screen) {
        View gallery = screen.findViewById(R.id.gridGallery);
        // Screens without a gallery grid fall back to the home grid.
        RecyclerView grid = (RecyclerView) (gallery != null ? gallery : screen.findViewById(R.id.optionsGridView));
        // Exactly 1080 px wide with a height spec of 0, which is UNSPECIFIED, so the grid grows to
        // lay out every cell.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        grid.layout(0, 0, 1080, grid.getMeasuredHeight());
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) cells.add(grid.getChildAt(i));
        return cells;
    }

    private static List<String> shown(NewStartActivity home) {
        List<String> names = new ArrayList<>();
        for (View cell : cells(home)) {
            ImageView logo = cell.findViewById(R.id.itemLogo);
            // Names each cell by the entry name of the drawable its logo was created from, such as
            // "collage_btn".
            names.add(home.getResources().getResourceEntryName(shadowOf(logo.getDrawable()).getCreatedFromResId()));
        }
        return names;
    }

    private static void tap(NewStartActivity home, String button) {
        // Finds the cell by name, so a change of order in the grid does not change which feature
        // is tapped.
        cells(home).get(shown(home).indexOf(button)).findViewById(R.id.itemLogo).performClick();
    }

    private <T extends NewMainActivity> T gallery(NewStartActivity home, String button, Class<T> type) {
        tap(home, button);
        return open(type);
    }

    /** Opens the gallery just started, noting whether its progress shows while the photos load. */
    private <T extends NewMainActivity> T open(Class<T> type) {
        Intent intent = started(type);
        assertNotNull(type.getSimpleName(), intent);
        // Only created here, so that the progress bar can be read before start loads the photos.
        ActivityController<T> ctl = Robolectric.buildActivity(type, intent).create();
        progressWhileLoading = ctl.get().progressBar.getVisibility();
        galleryCtl = ctl.start().postCreate(null).resume().visible();
        TestSupport.idle();
        return ctl.get();
    }

    /** The next screen started that is `what` (class or action), passing over others (the permission prompt). */
    private Intent started(Object what) {
        // A class is matched against the intent's component class name; a string is matched
        // against the action.
        String name = what instanceof Class ? ((Class<?>) what).getName() : (String) what;
        // Each intent read is removed from the queue, including any that are passed over. Called
        // with "", it reads through the whole queue.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            if (name.equals(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction())) return i;
        return null;
    }

    /** The user denies the last request; rationale: whether the system would still ask. */
    private ShadowActivity.PermissionsRequest deny(Activity screen, boolean rationale) {
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // Sets whether the system would still show a rationale before delivering the denial, since
        // the screen decides its dialog from that.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, rationale);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        return asked;
    }

    private void clickYes(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checks the dialog's text before pressing Yes, so the wrong prompt fails here.
        assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /** The gallery handed these photos on to the editor. */
    private void handedOn(String... paths) {
        Intent editor = started(EditorActivity.class);
        // The paths must arrive both as the editor intent's "all_path" extra and in
        // TelmeLix.allPaths.
        assertArrayEquals(paths, editor.getStringArrayExtra("all_path"));
        assertArrayEquals(paths, TelmeLix.allPaths);
    }

    private File cameraFile(Intent capture) {
        // Resolves the capture's output URI by its last path segment through AndroidFileIO.
        return new AndroidFileIO(app).returnFile(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
    }
}
