package com.telmeLix.galleries;

import android.content.Intent;
import android.os.Bundle;

import com.telmeLix.EditorActivity;

/**
 * Blender gallery: the two chosen photos open in the editor.
 */
public class BlenderGallery extends NewMainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // jobDone hands the chosen photos to intent, so it is set before any photo can be picked.
        intent = new Intent(this, EditorActivity.class);
        // This overrides nothing else, so picking follows NewMainActivity apart from the handover
        // below.
        super.onCreate(savedInstanceState);
    }

    // Blender shows no OK button (NewMainActivity.itemSelected), so the second pick hands both photos on.
    @Override
    public void itemMaxReached(Object path) {
        // The path argument is not used, because jobDone sends all chosen photos, this one
        // included.
        jobDone();
    }
}
