package com.telmeLix;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import com.kovacnicaCmsLibrary.CMSMain;
import com.telmeLix.galleries.NewMainActivity;
import com.telmeLix.helpers.appHelpers.Resources;
import com.telmeLix.helpers.appHelpers.TelmeLix;
import com.telmeLix.helpers.eraser.EraserController;
import com.telmeLix.helpers.faceSwap.FaceSwap;
import com.telmeLix.models.Constants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests: the app's static state between tests, photos on storage, screen hand-overs. */
public final class TestSupport {

    private TestSupport() {
    }

    /** The app keeps its state in statics, which outlive a test: put them back as at a cold start. */
    public static void resetApp() {
        // Resets TelmeLix's static state first; the other statics follow.
        TelmeLix.resetToDefaults();
        TelmeLix.getInstance().clearAllBitmaps();
        TelmeLix.LOADING_HIDE = false;
        Constants.resetSettings();
        Resources.isMultiDerivats = true;
        StartActivity.STILL_ALIVE = true;
        NewMainActivity.CURRENT_MAX_SELECT = 10;
        FaceSwap.getInstance().clearAllFaces();
        FaceSwap.getInstance().showTutorial = true;
        EraserController.CURRENT_BGD_SELECTED = 0;
        EraserController.CURRENT_BACKGROUND = Color.WHITE;
        EraserController.CURRENT_ERASER_TEXTURE = 0;
        // reset clears the listener, offered ads and start action; startCMS then marks the service
        // started, so the next resumed screen gets cmsStarted once more.
        CMSMain.reset();
        CMSMain.startCMS(false, false);
    }

    public static void grantStorage() {
        // Both storage permissions are granted, so the app's permission checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Writes a one-colour PNG photo into the device's DCIM folder, modified at the given time. */
    public static File photo(String name, int color, int width, int height, long modified) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        // mkdirs returns false when the folder already exists, so its result is not checked.
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream os = new FileOutputStream(file)) {
            // PNG is lossless, so the colour reads back exactly; the quality value does not apply
            // to PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        // Set only after the stream is closed, because writing the file resets its modification
        // time.
        file.setLastModified(modified);
        return file;
    }

    /** Lets posted work and background loads (real threads under the paused looper) finish. */
    public static void idle() {
        // Twenty rounds with 20 ms sleeps give background threads about 400 ms to post their
        // results.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller.
                Thread.currentThread().interrupt();
            }
        }
        // A last pass runs what was posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen that the given one started last, as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A null intent means the screen started nothing.
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        // The same intent is passed, so its extras reach the new screen.
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return activity;
    }
}
