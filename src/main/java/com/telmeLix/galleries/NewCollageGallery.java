package com.telmeLix.galleries;

import android.content.Intent;
import android.os.Bundle;

import com.telmeLix.CollageEditorActivity;
import com.telmeLix.helpers.appHelpers.TelmeLix;

/**
 * Collage gallery: up to four photos go into the cells of the chosen collage.
 * Kept in TelmeLix so the finish screen can close it.
 */
public class NewCollageGallery extends NewMainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // jobDone hands the chosen photos to intent, so it is set before any photo can be picked.
        intent = new Intent(this, CollageEditorActivity.class);
        // It is stored before super.onCreate so the finish screen can close it. clearAllBitmaps
        // forgets it.
        TelmeLix.getInstance().mNewCollageGallery = this;
        super.onCreate(savedInstanceState);
    }
}
