/*
 * Robolectric tests that drive the app's screens with ActivityController and clicks while
 * CMSMain's offer and reset calls make ads available or withdraw them. They check the loading
 * overlay, banner placement, native ad content and layout weights, when an interstitial lets a
 * screen finish, and where ad rows fall in a long dialog list. setUp writes nine small photos; the
 * last one's file URI is the image of every native ad. launch starts home, again simulates coming
 * back to a screen, collage walks home to the finish screen, and back presses back and checks when
 * the screen finishes. settings reaches Constants' private map by reflection, so tests can change
 * settings after the singleton exists.
 */
package com.telmeLix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.*;

import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.models.ads.CMSAd;
import com.telmeLix.adapters.NativeAdapter;
import com.telmeLix.customComponents.CollageBackgroundDialog;
import com.telmeLix.galleries.*;
import com.telmeLix.helpers.appHelpers.TelmeLix;
import com.telmeLix.models.Constants;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;
import java.util.function.Consumer;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static com.telmeLix.TestSupport.idle;
import static com.telmeLix.UIApplication.checkForNative;
import static com.telmeLix.UIApplication.getNativeColor;
import static com.telmeLix.TestSupport.next;
import static com.telmeLix.TestSupport.resetApp;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Loading screen, banners, native ads and interstitials, with ads handed to the CMS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * After setUp this is the file URI of p8.png, the last photo written.
     */
    private String pic;

    @Before
    public void setUp() throws Exception {
        resetApp();
        TestSupport.grantStorage();
        // Nine photos, each filled with its own colour 0xFF00FF00 + i.
        for (int i = 0; i < 9; i++)
            pic = "file://" + TestSupport.photo("p" + i + ".png", 0xFF00FF00 + i, 8, 8, 1000 + i);
    }

    @Test
    public void loadingShowsUntilCmsReportsAndNeverStaysUp() throws Exception {
        ActivityController<NewStartActivity> c = Robolectric.buildActivity(NewStartActivity.class).create();
        NewStartActivity home = c.get();
        // After create alone, the overlay is up and the grid has no adapter. A full start and
        // resume plus idle removes the overlay and fills eight tiles.
        assertEquals("loading, 0 tiles", state(home));
        c.start().postCreate(null).resume();
        idle();
        assertEquals("8 tiles", state(home));
        // a CMS restart shows it again only with showLoadingAfterCMSRestart YES; the timeout hides it
        home.cmsStarted();
        assertFalse(loading(home));
        settings().put("showLoadingAfterCMSRestart", "YES");
        home.cmsStarted();
        assertTrue(loading(home));
        later(9000);
        assertFalse(loading(home));

        // with a start interstitial, init waits until it is hidden
        resetApp();
        CMSMain.offerInterstitial("app_start");
        home = Robolectric.buildActivity(NewStartActivity.class).create().start().get();
        getInstrumentation().callActivityOnResume(home);
        // Runs one main-looper task at a time, so the state can be read at the exact moment
        // LOADING_HIDE turns true: at that point the grid is still empty.
        while (!TelmeLix.LOADING_HIDE)
            shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("0 tiles", state(home));
        idle();
        assertEquals("8 tiles", state(home));

        // a CMS that never reports: the timeout closes it and the grid builds
        resetApp();
        CMSMain.reset();
        home = launch().get();
        assertEquals("loading, 0 tiles", state(home));
        // With no report from CMSMain, only the passing time closes the overlay and builds the
        // grid.
        later(9000);
        assertEquals("8 tiles", state(home));
    }

    @Test
    public void bannerShowsInEveryAdViewAndHidesWhenUnavailable() {
        View banner = new FrameLayout(RuntimeEnvironment.getApplication());
        CMSMain.offerBanner("banner", (ViewGroup) banner);
        NewStartActivity home = again(launch()); // the first resume reports only the start
        List<Activity> screens = new ArrayList<>(Arrays.asList(home));
        // The banner is one View that moves between screens: each screen, as it opens, must have
        // become its parent's owner through R.id.adView.
        screens.addAll(collage(home, a -> assertSame(a.findViewById(R.id.adView), banner.getParent())));

        CMSMain.reset();
        // After the reset, each screen keeps its banner visible until a pause and resume makes it
        // check again; a.toString() names the failing screen.
        for (Activity a : screens) {
            assertEquals(VISIBLE, a.findViewById(R.id.adView).getVisibility());
            getInstrumentation().callActivityOnPause(a);
            getInstrumentation().callActivityOnResume(a);
            idle();
            assertEquals(a.toString(), GONE, a.findViewById(R.id.adView).getVisibility());
        }
    }

    @Test
    public void nativeAdsOnHomeGalleryAndFinish() {
        CMSMain.offerNativeAd(new CMSAd("a1", "Best photo editor of the whole year", "Install", pic, pic));
        ActivityController<NewStartActivity> hc = launch();
        NewStartActivity home = again(hc);
        View ad = home.findViewById(R.id.nativeAd), logo = home.findViewById(R.id.logoPreview);
        TextView title = (TextView) home.findViewById(R.id.txtNativeAdTitle), cta = (TextView) home.findViewById(R.id.txtNativeAdButtonTitle);
        assertEquals(Arrays.asList(VISIBLE, GONE, VISIBLE), Arrays.asList(ad.getVisibility(), logo.getVisibility(),
                home.findViewById(R.id.llNativeItemRoot).getVisibility()));
        GradientDrawable shape = (GradientDrawable) cta.getBackground();
        // The 36-character title is cut after 24 characters and given "...". The call-to-action is
        // white on 0xFF3F51B5, with rounded corners.
        assertEquals(Arrays.asList("Best photo editor of the...", 0xFF212121, "Install", 0xFFFFFFFF, 0xFF3F51B5),
                Arrays.asList(text(title), title.getCurrentTextColor(), text(cta), cta.getCurrentTextColor(), shape.getColor().getDefaultColor()));
        assertTrue(shape.getCornerRadii()[0] > 0);
        // a click asks for a new ad
        CMSMain.offerNativeAd(new CMSAd("a2", "Second", "Open", pic, pic));
        // With a2 offered, clicking the ad loads the next ad into the same views.
        title.performClick();
        assertEquals("Second", text(title));
        // the eraser gallery opens over home, which stops and drops the used ad
        tile(home, 7).performClick();
        hc.pause().stop();
        assertEquals(Arrays.asList(GONE, VISIBLE), Arrays.asList(ad.getVisibility(), logo.getVisibility()));
        Activity gallery = next(home, BgdEraserGallery.class);
        // Position 8 of the eraser gallery grid is the native row, which shows the current ad in
        // the dark title colour.
        TextView row = (TextView) cell(rv(gallery, R.id.gridGallery), 8).findViewById(R.id.pickNativeTitle);
        assertEquals(Arrays.asList("Second", 0xFF212121), Arrays.asList(text(row), row.getCurrentTextColor()));
        cell(rv(gallery, R.id.gridGallery), 0).performClick();
        Activity erase = next(gallery, EraseBackgroundActivity.class);
        erase.findViewById(R.id.next).performClick();
        Activity finish = next(erase, FinishActivity.class);
        assertEquals(VISIBLE, finish.findViewById(R.id.nativeAd).getVisibility());
        assertEquals("Second", text(finish.findViewById(R.id.txtNativeAdTitle)));
        // With an ad, the finish screen splits its weight 0.8 to the ad and 1.2 to the container.
        assertEquals(0.8f, ((LinearLayout.LayoutParams) finish.findViewById(R.id.nativeAd).getLayoutParams()).weight, 0);
        assertEquals(1.2f, ((LinearLayout.LayoutParams) finish.findViewById(R.id.Container).getLayoutParams()).weight, 0);
    }

    @Test
    public void interstitialsCloseScreensOnlyWhenHidden() {
        ActivityController<NewStartActivity> hc = launch();
        NewStartActivity home = hc.get();
        List<Activity> s = collage(home, a -> { });
        Activity chooser = s.get(0), finish = s.get(3);
        // after a save and after a share the finish interstitial shows (the stand-in then has it no more)
        CMSMain.offerInterstitial("finish");
        // mainOption5 and mainOption6 are the save and share actions named in the test's comment.
        // Each uses up the offered finish interstitial, and neither closes the finish screen.
        finish.findViewById(R.id.mainOption5).performClick();
        idle();
        assertFalse(CMSMain.isADreadyForActionID(finish, "finish"));
        CMSMain.offerInterstitial("finish");
        finish.findViewById(R.id.mainOption6).performClick();
        // Delivers RESULT_OK for the share intent the finish screen started, as if the user had
        // come back from sharing.
        shadowOf(finish).receiveResult(shadowOf(finish).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertFalse(CMSMain.isADreadyForActionID(finish, "finish") || finish.isFinishing());
        cell(rv(chooser, R.id.collageGridView), 0).performClick();
        ActivityController<NewCollageGallery> gc = Robolectric.buildActivity(NewCollageGallery.class, shadowOf(chooser).getNextStartedActivity()).setup();
        // the back ad shown on coming back from the editor leaves the gallery open
        TelmeLix.backFromEditor = true;
        CMSMain.offerInterstitial("back");
        assertFalse(again(gc).isFinishing());
        // The back ad was used on resume, so this back finishes the gallery at once.
        back(gc.get(), null);
        cell(rv(chooser, R.id.collageGridView), 0).performClick();
        back(next(chooser, NewCollageGallery.class), "back");
        back(chooser, "back");
        // Home uses the app_exit interstitial instead; after a reset, no ad is offered and home
        // closes immediately.
        back(home, "app_exit");
        resetApp();
        back(launch().get(), null);
    }

    @Test
    public void withNoAdEveryScreenRuns() {
        ActivityController<NewStartActivity> hc = launch();
        NewStartActivity home = again(hc);
        // With no native ad, home shows the logo in the ad's place.
        assertEquals(Arrays.asList(VISIBLE, GONE), Arrays.asList(home.findViewById(R.id.logoPreview).getVisibility(),
                home.findViewById(R.id.nativeAd).getVisibility()));
        List<Class<? extends Activity>> opens = Arrays.asList(FreeHandGallery.class, BlenderGallery.class, MirrorGallery.class,
                PipGallery.class, FaceSwapGallery.class, ColorSplashGallery.class, ChoseCollageActivity.class, BgdEraserGallery.class);
        // Tags 0 to 7 open the screens in the opens list's order; each closes at once on back, and
        // again returns to home.
        for (int tag = 0; tag < 8; tag++) {
            tile(home, tag).performClick();
            back(next(home, opens.get(tag)), null);
            again(hc);
        }
        List<Activity> s = collage(home, a -> assertFalse(a.isFinishing()));
        Activity editor = s.get(2), finish = s.get(3);
        // the background dialog's ad slot becomes an empty item
        editor.findViewById(R.id.background).performClick();
        CollageBackgroundDialog dialog = (CollageBackgroundDialog) ShadowDialog.getLatestDialog();
        // Focus is given by hand, and the grid is read at position 12 and then given 20 ms. With
        // no ad to show, the ad slot is then replaced by an EmptyItem.
        dialog.onWindowFocusChanged(true);
        idle();
        RecyclerView rows = (RecyclerView) dialog.findViewById(R.id.dialogGridView);
        cell(rows, 12);
        later(20);
        assertTrue(((NativeAdapter) rows.getAdapter()).getData().get(12) instanceof NativeAdapter.EmptyItem);
        dialog.dismiss();
        assertEquals(GONE, finish.findViewById(R.id.nativeAd).getVisibility());
        // Without an interstitial, the save action also leaves the finish screen open.
        finish.findViewById(R.id.mainOption5).performClick();
        idle();
        assertFalse(finish.isFinishing());
    }

    /** The app with a palette of 120 colours. */
    public static class LongPaletteApp extends UIApplication {
        /**
         * Cached, so every call returns the same Resources; only R.array.palette is replaced, by
         * 120 copies of one colour.
         */
        private Resources res;

        @Override
        public Resources getResources() {
            Resources b = super.getResources();
            return res != null ? res : (res = new Resources(b.getAssets(), b.getDisplayMetrics(), b.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return id == R.array.palette ? Collections.nCopies(120, "#123456").toArray(new String[0]) : super.getStringArray(id);
                }
            });
        }
    }

    @Test
    @Config(application = LongPaletteApp.class)
    public void nativeRulesAndAdRowsInALongDialogList() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Map<String, String> s = settings();
        // A key with no setting allows native ads; nativeHome set to NO forbids them.
        assertTrue(checkForNative("nativeNowhere", c));
        s.put("nativeHome", "NO");
        assertFalse(checkForNative("nativeHome", c));
        // Without a setting the colour is opaque white. A six-digit hex value gets full alpha, and
        // nativeTextColor wins over nativeAdsTextColor. An unparseable nativeTextColor gives
        // white, not the nativeAdsTextColor value.
        assertEquals(0xFFFFFFFF, getNativeColor(c));
        s.put("nativeAdsTextColor", "00FF00");
        assertEquals(0xFF00FF00, getNativeColor(c));
        s.put("nativeTextColor", "0000FF");
        assertEquals(0xFF0000FF, getNativeColor(c));
        s.put("nativeTextColor", "nocolour");
        assertEquals(0xFFFFFFFF, getNativeColor(c));
        // the colour dialog (6 columns) has an ad row after 2 rows, then after every 8 rows; it spans the row
        CMSMain.offerNativeAd(new CMSAd("a1", "Ad", "Open", pic, pic));
        DialogActivity d = Robolectric.buildActivity(DialogActivity.class, new Intent().putExtra("type", TelmeLix.BACKGROUND)).setup().get();
        d.onWindowFocusChanged(true);
        idle();
        RecyclerView rows = rv(d, R.id.dialogGridView);
        List<Object> data = ((NativeAdapter) rows.getAdapter()).getData();
        List<Integer> ads = new ArrayList<>();
        for (int i = 0; i < data.size(); i++)
            if (data.get(i) instanceof NativeAdapter.NativeAdItem)
                ads.add(i);
        // With 6 columns, the first ad comes after 2 rows (12 items) at index 12. Each later ad
        // comes after 8 rows (48 items): 12 + 1 + 48 = 61, then 61 + 1 + 48 = 110.
        assertEquals(Arrays.asList(12, 61, 110), ads);
        assertEquals("Ad", text(cell(rows, 12).findViewById(R.id.txtNativeAdTitle)));
        // A span of 6 means the ad row takes the whole row.
        assertEquals(6, ((GridLayoutManager) rows.getLayoutManager()).getSpanSizeLookup().getSpanSize(110));
    }

    /** Home's collage tile, a collage, a photo, OK, next: chooser, gallery, editor and finish, each checked on opening. */
    private static List<Activity> collage(NewStartActivity home, Consumer<Activity> check) {
        // Tag 6 is the collage tile. Position 0 is picked in both the chooser and the gallery, and
        // OK opens the editor.
        tile(home, 6).performClick();
        Activity chooser = next(home, ChoseCollageActivity.class);
        check.accept(chooser);
        cell(rv(chooser, R.id.collageGridView), 0).performClick();
        Activity gallery = next(chooser, NewCollageGallery.class);
        check.accept(gallery);
        cell(rv(gallery, R.id.gridGallery), 0).performClick();
        gallery.findViewById(R.id.btnGalleryOk).performClick();
        Activity editor = next(gallery, CollageEditorActivity.class);
        check.accept(editor);
        editor.findViewById(R.id.next).performClick();
        Activity finish = next(editor, FinishActivity.class);
        check.accept(finish);
        return Arrays.asList(chooser, gallery, editor, finish);
    }

    /** Pauses and resumes the screen, as on coming back to it. */
    private static <T extends Activity> T again(ActivityController<T> c) {
        // A pause then resume makes the activity run its resume-time ad checks again; idle lets
        // their posted work finish.
        c.pause().resume();
        idle();
        return c.get();
    }

    private static ActivityController<NewStartActivity> launch() {
        // setup runs create, start, postCreate, resume and makes the activity visible.
        ActivityController<NewStartActivity> c = Robolectric.buildActivity(NewStartActivity.class).setup();
        idle();
        return c;
    }

    /** Back as the system delivers it: with an interstitial the screen closes only once the ad is hidden. */
    private static void back(Activity a, String ad) {
        if (ad != null)
            CMSMain.offerInterstitial(ad);
        a.onBackPressed();
        // With an ad offered, the screen must not finish until the looper has run; without one it
        // finishes straight away. Either way it must finish after idle.
        assertEquals(a.toString(), ad == null, a.isFinishing());
        idle();
        assertTrue(a.isFinishing());
    }

    private static void later(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Whether the loading screen is up, and how many feature tiles the home grid has. */
    private static String state(Activity home) {
        RecyclerView.Adapter<?> a = rv(home, R.id.optionsGridView).getAdapter();
        return (loading(home) ? "loading, " : "") + (a == null ? 0 : a.getItemCount()) + " tiles";
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static boolean loading(Activity a) {
        // The overlay is a view added to the content frame beside the layout, so more than one
        // child means it is up.
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildCount() > 1;
    }

    private static RecyclerView rv(Activity a, int id) {
        return (RecyclerView) a.findViewById(id);
    }

    private static View tile(NewStartActivity home, int tag) {
        RecyclerView g = rv(home, R.id.optionsGridView);
        // Looks through the first eight cells for the logo whose tag equals the int given; the tag
        // compares as a boxed Integer.
        for (int i = 0; i < 8; i++) {
            View logo = cell(g, i).findViewById(R.id.itemLogo);
            if (logo.getTag().equals(tag))
                return logo;
        }
        throw new AssertionError("no tile " + tag);
    }

    /** The laid-out item at position. */
    private static View cell(RecyclerView g, int position) {
        // 6000 px of height lays out enough rows for the positions these tests read, such as 12
        // and 110 in the dialog lists.
        g.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(6000, MeasureSpec.EXACTLY));
        g.layout(0, 0, 1080, 6000);
        return g.findViewHolderForAdapterPosition(position).itemView;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> settings() throws Exception {
        // Returns the live map, so a put changes what getValue returns. The feature flags are read
        // only in Constants' constructor and don't change.
        Field f = Constants.class.getDeclaredField("values");
        f.setAccessible(true);
        return (Map<String, String>) f.get(Constants.getInstance(RuntimeEnvironment.getApplication()));
    }
}
