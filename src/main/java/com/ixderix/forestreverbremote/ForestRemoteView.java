/*
 * Draws a six-fader controller face from bitmap artwork scaled by ControllerGeometry, and turns
 * touches, hovers and accessibility actions into calls on the UiActions callback. Each frame reads
 * RemoteModel. On Android P and later, the static face (artwork, display text and buttons) is
 * recorded into a cached Picture; fader fills and caps follow animated FaderMotion values and are
 * drawn over it every frame. Touch handling tracks one button pointer and one fader drag per
 * pointer, and reports each drag as begin, change and end gestures. modelChanged must be called
 * when the model changes, so that stale gestures end and the faders retarget.
 */
package com.ixderix.forestreverbremote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Objects;

/**
 * Coordinates passed to rect, text and hit are in the artwork's design space, and geometry maps
 * them to view pixels, so drawing and hit areas move together on resize. Control ids 0–3 are the
 * top buttons, 10–15 the fader buttons, 20–25 the faders (used only for accessibility) and 30–33
 * the display areas.
 */
public final class ForestRemoteView extends View {
    /**
     * Every call to onParameterGesture from this view passes "begin", "change" or "end" as the
     * phase.
     */
    public interface UiActions {
        void onInstanceStep(int direction);
        void onInstanceRequested();
        void onParametersRequested();
        void onConnectionRequested();
        void onEnginesRequested();
        void onPagesRequested();
        void onPageSelected(int index);
        void onParameterGesture(ParameterSpec parameter, String phase, float value);
    }

    /**
     * One active fader drag. initialY and initialValue anchor the drag, so each move computes an
     * absolute value from the start point instead of adding up deltas; value holds the last value
     * reported.
     */
    public static final class Drag {
        final int lane;
        final ParameterSpec spec;
        final float initialY;
        final float initialValue;
        float value;
        public Drag(int lane, ParameterSpec spec, float initialY, float initialValue) {
            this.lane = lane;
            this.spec = spec;
            this.initialY = initialY;
            this.initialValue = initialValue;
            this.value = initialValue;
        }
    }

    /**
     * Default text colour for the display; ACCENTS gives the fallback fill colour for each of the
     * six faders, indexed by lane.
     */
    static final int CYAN = Color.rgb(130, 219, 245);
    static final int[] ACCENTS = {0xff32c9f1, 0xffffd900, 0xff28cd50, 0xffff3765, 0xff009aff, 0xffcc30ed};

    private final RemoteModel model;
    private final UiActions actions;
    /**
     * front is the face artwork, drawn in vertical bands; caps is a sheet from which each fader's
     * cap is cut by its centre column.
     */
    private final Bitmap front;
    private final Bitmap caps;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Drags keyed by MotionEvent pointer id, so several fingers can move different faders at once.
     */
    private final SparseArray<Drag> drags = new SparseArray<>();
    /**
     * One motion per fader lane; updateFaders writes the sampled positions into displayedFaders,
     * which drawing and displayedFaderValue read.
     */
    private final FaderMotion[] faderMotion = new FaderMotion[6];
    private final float[] displayedFaders = new float[6];
    /**
     * Cached recording of the static face; faceDirty or a null staticFace forces it to be recorded
     * again on the next draw.
     */
    private Picture staticFace;
    private boolean faceDirty = true;
    /**
     * The update pill shows only while updateHost is true and updateVersion is non-null, as
     * checked by isUpdateVisible.
     */
    private boolean updateHost = true;
    private String updateVersion;
    private Runnable updateAction;
    /**
     * Placeholder until onSizeChanged supplies the real view size.
     */
    private ControllerGeometry geometry = new ControllerGeometry(800, 1340);
    /**
     * Reused for every cap on every frame rather than allocated inside onDraw.
     */
    private final Path capClip = new Path();
    private final Rect capSource = new Rect();
    private final RectF capTarget = new RectF();
    /**
     * buttonPointer is the pointer id holding a button, or -1; pressed is the control id drawn as
     * held, or -1.
     */
    private int buttonPointer = -1, pressed = -1;
    private boolean compact, longPressed;
    /**
     * Snapshot taken when a gesture starts; modelChanged compares it with the live model to decide
     * whether the gesture is stale.
     */
    private String gestureInstance = "", gesturePageTarget = "";
    private int gesturePage;
    private static final String[] TOP_LABELS = {"‹ Instance", "Instance ›", "‹ Page", "Page ›"};
    /**
     * Posted after the long-press timeout when a page button (2 or 3) goes down; it is removed
     * whenever the press ends, slides off or is cancelled.
     */
    private final Runnable hold = new TargetActionRunnable(this, 2);

