package com.telmeLix.galleries;

import android.content.Intent;
import android.os.Bundle;

import com.telmeLix.SelectFacesActivity;

/**
 * Face swap gallery: the chosen photo goes to the face select screen.
 */
public class FaceSwapGallery extends NewMainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // jobDone hands the chosen photos to intent, so it is set before any photo can be picked.
        intent = new Intent(this, SelectFacesActivity.class);
        // Picking is left to NewMainActivity; the face select screen receives the chosen photo.
        super.onCreate(savedInstanceState);
    }
}
