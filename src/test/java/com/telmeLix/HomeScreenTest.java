/*
 * Checks under Robolectric that the app runs with UIApplication and that the launcher screen's
 * options grid, once laid out, shows eight feature tiles whose logos come from the listed
 * drawables, in that order.
 */
package com.telmeLix;

import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void launcherStartsThroughApplicationAndShowsEightFeatures() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof UIApplication);
        NewStartActivity home = Robolectric.buildActivity(NewStartActivity.class).setup().get();
        // Runs the work posted to the main looper during setup, so the grid has its items before
        // it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        RecyclerView grid = (RecyclerView) home.findViewById(R.id.optionsGridView);
        // Measuring and laying out at a fixed size makes the RecyclerView attach children;
        // getChildCount counts only attached children, so the bounds must fit all eight tiles.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1920);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView logo = (ImageView) grid.getChildAt(i).findViewById(R.id.itemLogo);
            // Robolectric keeps the resource id each drawable was created from, which gives back
            // the drawable's entry name.
            shown.add(home.getResources().getResourceEntryName(shadowOf(logo.getDrawable()).getCreatedFromResId()));
        }
        assertEquals(Arrays.asList("mirrors_btn", "collage_btn", "picture_in_picture_btn", "blenders_btn",
                "free_edit_btn", "bgd_eraser_btn", "color_splash_btn", "face_swap_btn"), shown);
    }
}