    /**
     * Acts only while a page button is held. Setting longPressed stops the later release from also
     * stepping the page, and cancelGestures clears the press before the pages list is requested.
     */
    public static void triggerPageHold(ForestRemoteView view) {
        int control = view.pressed;
        if (control != 2 && control != 3) return;
        view.longPressed = true;
        view.cancelGestures();
        view.actions.onPagesRequested();
    }

    /**
     * Creates one FaderMotion per lane before any draw or model update can read them.
     */
    public ForestRemoteView(Context context, RemoteModel model, UiActions actions) {
        super(context);
        this.model = model;
        this.actions = actions;
        for (int i = 0; i < faderMotion.length; ++i) faderMotion[i] = new FaderMotion();
        ControllerFonts.load(context);
        // If either asset cannot be opened, construction fails with IllegalStateException rather
        // than leaving a bitmap unset.
        try (InputStream front = context.getAssets().open("artwork/ControllerFront.png");
             InputStream caps = context.getAssets().open("artwork/FaderSource.png")) {
            this.front = BitmapFactory.decodeStream(front);
            this.caps = BitmapFactory.decodeStream(caps);
        } catch (IOException error) { throw new IllegalStateException("Missing iPad artwork", error); }
        // Keeps the screen awake while shown, and makes the view focusable so the virtual
        // accessibility tree can be reached.
        setKeepScreenOn(true);
        setFocusable(true);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * Hit areas move with the new geometry, so any held button or drag is ended first. Dropping
     * staticFace makes the next frame record the face at the new size.
     */
    @Override public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        cancelGestures();
        geometry = new ControllerGeometry(width, height);
        staticFace = null;
    }
    /**
     * Exposes the controls drawn on the canvas as virtual nodes, so accessibility services can
     * reach each one.
     */
    @Override public AccessibilityNodeProvider getAccessibilityNodeProvider() {
        return nodes;
    }

