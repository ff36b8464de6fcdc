/*
 * Starts the app's own launcher activity in Robolectric on a fixed phone-sized configuration,
 * prints a text outline of what the screen shows and saves a PNG of it. The test resolves the
 * launch intent through the package manager, runs the activity through setup, drains the main
 * looper and forces one more measure and layout on the decor view. `print` then walks that view
 * tree, and the same tree is drawn into a bitmap that is written under target/screenshots.
 */
package com.telmeLix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** Opens the launcher as a device would, prints the screen's content and writes a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppLaunch {

    @Test
    public void startLauncher() throws Exception {
        // Asks the package manager for the manifest's launcher intent instead of naming a class,
        // so the test follows whatever activity the manifest marks. If there is none the result is
        // null and the next line fails.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Loads the component's class by name; asSubclass throws ClassCastException if it is not
        // an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs work posted to the main thread during creation and resume, so views filled in by
        // those tasks are present before measuring.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // Measures again at the window's current size with EXACTLY specs, so views changed by the
        // idled tasks get sizes. A zero width or height would make createBitmap below throw.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());

        System.out.println("Screen: " + activity.getClass().getSimpleName());
        // Children get the same indent, so the output is a flat list in depth-first order, not a
        // nested outline.
        print(activity, root, "  ");

        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The file is named after the activity's simple name, so each run overwrites the previous
        // shot of the same screen.
        File out = new File("target/screenshots/" + activity.getClass().getSimpleName() + ".png").getAbsoluteFile();
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot: " + out);
    }

    /**
     * Prints at most one label per view: non-empty text first, else an image, else a background. A
     * view that is not VISIBLE is skipped together with its whole subtree. Images and backgrounds
     * are named only when Robolectric recorded a resource id above 0 for the drawable, so bitmaps
     * set from code print nothing.
     */
    private static void print(Activity activity, View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String line = null;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line = "text \"" + ((TextView) view).getText() + "\"";
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            if (res > 0) line = "image " + activity.getResources().getResourceEntryName(res);
        } else if (view.getBackground() != null && shadowOf(view.getBackground()).getCreatedFromResId() > 0) {
            line = "background " + activity.getResources().getResourceEntryName(shadowOf(view.getBackground()).getCreatedFromResId());
        }
        if (line != null) System.out.println(indent + line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(activity, ((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
