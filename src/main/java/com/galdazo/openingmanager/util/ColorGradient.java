package com.galdazo.openingmanager.util;

import android.graphics.Color;

/**
 * Maps a score from 0 (bad) to 1 (good) onto a colour running from red through yellow to green.
 */
public class ColorGradient {

    private ColorGradient() {
    }

    /**
     * 0 gives red, 0.5 yellow and 1 green; values outside 0..1 are clamped.
     */
    public static int gradientColor(float value) {
        float v = Math.max(0f, Math.min(1f, value));
        int red, green;
        if (v < 0.5f) {
            // red to yellow: green rises
            red = 255;
            green = Math.round(255 * v * 2);
        } else {
            // yellow to green: red falls
            red = Math.round(255 * (1 - v) * 2);
            green = 255;
        }
        return Color.rgb(red, green, 0);
    }
}
