package com.mivorio.dev137436.app215378;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Theme colors and screen measures read by the screens and the grid layout.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The style that the current theme names in the given attribute, or 0 when it names none.
     */
    static int resolveToolbarTheme(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * A theme holding just the given style, to read its attributes.
     */
    static Resources.Theme getThemeResource(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeId, true);
        return theme;
    }

    /**
     * The theme's accent color; white when the theme sets none.
     */
    static int getAccentFromTheme(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{R.attr.colorAccent});
        int accent = a.getColor(0, Color.WHITE);
        a.recycle();
        return accent;
    }

    /**
     * A color that stands out against the given one: the theme's accent when one of the two is
     * light and the other dark, otherwise black against a light color and white against a dark one.
     */
    static int getContrastColor(Resources.Theme theme, int color) {
        int accent = getAccentFromTheme(theme);
        boolean light = isLight(color);
        if (isLight(accent) != light) {
            return accent;
        }
        return light ? Color.BLACK : Color.WHITE;
    }

    private static boolean isLight(int color) {
        return ColorUtils.calculateLuminance(color) > 0.5;
    }

    /**
     * Columns are added only in landscape, where the screen is wider than the portrait width that
     * the desired span was chosen for.
     */
    static boolean shouldAdjustColumns(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The screen's width in portrait, in pixels: its shorter side.
     */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
