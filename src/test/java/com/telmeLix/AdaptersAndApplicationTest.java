/*
 * Robolectric tests that bind DialogAdapter and TextColorAdapter into one 4-column RecyclerView
 * laid out at 1080×1080, then read back which cells show the check mark, which image each cell
 * holds and what a tap reports. Two more tests read UIApplication's screen size, scale and online
 * check under configured screen qualifiers. The tests set the TelmeLix static selections
 * (CURRENT_BACKGROUND, SELECTED_DRAW_COLOR and others) directly, so setUp calls
 * TestSupport.resetApp before each test. item, dialog and colours build the fixture data, and
 * marks runs the layout pass that cell and shown need before they can read a view holder.
 */
package com.telmeLix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.telmeLix.adapters.DialogAdapter;
import com.telmeLix.adapters.TextColorAdapter;
import com.telmeLix.customComponents.CustomGridInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.telmeLix.helpers.appHelpers.TelmeLix.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Dialog grid and text-colour adapters; the application's screen and network helpers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdaptersAndApplicationTest {
    /**
     * COLORS and RES are indexed by the item number n given to item, so n can only be 0 to 3. Item
     * 0 gets colour 0, which is fully transparent.
     */
    static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00;
    static final int[] COLORS = {0, RED, BLUE, GREEN};
    static final int[] RES = {R.drawable.frame_texture_dots, R.drawable.frame_texture_stripes, R.drawable.collages_1x2, R.drawable.logo};
    RecyclerView grid;
    /**
     * The last item and id that dialog's tap listener received.
     */
    CustomGridInfo tapped;
    int tappedId;
    /**
     * The value colours' listener returns, which tells the adapter whether to accept the tapped
     * colour.
     */
    boolean accept;
    /**
     * Every colour TextColorAdapter asked about, in order, whether or not it was accepted.
     */
    final List<Integer> asked = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.resetApp();
        // With false, TextColorAdapter follows CURRENT_TEXT_COLOR; the outline test sets it to
        // true to make it follow CURRENT_OUTLINE_COLOR.
        EditorActivity.outlineSettings = false;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        grid = new RecyclerView(activity);
        // Four columns, so up to four items fit in one row of the 1080-pixel grid.
        grid.setLayoutManager(new GridLayoutManager(activity, 4));
        activity.setContentView(grid);
    }

    /**
     * Every field comes from n. An item built with n = 1 has id 51, value "1", colour RED and
     * resource RES[1], so setting a current value to item 1's value should put the mark at item
     * 1's position.
     */
    static CustomGridInfo item(int type, int n) {
        CustomGridInfo i = new CustomGridInfo();
        i.type = type;
        i.id = 50 + n;
        i.redniBroj = n;
        i.value = String.valueOf(n);
        i.color = COLORS[n];
        i.resource = RES[n];
        return i;
    }

    /** Dialog grid of items n, each with a bitmap in bitmapArray; records a tap. */
    DialogAdapter dialog(int myType, int itemType, boolean palette, int... ns) {
        ArrayList<Object> data = new ArrayList<>();
        DialogAdapter adapter = new DialogAdapter((Activity) grid.getContext(), myType, palette, data, (o, id) -> {
            tapped = o;
            tappedId = id;
            return true;
        });
        for (int n : ns) {
            data.add(item(itemType, n));
            // bitmapArray runs parallel to data by position. Tests can null or recycle an entry
            // afterwards to reach the placeholder path.
            adapter.bitmapArray.add(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        }
        return adapter;
    }

    TextColorAdapter colours() {
        ArrayList<CustomGridInfo> data = new ArrayList<>();
        for (int n = 1; n <= 3; n++) data.add(item(COLOR, n));
        // ArrayList.add returns true, so the listener always records the colour and then returns
        // accept. A refused tap therefore still shows up in asked.
        return new TextColorAdapter(grid.getContext(), data, c -> asked.add(c) && accept);
    }

    /** Binds the adapter (null: lays out the current one again); 1 per position where the check mark shows. */
    String marks(RecyclerView.Adapter<?> adapter) {
        if (adapter != null) grid.setAdapter(adapter);
        // An exact 1080 spec in both directions makes the grid lay out its children, so
        // findViewHolderForAdapterPosition finds a holder for every position.
        int side = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY);
        grid.measure(side, side);
        grid.layout(0, 0, 1080, 1080);
        StringBuilder s = new StringBuilder();
        // One character per position: "01" means only position 1 shows the mark.
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++)
            s.append(cell(i, R.id.imgCheckDialog).getVisibility() == View.VISIBLE ? 1 : 0);
        return s.toString();
    }

    /**
     * Works only after marks has laid the grid out; before that there is no view holder at the
     * position.
     */
    ImageView cell(int position, int id) {
        return (ImageView) grid.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    Bitmap shown(int position) {
        return ((BitmapDrawable) cell(position, R.id.imgQueue).getDrawable()).getBitmap();
    }

    /** Swatch in the mask's shape: the colour inside, transparent at the rounded corner. */
    void assertSwatch(int color, int position) {
        Bitmap swatch = shown(position);
        assertEquals(color, swatch.getPixel(60, 60));
        // The unsigned shift by 24 leaves just the alpha byte, from 0 to 255.
        assertEquals(0, swatch.getPixel(0, 0) >>> 24);
    }

    int placeholder(int position) { // drawable id the image came from, 0 for a bitmap
        return shadowOf(cell(position, R.id.imgQueue).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void dialogAdapterDrawsSwatchesBitmapsAndLoadedThumbnailsAndReportsTaps() {
        // Items 1 and 2 are RED and BLUE. With the background set to BLUE, only position 1 is
        // marked, giving "01".
        CURRENT_BACKGROUND = BLUE;
        assertEquals("01", marks(dialog(BACKGROUND, COLOR, false, 1, 2)));
        assertSwatch(RED, 0);
        assertSwatch(BLUE, 1);
        // Position 0 holds item 1, so the tap reports colour RED and id 50 + 1.
        cell(0, R.id.imgQueue).performClick();
        assertEquals(RED, tapped.color);
        assertEquals(50 + 1, tappedId);

        DialogAdapter filters = dialog(FILTER, FILTER, false, 0, 1, 2);
        // filterPosition marks position 0 → "100". The null bitmap at 1 and the recycled one at 2
        // both fall back to the no_picture drawable, while the intact bitmap at 0 is shown as the
        // same object.
        filters.filterPosition = 0;
        filters.bitmapArray.set(1, null);
        filters.bitmapArray.get(2).recycle();
        assertEquals("100", marks(filters));
        assertSame(filters.bitmapArray.get(0), shown(0));
        assertEquals(R.drawable.no_picture, placeholder(1));
        assertEquals(R.drawable.no_picture, placeholder(2));

        marks(dialog(STICKERS, STICKERS, false, 2));
        // The sticker thumbnail shows up only after pending work has run. It is then a bitmap
        // rather than a resource drawable, transparent at its corner and opaque at the centre.
        TestSupport.idle();
        assertEquals(0, placeholder(0));
        assertEquals(0, shown(0).getPixel(0, 0) >>> 24);
        assertEquals(255, shown(0).getPixel(60, 60) >>> 24);
    }

    @Test
    public void dialogAdapterMarksTheCurrentChoiceOfEachType() {
        // After the reset, the current background matches neither colour 0 nor RED, so nothing is
        // marked.
        assertEquals("00", marks(dialog(BACKGROUND, COLOR, false, 0, 1)));
        SELECTED_DRAW_COLOR = RED;
        assertEquals("01", marks(dialog(DRAW_COLOR, COLOR, false, 0, 1)));
        // With no frame resource chosen, the first frame is marked; once CURRENT_FRAME_RESOURCE is
        // RES[1], the mark moves to item 1.
        assertEquals("10", marks(dialog(FRAME, FRAME, false, 0, 1)));
        CURRENT_FRAME_RESOURCE = RES[1];
        assertEquals("01", marks(dialog(FRAME, FRAME, false, 0, 1)));
        IS_TEXTURE_SELECT = true;
        CURRENT_FRAME2_TEXTURE_RESOURCE = RES[1];
        CURRENT_FRAME2_COLOR = BLUE;
        // While a texture is selected, FRAME2 marks by texture resource (item 1). The palette
        // variant marks nothing, even though BLUE is item 2's colour. With the texture off, the
        // palette marks BLUE at position 2.
        assertEquals("010", marks(dialog(FRAME2, FRAME2, false, 0, 1, 2)));
        assertEquals("000", marks(dialog(FRAME2, FRAME2, true, 0, 1, 2)));
        IS_TEXTURE_SELECT = false;
        assertEquals("001", marks(dialog(FRAME2, FRAME2, true, 0, 1, 2)));
        // ASPECT, MIRROR and BRUSH each mark item 1 once their current value is set to 1.
        CURRENT_ASPECT = "1";
        assertEquals("01", marks(dialog(ASPECT, ASPECT, false, 0, 1)));
        CURRENT_MIRROR = 1;
        assertEquals("01", marks(dialog(MIRROR_CHOSE, MIRROR_CHOSE, false, 0, 1)));
        CURRENT_BRUSH_STROKE = 1f;
        assertEquals("01", marks(dialog(BRUSH, BRUSH, false, 0, 1)));
    }

    @Test
    public void textColorAdapterMarksTheTextColourAndMovesTheMarkOnAnAcceptedTap() {
        // Items 1 to 3 are RED, BLUE and GREEN, so text colour BLUE marks position 1. The accepted
        // tap on GREEN then moves both the mark and CURRENT_TEXT_COLOR.
        CURRENT_TEXT_COLOR = BLUE;
        accept = true;
        assertEquals("010", marks(colours()));
        assertSwatch(GREEN, 2);
        cell(2, R.id.imgQueue).performClick();
        assertEquals(Arrays.asList(GREEN), asked);
        // null keeps the bound adapter and only lays the grid out again, so the changed mark is
        // read back.
        assertEquals("001", marks(null));
        assertEquals(GREEN, CURRENT_TEXT_COLOR);
    }

    @Test
    public void textColorAdapterFollowsTheOutlineColourAndARefusalChangesNothing() {
        EditorActivity.outlineSettings = true;
        // In outline mode the mark follows the outline colour RED (position 0), even though the
        // text colour is GREEN.
        CURRENT_OUTLINE_COLOR = RED;
        CURRENT_TEXT_COLOR = GREEN;
        assertEquals("100", marks(colours()));
        // A refused tap asks about BLUE but changes neither the mark nor the outline colour. The
        // accepted tap asks again, moves the mark and leaves the text colour alone.
        cell(1, R.id.imgQueue).performClick();
        assertEquals("100", marks(null));
        assertEquals(RED, CURRENT_OUTLINE_COLOR);
        accept = true;
        cell(1, R.id.imgQueue).performClick();
        assertEquals(Arrays.asList(BLUE, BLUE), asked);
        assertEquals("010", marks(null));
        assertEquals(BLUE, CURRENT_OUTLINE_COLOR);
        assertEquals(GREEN, CURRENT_TEXT_COLOR);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void applicationMeasuresThePhoneScreenAndSeesTheNetworkGo() {
        // xxhdpi is 480 dpi with density 3, so 360×640 dp is 1080×1920 px. The diagonal is
        // hypot(1080, 1920) ≈ 2202.9 px / 480 ≈ 4.59 inches.
        assertEquals(Math.hypot(1080, 1920) / 480, UIApplication.screenInches, 0.01);
        assertEquals(UIApplication.screenInches, UIApplication.inches, 0.01);
        assertEquals(3f, UIApplication.scale, 0f);
        assertEquals(1080f, UIApplication.WIDTH, 0f);
        assertEquals(1920f, UIApplication.HEIGHT, 0f);

        assertTrue(UIApplication.isOnline(grid.getContext()));
        ConnectivityManager cm = (ConnectivityManager) grid.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active network in the DISCONNECTED state counts as offline, and so does no active
        // network at all.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(UIApplication.isOnline(grid.getContext()));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(UIApplication.isOnline(grid.getContext()));
    }

    @Test
    public void largerScreensGetALargerScale() {
        // The screen values are static fields, so getScreenSizeInInches is called again after each
        // qualifier change. At mdpi (160 dpi), 600×960 dp is about 7.08 inches and gives scale
        // 1.5; 800×1280 is about 9.43 inches and gives 2.
        RuntimeEnvironment.setQualifiers("w600dp-h960dp-mdpi");
        UIApplication.getScreenSizeInInches(RuntimeEnvironment.getApplication());
        assertEquals(Math.hypot(600, 960) / 160, UIApplication.inches, 0.01);
        assertEquals(1.5f, UIApplication.scale, 0f);
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp-mdpi");
        UIApplication.getScreenSizeInInches(RuntimeEnvironment.getApplication());
        assertEquals(2f, UIApplication.scale, 0f);
    }
}
