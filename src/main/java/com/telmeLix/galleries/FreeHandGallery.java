package com.telmeLix.galleries;

import android.content.Intent;
import android.os.Bundle;

import com.telmeLix.EditorActivity;

/**
 * Free edit gallery: the chosen photos open in the editor.
 */
public class FreeHandGallery extends NewMainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // jobDone hands the chosen photos to intent, so it is set before any photo can be picked.
        intent = new Intent(this, EditorActivity.class);
        // Picking and handing on are left to NewMainActivity; only the target screen differs.
        super.onCreate(savedInstanceState);
    }
}
