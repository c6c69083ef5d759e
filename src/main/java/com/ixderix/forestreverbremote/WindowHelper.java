package com.ixderix.forestreverbremote;

import android.view.Window;
import android.view.WindowInsetsController;

/**
 * API 30+ window calls shared by the activity and the sheets.
 */
final class WindowHelper {
    private WindowHelper() {}

    /** The content is laid out behind the system bars instead of inset by them. */
    public static void disableFitSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    /** Hidden bars come back transiently on a swipe from the edge. */
    public static void setTransientSwipeBehavior(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
