package com.telmeLix.galleries;

import android.content.Intent;
import android.os.Bundle;

import com.telmeLix.EraseBackgroundActivity;
import com.telmeLix.helpers.appHelpers.TelmeLix;

/**
 * Background eraser gallery: the chosen photo goes to the erase screen.
 * Kept in TelmeLix so the finish screen can close it.
 */
public class BgdEraserGallery extends NewMainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // jobDone hands the chosen photos to intent, so it is set before any photo can be picked.
        intent = new Intent(this, EraseBackgroundActivity.class);
        // It is stored before super.onCreate, so the finish screen can reach it from the start.
        // clearAllBitmaps drops the reference.
        TelmeLix.getInstance().mBgdEraserGallery = this;
        super.onCreate(savedInstanceState);
    }
}
