package com.ixderix.forestreverbremote;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Drives MainActivity as a user would: launch, pump the main looper in real time, tap rows. */
final class Ui {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    Ui() { this(true); }

    /** Without granted, the app asks for the local network permission at start. */
    Ui(boolean granted) {
        Application application = RuntimeEnvironment.getApplication();
        if (granted) shadowOf(application).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    RemoteWorkspaceView workspace() {
        return (RemoteWorkspaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    RemoteModel panel(int index) { return this.<RemoteWorkspace>get("workspace").panels[index]; }

    RemoteCoordinator coordinator() { return get("coordinator"); }

    /** A private field of the activity, for checks that the screen does not show as text. */
    @SuppressWarnings("unchecked")
    <T> T get(String name) {
        try {
            java.lang.reflect.Field field = MainActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(activity);
        } catch (ReflectiveOperationException error) { throw new AssertionError(error); }
    }

    /** Runs the main looper with its clock in step with real time until the condition holds. */
    static boolean await(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            long before = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try { Thread.sleep(20); } catch (InterruptedException stop) { return false; }
            shadowOf(Looper.getMainLooper()).idleFor(System.currentTimeMillis() - before, TimeUnit.MILLISECONDS);
        }
        return condition.getAsBoolean();
    }

    static void run(long millis) { await(millis, () -> false); }

    static RemoteSheet sheet() { return (RemoteSheet) ShadowDialog.getLatestDialog(); }

    /** The text of every TextView under the view, joined by newlines. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the sheet row whose label is text. */
    static void tap(String text) {
        View view = find(sheet().content, text);
        if (view == null) throw new AssertionError("No row " + text + " in\n" + texts(sheet().content));
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One touch event at design coordinates of remote index, for each pointer given as x, y pairs. */
    void touch(int index, int action, float... xy) {
        ForestRemoteView view = workspace().remotes[index];
        ControllerGeometry geometry = new ControllerGeometry(view.getWidth(), view.getHeight());
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = geometry.x(xy[2 * i]);
            coords[i].y = geometry.y(xy[2 * i + 1]);
        }
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a control of remote index at its design coordinates. */
    void tap(int index, float x, float y) {
        touch(index, MotionEvent.ACTION_DOWN, x, y);
        touch(index, MotionEvent.ACTION_UP, x, y);
    }

    void close() { controller.pause().stop().destroy(); }
}