    /**
     * Fader positions are sampled before drawing, so fills and caps in the same frame use
     * identical values. motion tells whether another frame is needed.
     */
    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.BLACK);
        long now = System.nanoTime();
        boolean motion = updateFaders(now);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Record the static face only when it is marked dirty; the fader caps are drawn on top every frame.
            if (staticFace == null || faceDirty) { drawFace((staticFace = new Picture()).beginRecording(getWidth(), getHeight())); staticFace.endRecording(); faceDirty = false; }
            canvas.drawPicture(staticFace);
        } else drawFace(canvas);
        // The fill for each lane is the track clipped to the displayed fraction; for example, 0.25
        // keeps the left quarter of the 107-unit track. Unavailable parameters get no fill.
        for (int i = 0; i < 6; ++i) {
            ParameterSpec spec = model.getCurrentPage().parameters.get(i);
            if (!model.isAvailable(spec.id)) continue;
            RectF track = rect(159f + i * 131.67f, 547f, 107f, 20f);
            canvas.save();
            canvas.clipRect(track.left, track.top, track.left + track.width() * displayedFaders[i],
                    track.bottom);
            color(model.semanticColour(model.getCurrentPage().parameters.get(i).id, ACCENTS[i]));
            canvas.drawRoundRect(track, 2 * geometry.scale, 2 * geometry.scale, paint);
            canvas.restore();
        }
        // Horizontal centres of each cap within the caps bitmap, in the bitmap's own pixels; each
        // source slice is 64 by 152 pixels around its centre.
        int[] centres = {194, 337, 473, 609, 746, 886};
        for (int i = 0; i < 6; ++i) {
            float value = displayedFaders[i];
            float x = geometry.x(ControllerGeometry.FADERS[i]);
            // capY maps the normalised value to the cap's vertical centre, and the cap is drawn 76
            // design units above and below it.
            float y = geometry.capY(value);
            float scale = geometry.scale;
            color(Color.WHITE);
            capSource.set(centres[i] - 32, 955, centres[i] + 32, 1107);
            capTarget.set(x - 32 * scale, y - 76 * scale, x + 32 * scale, y + 76 * scale);
            capClip.reset();
            capClip.addRoundRect(capTarget, 5 * scale, 5 * scale, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(capClip);
            canvas.drawBitmap(caps, capSource, capTarget, paint);
            canvas.restore();
        }
        // Drawn every frame and outside the cached face, because its alpha pulses.
        if (isUpdateVisible()) {
            float animatorScale = Settings.Global.getFloat(getContext().getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
            // The phase is a sine mapped to the range 0 to 1, with one full cycle every 3400 ms.
            // When the system animator scale is 0, the phase holds at 1, so the pill stays fully
            // opaque and no pulse frames are posted.
            float phase = animatorScale > 0f
                    ? (float) (Math.sin(SystemClock.uptimeMillis() * Math.PI / 1700.0) * .5 + .5) : 1f;
            RectF r = rect(610, 451, 208, 38);
            // Alpha runs from 170 at phase 0 to 255 at phase 1.
            color(Color.argb((int) (170 + phase * 85), 145, 33, 43));
            canvas.drawRoundRect(r, 19 * geometry.scale, 19 * geometry.scale, paint);
            color(0xb3fa666e); paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(geometry.scale); canvas.drawRoundRect(r, 19 * geometry.scale, 19 * geometry.scale, paint);
            paint.setStyle(Paint.Style.FILL);
            text(canvas, "↓ UPDATE", 714, 477, compact ? 27 : 21, 190, true, Paint.Align.CENTER, 0xffffe8e3);
            // A new frame every 50 ms keeps the pulse moving while the view is shown.
            if (animatorScale > 0f && isShown()) postInvalidateDelayed(50);
        }
        // Frames are requested only while a fader is still moving, so the view does not redraw
        // when idle.
        if (motion && isShown()) postInvalidateOnAnimation();
    }

    /**
     * Draws everything cached in staticFace: the artwork bands, the display, and the top and fader
     * buttons with their pressed states.
     */
    private void drawFace(Canvas canvas) {
        float[] breaks = {ControllerGeometry.TOP, ControllerGeometry.EXPAND_TOP, ControllerGeometry.EXPAND_BOTTOM,
                ControllerGeometry.BOTTOM};
        color(Color.WHITE);
        // Scale each horizontal band of the artwork separately so that it fits the view's height.
        for (int i = 0; i < 3; ++i) {
            float top = geometry.y(breaks[i]);
            float bottom = geometry.y(breaks[i + 1]);
            // slope is the vertical scale for this band. The translation places design y breaks[i]
            // at pixel top and breaks[i+1] at pixel bottom, because the bitmap is drawn at design
            // coordinates.
            float slope = (bottom - top) / (breaks[i + 1] - breaks[i]);
            canvas.save();
            canvas.clipRect(0, Math.round(top), getWidth(), Math.round(bottom));
            canvas.translate(geometry.x(0f), top - breaks[i] * slope);
            canvas.scale(geometry.scale, slope);
            canvas.drawBitmap(front, 0, 0, paint);
            canvas.restore();
        }
        // The display is drawn after the artwork so that it covers the artwork's screen area.
        drawDisplay(canvas);
        for (int i = 0; i < 4; ++i) {
            drawButton(canvas, i, ControllerGeometry.TOP_BUTTONS[i], 285f,
                    compact ? TOP_LABELS[i].replace("Instance", "Inst") : TOP_LABELS[i]);
        }
        // Fader buttons use ids 10–15 and have no label; only their pressed highlight is drawn.
        for (int i = 0; i < 6; ++i) drawButton(canvas, 10 + i, ControllerGeometry.BUTTONS[i], 696f, "");
    }

    /**
     * A pressed button gets a translucent plate and a glowing bar. The shadow layer is cleared
     * straight after, so later drawing is not shadowed.
     */
    private void drawButton(Canvas canvas, int id, float x, float y, String label) {
        boolean down = pressed == id;
        if (down) {
            color(0x2432c9f1); canvas.drawRoundRect(rect(x - 44, y - 22, 88, 44), 6 * geometry.scale, 6 * geometry.scale, paint);
            color(0xffc7f0ff); paint.setShadowLayer(5 * geometry.scale, 0, 0, ACCENTS[0]);
            canvas.drawRoundRect(rect(x - 18, y - 20, 36, 3), 2 * geometry.scale, 2 * geometry.scale, paint); paint.clearShadowLayer();
        }
        if (!label.isEmpty()) text(canvas, label, x, y + 6, compact ? 24f : 16f, 94,
                true, Paint.Align.CENTER, down ? 0xffa6e3ff : 0xffb8b8b8);
    }

    /**
     * Draws the display: instance and connection status, engine and preset or transport, BPM, the
     * page strip, and each lane's value, track and label. Compact mode uses larger text and drops
     * the BPM and transport chip.
     */
    private void drawDisplay(Canvas canvas) {
        RectF s = rect(146, 359, 794, 252);
        color(Color.BLACK); paint.setShader(new LinearGradient(0, s.top, 0, s.bottom,
                0xff070e11, Color.BLACK, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(s, 3 * geometry.scale, 3 * geometry.scale, paint); paint.setShader(null);
        text(canvas, "INSTANCE", 167, 379, compact ? 18 : 11, 270, true, Paint.Align.LEFT, 0xff619cac);
        text(canvas, model.getInstanceDisplayName(), 167, 409, compact ? 32 : 26, 270, true, Paint.Align.LEFT, CYAN);
        // When connected, the status line shows the host context only if the instance has a custom
        // name, shows "Track/bus not provided" when the context is empty, and otherwise shows
        // "Connected".
        text(canvas, model.isConnected() ? (model.getHostContext().isEmpty() ? "Track/bus not provided" : (model.hasCustomInstanceName() ? model.getHostContext() : "Connected")) : (model.getConnectionState() == RemoteModel.ConnectionState.CONNECTING ? "Connecting …" : "Not connected"), 167, 436,
                compact ? 22 : 14, 270, false, Paint.Align.LEFT, CYAN);
        color(0xff27444b); canvas.drawRect(rect(477, 368, 1, 70), paint);
        text(canvas, model.getEngineName(), 498, 397, compact ? 34 : 27, compact ? 420 : 250, true, Paint.Align.LEFT, CYAN);
        text(canvas, compact ? (model.isConnected() ? model.getTransport() + " • LIVE" : "Not connected") : model.getPresetName(),
                498, 428, compact ? 26 : 19, compact ? 420 : 250, false, Paint.Align.LEFT, CYAN);
        // BPM is shown with one decimal in the US locale, such as "120.0 BPM", and only when
        // connected and finite; otherwise a dash placeholder is shown.
        String bpm = model.isConnected() && Double.isFinite(model.getBpm()) && !Double.isNaN(model.getBpm())
                ? String.format(Locale.US, "%.1f BPM", model.getBpm()) : "— BPM";
        if (!compact) {
            text(canvas, bpm, 919, 389, 18, 145, false, Paint.Align.RIGHT, CYAN);
            color(model.isConnected() ? 0xff1a343d : 0xff102028); RectF chip = rect(812, 407, 107, 31);
            canvas.drawRoundRect(chip, 5 * geometry.scale, 5 * geometry.scale, paint);
            text(canvas, model.isConnected() ? model.getTransport() + " • LIVE" : "OFFLINE", 865.5f, 428, 14, 92, true,
                    Paint.Align.CENTER, CYAN);
        }
        RemoteModel.Page page = model.getCurrentPage();
        // Page numbers are shown from 1. The width limits shrink when the update pill is visible,
        // because the pill sits over the right part of this strip.
        text(canvas, "PAGE " + (model.getCurrentPageIndex() + 1) + " / " + model.getPages().size()
                + "  ·  " + page.title, 168, 475, compact ? 22 : 13, isUpdateVisible() ? 420 : 560, false, Paint.Align.LEFT, CYAN);
        text(canvas, "ASSIGN  ›", 918, 475, compact ? 22 : 13, isUpdateVisible() ? 90 : 140, false,
                Paint.Align.RIGHT, CYAN);
        color(0xff335762); canvas.drawRect(rect(146, 491, 794, 1), paint);
        // Lane x positions step by 131.67 design units from 159, and each track is 107 wide; the
        // same formula is used for the fills in onDraw.
        for (int i = 0; i < 6; ++i) {
            ParameterSpec spec = page.parameters.get(i);
            float x = 159f + i * 131.67f, cx = x + 53.5f;
            boolean available = model.isAvailable(spec.id);
            int textColour = available ? CYAN : 0xff446772;
            text(canvas, available ? model.getDisplayValue(spec) : "—", cx, 530, compact ? 35 : 25, 116, false,
                    Paint.Align.CENTER, textColour);
            RectF track = rect(x, 547, 107, 20); color(0xff1a2b36);
            canvas.drawRoundRect(track, 2 * geometry.scale, 2 * geometry.scale, paint);
            text(canvas, page.labels.get(i), cx, 593, compact ? 25 : 16, 119, false, Paint.Align.CENTER, textColour);
        }
    }

    /**
     * Every event marks the face dirty, so pressed highlights, which are part of the cached face,
     * are recorded again.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        faceDirty = true;
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        int id = event.getPointerId(index);
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            float x = event.getX(index), y = event.getY(index);
            int hit = hit(x, y);
            // A button can be taken only when no other pointer holds one; any active drags end
            // first through cancelGestures.
            if (hit >= 0 && buttonPointer == -1) {
                cancelGestures();
                gestureInstance = model.getInstanceId(); gesturePage = model.getCurrentPageIndex();
                gesturePageTarget = pageTarget();
                buttonPointer = id; pressed = hit; longPressed = false;
                // Only the page buttons get a long-press action.
                if (hit == 2 || hit == 3) postDelayed(hold, ViewConfiguration.getLongPressTimeout());
                invalidate(); return true;
            }
            // While a button is held, new fingers are consumed without starting drags.
            if (buttonPointer >= 0) return true;
            for (int i = 0; i < 6; ++i) {
                // The fader touch area is 106 wide and 440 tall around each fader's x. It is
                // larger than the drawn cap, so a touch anywhere on the slot grabs the fader.
                if (rect(ControllerGeometry.FADERS[i] - 53f, 759f, 106f, 440f).contains(x, y)) {
                    ParameterSpec spec = model.getCurrentPage().parameters.get(i);
                    if (!model.isAvailable(spec.id)) return true;
                    // A parameter can be dragged by one pointer at a time; a second finger on the
                    // same fader is ignored.
                    for (int j = 0; j < drags.size(); ++j) {
                        if (drags.valueAt(j).spec.id.equals(spec.id)) return true;
                    }
                    gestureInstance = model.getInstanceId(); gesturePage = model.getCurrentPageIndex();
                    gesturePageTarget = pageTarget();
                    // The drag starts from the model's current value, not from the touch position,
                    // so touching a fader does not make it jump.
                    Drag drag = new Drag(i, spec, y, model.getNormalised(spec.id));
                    drags.put(id, drag);
                    actions.onParameterGesture(spec, "begin", drag.value);
                    return true;
                }
            }
            return true;
        }
        // Every pointer in the event is checked, because one MOVE event carries all the pointers.
        if (action == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < event.getPointerCount(); ++i) {
                Drag drag = drags.get(event.getPointerId(i));
                if (drag == null) continue;
                // The value is computed from the total finger travel since the drag started.
                float value = geometry.draggedValue(drag.initialValue,
                        event.getY(i) - drag.initialY);
                // Unchanged values are neither written to the model nor reported, so small moves
                // that keep the value send no change gesture.
                if (value != drag.value) {
                    drag.value = value;
                    model.setNormalised(drag.spec.id, value, false);
                    actions.onParameterGesture(drag.spec, "change", value);
                }
            }
            if (buttonPointer >= 0) {
                int pointer = event.findPointerIndex(buttonPointer);
                // Sliding off the pressed control, or losing its pointer, drops the press and
                // cancels the long-press, so lifting later activates nothing.
                if (pointer < 0 || hit(event.getX(pointer), event.getY(pointer)) != pressed) {
                    removeCallbacks(hold); pressed = -1; buttonPointer = -1;
                }
            }
            invalidate();
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            // Sends the "end" gesture if this pointer was dragging; for a button pointer it does
            // nothing.
            endPointer(id);
            if (id == buttonPointer) {
                // A release activates only when no long press fired and the finger is still over
                // the same control.
                boolean activate = !longPressed && hit(event.getX(index), event.getY(index)) == pressed;
                int control = pressed; removeCallbacks(hold); pressed = -1; buttonPointer = -1;
                if (activate && control >= 0) { performClick(); activate(control); }
            }
            invalidate(); return true;
        }
        // A cancel ends every drag with an "end" gesture and clears the held button.
        if (action == MotionEvent.ACTION_CANCEL) cancelGestures();
        return true;
    }

    /**
     * Page buttons wrap around: with 4 pages at index 0, control 2 selects (0 + 4 − 1) % 4 = 3,
     * and control 3 at index 3 selects 0. Control 33 runs the update action only while the pill is
     * visible.
     */
    private void activate(int control) {
        cancelGestures();
        if (control == 0 || control == 1) actions.onInstanceStep(control == 0 ? -1 : 1);
        else if (control == 2 || control == 3) actions.onPageSelected((model.getCurrentPageIndex()
                + model.getPages().size() + (control == 2 ? -1 : 1)) % model.getPages().size());
        else if (control >= 10 && control < 16) actions.onParametersRequested();
        else if (control == 30) actions.onConnectionRequested();
        else if (control == 31) actions.onEnginesRequested();
        else if (control == 32) actions.onPagesRequested();
        else if (control == 33 && isUpdateVisible()) { if (updateAction != null) updateAction.run(); }
        invalidate();
    }

    /**
     * The update pill is checked first because its area overlaps the page strip (id 32); otherwise
     * taps on the pill would open the pages.
     */
    private int hit(float x, float y) {
        if (isUpdateVisible() && rect(600, 450, 218, 42).contains(x, y)) return 33;
        for (int i = 0; i < 4; ++i) if (rect(ControllerGeometry.TOP_BUTTONS[i] - 51f, 256f, 102f, 58f).contains(x, y)) return i;
        for (int i = 0; i < 6; ++i) if (rect(ControllerGeometry.BUTTONS[i] - 46f, 668f, 92f, 56f).contains(x, y)) return 10 + i;
        if (rect(146, 359, 332, 91).contains(x, y)) return 30;
        if (rect(478, 359, 330, 91).contains(x, y)) return 31;
        if (rect(146, 450, 794, 42).contains(x, y)) return 32;
        return -1;
    }

    /**
     * Maps both corners through geometry, so width and height follow any offset or scale that
     * geometry applies.
     */
    private RectF rect(float x, float y, float w, float h) {
        return new RectF(geometry.x(x), geometry.y(y), geometry.x(x + w), geometry.y(y + h));
    }

    /**
     * Resets the shader and fill style along with the colour, so state left by an earlier gradient
     * or stroke does not carry into the next shape.
     */
    private void color(int colour) { paint.setColor(colour); paint.setShader(null); paint.setStyle(Paint.Style.FILL); }
    /**
     * Text size uses chromeScale, but the fit limit uses scale.
     */
    private void text(Canvas canvas, String value, float x, float y, float size, float limit, boolean bold, Paint.Align align, int color) {
        color(color); paint.setTypeface(bold ? ControllerFonts.semibold : ControllerFonts.regular);
        paint.setTextSize(geometry.chromeScale * size); paint.setTextAlign(align);
        // Tabular figures are turned on only for sizes 25 and 18; all other sizes clear the
        // feature setting.
        paint.setFontFeatureSettings(size == 25f || size == 18f ? "tnum" : null);
        float width = paint.measureText(value);
        // Text wider than limit is shrunk in proportion. For example, with limit 100, scale 2 and
        // a measured width of 250, the size is multiplied by 200/250 = 0.8. A limit of 0 or less
        // turns fitting off.
        if (width > limit * geometry.scale && limit > 0) paint.setTextSize(paint.getTextSize() * limit * geometry.scale / width);
        canvas.drawText(value, geometry.x(x), geometry.y(y), paint);
    }

    /**
     * Exposes the fader position last sampled by updateFaders, not the model value.
     */
    public float displayedFaderValue(int index) { return displayedFaders[index]; }

    /**
     * Gestures are cancelled if the instance, page or page layout changed since they began, or if
     * a drag is running while disconnected.
     */
    public void modelChanged() {
        faceDirty = true;
        if (drags.size() > 0 || buttonPointer >= 0) {
            if (!gestureInstance.equals(model.getInstanceId()) || gesturePage != model.getCurrentPageIndex() ||
                    !gesturePageTarget.equals(pageTarget()) || drags.size() > 0 && !model.isConnected()) cancelGestures();
            // The loop runs backwards because endPointer removes entries from drags.
            for (int i = drags.size() - 1; i >= 0; --i) {
                Drag drag = drags.valueAt(i);
                if (!model.isAvailable(drag.spec.id)) endPointer(drags.keyAt(i));
            }
        }
        // Faders are retargeted at once, so values read before the next frame reflect the change.
        updateFaders(System.nanoTime()); invalidate();
    }

    /**
     * Ends every drag with an "end" gesture, then clears the held button and its pending
     * long-press.
     */
    public void cancelGestures() {
        faceDirty = true;
        for (int i = drags.size() - 1; i >= 0; --i) endPointer(drags.keyAt(i));
        removeCallbacks(hold); pressed = -1; buttonPointer = -1; invalidate();
    }

    private boolean updateFaders(long now) {
        RemoteModel.Page page = model.getCurrentPage(); boolean motion = false;
        // Changing instance, page or engine changes the key, which is passed to every fader's
        // retarget.
        String prefix = model.getInstanceId() + "/" + page.id + "/" + model.getEngineName() + "/";
        for (int i = 0; i < 6; ++i) {
            ParameterSpec spec = page.parameters.get(i);
            boolean available = model.isAvailable(spec.id);
            float target = available ? model.getNormalised(spec.id) : 0f;
            // jump is set for unavailable or discrete parameters and for dragged ones, and is
            // passed to retarget with the target.
            boolean jump = !available || model.isDiscrete(spec.id);
            // A dragged parameter targets the finger's value instead of the model's.
            for (int j = 0; j < drags.size(); ++j) if (drags.valueAt(j).spec.id.equals(spec.id)) {
                target = drags.valueAt(j).value; jump = true; break;
            }
            // Motion is keyed by instance, page, engine, parameter and availability.
            faderMotion[i].retarget(prefix + spec.id + "/" + available, target, now, jump);
            displayedFaders[i] = faderMotion[i].valueAt(now);
            motion |= faderMotion[i].isMoving(now);
        }
        return motion;
    }

    /**
     * Any drag still active sends its "end" gesture before the view leaves the window.
     */
    @Override public void onDetachedFromWindow() { cancelGestures(); super.onDetachedFromWindow(); }

    /**
     * Hovering is handled only under touch exploration. Faders, which hit does not return, are
     * mapped to ids 20–25 so they can be announced as well.
     */
    @Override public boolean dispatchHoverEvent(MotionEvent event) {
        if (getContext().getSystemService(AccessibilityManager.class).isTouchExplorationEnabled()
                && event.getActionMasked() != MotionEvent.ACTION_HOVER_EXIT) {
            int id = hit(event.getX(), event.getY());
            if (id < 0) for (int i = 0; i < 6; ++i) if (rect(ControllerGeometry.FADERS[i] - 53f, 759f, 106f, 440f).contains(event.getX(), event.getY())) id = 20 + i;
            // Report the hovered virtual control to touch exploration.
            if (id >= 0) { emitAccessibility(id, AccessibilityEvent.TYPE_VIEW_HOVER_ENTER); return true; }
        }
        return super.dispatchHoverEvent(event);
    }

    /**
     * The action is always replaced, even when the version is the same, but only a version change
     * redraws and announces a content change.
     */
    public void setUpdateNotice(String version, Runnable action) {
        updateAction = action; if (Objects.equals(updateVersion, version)) return;
        updateVersion = version; faceDirty = true; invalidate();
        sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
    }
    public void setUpdateHost(boolean host) {
        if (updateHost == host) return;
        updateHost = host; faceDirty = true; invalidate();
    }
    /**
     * Only marks the face dirty; the new size takes effect when the face is next recorded.
     */
    public void setCompact(boolean value) { if (compact == value) return; compact = value; faceDirty = true; }

    /**
     * Always reports the click as handled.
     */
    @Override public boolean performClick() { super.performClick(); return true; }

    private boolean isUpdateVisible() { return updateHost && updateVersion != null; }

    /**
     * Removing the drag before reporting means a callback that reaches cancelGestures does not end
     * the same drag twice.
     */
    private void endPointer(int id) {
        Drag drag = drags.get(id);
        if (drag != null) {
            drags.remove(id);
            actions.onParameterGesture(drag.spec, "end", drag.value);
        }
    }

    /**
     * Page id, selected engine and all parameter ids joined with "/". Any change to these counts
     * as a different page target for modelChanged.
     */
    private String pageTarget() {
        RemoteModel.Page page = model.getCurrentPage();
        StringBuilder value = new StringBuilder(page.id).append('/').append(model.getSelectedEngine());
        for (ParameterSpec spec : page.parameters) value.append('/').append(spec.id);
        return value.toString();
    }

    /**
     * The virtual id holding accessibility focus, or -1 for none.
     */
    private int accessibilityFocus = -1;
    /**
     * The event is sent through the parent, which forwards it for the virtual id; with no parent,
     * nothing is sent.
     */
    private void emitAccessibility(int id, int type) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setSource(this, id); event.setPackageName(getContext().getPackageName());
        if (getParent() != null) getParent().requestSendAccessibilityEvent(this, event);
    }
    /**
     * The virtual tree has the host node as parent of one child per control id.
     */
    private final AccessibilityNodeProvider nodes = new AccessibilityNodeProvider() {
        // The fixed children; the update pill (33) is added only while it is visible.
        private final int[] ids = {0, 1, 2, 3, 10, 11, 12, 13, 14, 15, 20, 21, 22, 23, 24, 25, 30, 31, 32};
        @Override public AccessibilityNodeInfo createAccessibilityNodeInfo(int id) {
            if (id == HOST_VIEW_ID) {
                AccessibilityNodeInfo host = AccessibilityNodeInfo.obtain(ForestRemoteView.this);
                onInitializeAccessibilityNodeInfo(host);
                for (int child : ids) host.addChild(ForestRemoteView.this, child);
                if (isUpdateVisible()) host.addChild(ForestRemoteView.this, 33);
                return host;
            }
            // When the update pill is hidden, asking for its node returns null.
            if (id == 33 && !isUpdateVisible()) return null;
            AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain(); info.setSource(ForestRemoteView.this, id);
            info.setParent(ForestRemoteView.this);
            info.setPackageName(getContext().getPackageName()); info.setVisibleToUser(isShown());
            info.setFocusable(true); info.setEnabled(true);
            RectF bounds; String label;
            if (id == 33) { bounds = rect(600, 450, 218, 42); label = "Update available. Version " + updateVersion; }
            else if (id < 4) { bounds = rect(ControllerGeometry.TOP_BUTTONS[id] - 51, 256, 102, 58); label = TOP_LABELS[id]; }
            else if (id < 16) { bounds = rect(ControllerGeometry.BUTTONS[id - 10] - 46, 668, 92, 56);
                label = "Open All Parameters, Fader " + (id - 9); }
            else if (id < 26) { ParameterSpec s = model.getCurrentPage().parameters.get(id - 20);
                // Fader nodes use the same area as touch grabbing. They act as range controls from
                // 0 to 1, and are enabled only while the parameter is available.
                bounds = rect(ControllerGeometry.FADERS[id - 20] - 53, 759, 106, 440);
                label = model.getCurrentPage().labels.get(id - 20) + ", "
                        + (model.isAvailable(s.id) ? model.getDisplayValue(s) : "unavailable");
                info.setEnabled(model.isAvailable(s.id)); info.setClassName("android.widget.SeekBar");
                info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(
                        AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT, 0, 1, model.getNormalised(s.id)));
                info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
                info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS);
            }
            else if (id == 30) { bounds = rect(146, 359, 332, 91); label = "Connection and Instances"; }
            else if (id == 31) { bounds = rect(478, 359, 330, 91); label = "Engine and Presets"; }
            else { bounds = rect(146, 450, 794, 42); label = "Assign Pages"; }
            // All ids outside 20–25 are exposed as clickable buttons.
            if (id < 20 || id >= 26) { info.setClassName("android.widget.Button"); info.setClickable(true);
                info.addAction(AccessibilityNodeInfo.ACTION_CLICK); }
            info.setContentDescription(label);
            // roundOut rounds outward to whole pixels. Screen bounds add the view's on-screen
            // position to the local bounds.
            Rect local = new Rect(); bounds.roundOut(local); info.setBoundsInParent(local);
            int[] o = new int[2]; getLocationOnScreen(o); local.offset(o[0], o[1]); info.setBoundsInScreen(local);
            // Each node offers focus or clear-focus depending on whether it holds accessibility
            // focus now.
            info.setAccessibilityFocused(accessibilityFocus == id); info.addAction(accessibilityFocus == id
                    ? AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS
                    : AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS);
            return info;
        }
        // Focus actions are tracked for any id. Fader ids take scroll or set-progress actions, and
        // the remaining ids take clicks.
        @Override public boolean performAction(int id, int action, Bundle values) {
            if (action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS ||
                    action == AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS) {
                accessibilityFocus = action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS ? id : -1;
                emitAccessibility(id, action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS
                        ? AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED
                        : AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                return true;
            }
            // A fader action on an unavailable parameter, or an action the fader does not support,
            // returns false.
            if (id >= 20 && id < 26) {
                ParameterSpec spec = model.getCurrentPage().parameters.get(id - 20);
                if (model.isAvailable(spec.id)) {
                    float value = model.getNormalised(spec.id);
                    // Each scroll step moves the value by 0.02, so 0.50 becomes 0.52 before
                    // clampNormalised is applied.
                    if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) value += 0.02f;
                    else if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) value -= 0.02f;
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && action ==
                            AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId() && values != null) {
                        value = values.getFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE);
                    } else return false;
                    // Active touch gestures end first, so their gestures do not overlap the one
                    // reported here.
                    cancelGestures();
                    value = spec.clampNormalised(value);
                    // Reports a full begin, change and end gesture; begin carries the value before
                    // the change.
                    actions.onParameterGesture(spec, "begin", model.getNormalised(spec.id));
                    model.setNormalised(spec.id, value, true);
                    actions.onParameterGesture(spec, "change", value);
                    actions.onParameterGesture(spec, "end", value);
                    emitAccessibility(id, AccessibilityEvent.TYPE_VIEW_SELECTED); return true;
                }
            } else if (action == AccessibilityNodeInfo.ACTION_CLICK) { activate(id); return true; }
            // Falls through to false for click or other actions on faders.
            return false;
        }
    };
}
