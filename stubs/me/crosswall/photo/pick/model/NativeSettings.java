// Replacement for the maker's modified photo picker (not served); small working version
package me.crosswall.photo.pick.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

/** Colours and shape of the native ad row shown in the picker grid. */
public class NativeSettings {
    private final float density;
    private int bgdColor = Color.WHITE, titleColor = Color.BLACK, ctaTextColor = Color.WHITE, ctaBgdColor = Color.DKGRAY, ctaStrokeColor = Color.BLACK;
    private boolean ctaStroke, ctaRadius;

    public NativeSettings(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setNativeBgdColor(int color) { bgdColor = color; }
    public void setNativeTitleColor(int color) { titleColor = color; }
    public void setNativeCtaTextColor(int color) { ctaTextColor = color; }
    public void setNativeCtaBgdColor(int color) { ctaBgdColor = color; }
    public void setNativeCtaStroke(boolean stroke) { ctaStroke = stroke; }
    public void setNativeCtaStrokeColor(int color) { ctaStrokeColor = color; }
    public void setNativeCtaRadius(boolean radius) { ctaRadius = radius; }

    public int getNativeBgdColor() { return bgdColor; }
    public int getNativeTitleColor() { return titleColor; }
    public int getNativeCtaTextColor() { return ctaTextColor; }

    /** Background of the call-to-action: fill colour, optional 2dp stroke and 8dp corners. */
    public GradientDrawable makeCtaBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(ctaBgdColor);
        if (ctaStroke) bg.setStroke(Math.round(2 * density), ctaStrokeColor);
        if (ctaRadius) bg.setCornerRadius(8 * density);
        return bg;
    }
}
