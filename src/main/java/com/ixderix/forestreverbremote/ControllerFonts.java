/*
 * Loads the Inter regular, medium and semibold typefaces from the app assets into shared static
 * fields, once; later calls do nothing while regular is already set.
 */
package com.ixderix.forestreverbremote;

import android.content.Context;
import android.graphics.Typeface;

final class ControllerFonts {
    static Typeface regular;
    static Typeface medium;
    static Typeface semibold;

    public static void load(Context context) {
        if (regular == null) {
            regular = Typeface.createFromAsset(context.getAssets(), "fonts/Inter-Regular.otf");
            medium = Typeface.createFromAsset(context.getAssets(), "fonts/Inter-Medium.otf");
            semibold = Typeface.createFromAsset(context.getAssets(), "fonts/Inter-SemiBold.otf");
        }
    }

    public ControllerFonts() {}
}
