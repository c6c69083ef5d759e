/*
 * Builds a dialog anchored to the bottom of the screen with a drag handle, a header row holding
 * back, title and Done, and a scrolling column that callers fill. Each screen starts with
 * screen(), which resets the column. Callers then append sections, notes, rows, text fields and
 * parameter sliders. Consecutive rows, fields and sliders share one rounded card separated by
 * dividers, and screen(), section() and note() close the current card. Each slider registers a
 * refresh closure that updateParameters() replays to pull model state back into the views.
 * Dismissing the dialog in any way runs the onDone callback.
 */
package com.ixderix.forestreverbremote;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Fullscreen bottom sheet for displaying and editing remote state. */
final class RemoteSheet extends Dialog {
    /**
     * Accent colour taken from the main remote view, so the sheet's text and slider fill match it.
     */
    static final int CYAN = ForestRemoteView.CYAN;

    /**
     * Receives the field's whole current text after every edit, not just the changed part.
     */
    public interface TextChange { void accept(String value); }

    /**
     * Refresh closures for the sliders on the current screen only; screen() clears them so views
     * from a previous screen are no longer updated.
     */
    private final List<Runnable> parameterUpdates = new ArrayList<>();
    private final Runnable onDone;
    private final TextView back;
    private final TextView title;
    private final ScrollView scroll;
    final LinearLayout content;
    /**
     * Card that grouped() appends to; null means the next grouped child starts a new card.
     */
    private LinearLayout group;

    public RemoteSheet(Context context, Runnable onDone) {
        super(context);
        this.onDone = onDone;
        // The title feature is requested before setContentView, because Android rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Fonts are loaded before any text() call, since text() and field() read the loaded
        // typefaces.
        ControllerFonts.load(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(background(0xff1c1c1e, 16));
        // Clipping to the outline keeps children inside the 16dp rounded corners.
        root.setClipToOutline(true);

        View handle = new View(context);
        handle.setBackground(background(0xff69696c, 3));
        LinearLayout.LayoutParams h = new LinearLayout.LayoutParams(dp(36), dp(5));
        h.gravity = Gravity.CENTER; h.topMargin = dp(9); h.bottomMargin = dp(6);
        root.addView(handle, h);

        LinearLayout heading = new LinearLayout(context);
        heading.setGravity(Gravity.CENTER_VERTICAL); heading.setPadding(dp(18),0,dp(18),0);
        // INVISIBLE rather than GONE keeps the back slot's 60dp width, so the weighted title stays
        // centred between it and the equally wide Done.
        back = text("‹", 24, true); back.setMinWidth(dp(60)); back.setMinHeight(dp(54)); back.setVisibility(View.INVISIBLE);
        heading.addView(back);
        title = text("", 18, true); title.setGravity(Gravity.CENTER); title.setTextColor(Color.WHITE);
        heading.addView(title, new LinearLayout.LayoutParams(0, dp(54), 1));
        TextView done = text("Done", 16, true); done.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
        done.setMinWidth(dp(60)); done.setMinHeight(dp(54)); done.setOnClickListener(new SheetClickListener(this, 2)); heading.addView(done);
        root.addView(heading);

        scroll = new ScrollView(context); scroll.setFillViewport(false); scroll.setClipToPadding(false);
        content = new LinearLayout(context); content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20),dp(12),dp(20),dp(24));
        // Height 0 with weight 1 lets the scroll area take all space left below the handle and
        // heading.
        scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(root);
        setOnDismissListener(dialog -> onDone.run());
    }

    public void screen(String heading, Runnable backAction) {
        title.setText(heading); content.removeAllViews(); group=null; parameterUpdates.clear(); scroll.scrollTo(0,0);
        // A null backAction hides the back arrow; it is used for top-level screens.
        back.setVisibility(backAction == null ? View.INVISIBLE : View.VISIBLE);
        back.setOnClickListener(new SheetClickListener(backAction, 0));
    }
    /**
     * Locale.ROOT keeps the uppercasing independent of the device language, for example the
     * Turkish dotted i.
     */
    public void section(String label) { group=null; TextView t=text(label.toUpperCase(Locale.ROOT),12,false); t.setTextColor(0xff929299); t.setPadding(dp(14),dp(20),0,dp(8)); content.addView(t); }
    public void note(String body) { group=null; TextView t=text(body,13,false); t.setTextColor(0xffa1a1aa); t.setPadding(dp(14),dp(10),dp(14),dp(10)); content.addView(t); }
    /**
     * Returns the label view so callers can change it later; an empty or null value adds no value
     * text, and only a non-null action makes the row clickable.
     */
    public TextView row(String label, String value, Runnable action) {
        LinearLayout holder = new LinearLayout(getContext()); holder.setGravity(Gravity.CENTER_VERTICAL); holder.setPadding(dp(14),dp(13),dp(14),dp(13));
        holder.setBackground(background(0xff2c2c2e,9));
        TextView t=text(label,16,false); t.setTextColor(Color.WHITE); holder.addView(t, new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        if (value != null && !value.isEmpty()) { TextView v=text(value,14,false); v.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL); holder.addView(v); }
        holder.setMinimumHeight(dp(48));
        grouped(holder); if(action!=null){holder.setClickable(true);holder.setFocusable(true);holder.setOnClickListener(new SheetClickListener(action,1));} return t;
    }
    /**
     * The initial text is set before the watcher is attached, so loading the value does not report
     * a change.
     */
    public EditText field(String value,String hint,TextChange change){EditText e=new EditText(getContext());e.setSingleLine(true);e.setTextColor(Color.WHITE);e.setHintTextColor(0xff8e8e93);e.setTextSize(16);e.setTypeface(ControllerFonts.regular);e.setBackground(background(0xff2c2c2e,9));e.setPadding(dp(14),dp(12),dp(14),dp(12));e.setText(value);e.setHint(hint);grouped(e);if(change!=null)e.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int start,int count, int after){}public void onTextChanged(CharSequence s,int start,int before,int count){change.accept(s.toString());}public void afterTextChanged(Editable editable){}});return e;}
    /**
     * The 0–10000 progress range maps the model's 0..1 normalised value, e.g. 0.25 becomes
     * progress 2500. An unavailable parameter gets a disabled bar and a dash in place of its
     * value.
     */
    public SeekBar parameter(ParameterSpec spec, RemoteModel model, ForestRemoteView.UiActions actions) {
        LinearLayout holder=new LinearLayout(getContext()); holder.setOrientation(LinearLayout.VERTICAL); holder.setPadding(dp(14),dp(14),dp(14),dp(4)); holder.setBackground(background(0xff2c2c2e,9));
        TextView value=text(spec.label+"     "+(model.isAvailable(spec.id)?model.getDisplayValue(spec):"—"),15,false); holder.addView(value);
        SeekBar bar=new SeekBar(getContext()); bar.setMax(10000); bar.setProgress(Math.round(model.getNormalised(spec.id)*10000)); bar.setEnabled(model.isAvailable(spec.id));
        bar.setContentDescription(spec.label); bar.setProgressTintList(ColorStateList.valueOf(CYAN)); bar.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
        // touching is a one-element array so the listener and this closure can share a mutable
        // flag. While a finger is down the refresh leaves the thumb in place, so incoming model
        // values do not fight the drag.
        final boolean[]touching={false}; parameterUpdates.add(()->{bar.setEnabled(model.isAvailable(spec.id)); if(!touching[0])bar.setProgress(Math.round(model.getNormalised(spec.id)*10000)); value.setText(spec.label+"     "+(model.isAvailable(spec.id)?model.getDisplayValue(spec):"—"));});
        // Non-user changes are ignored, so the setProgress calls from refreshes are not sent back
        // as edits. started makes sure "begin" comes before "change" even when progress moves
        // without a touch start, as with key input, where "end" follows each change at once.
        // "end" is sent only if a gesture began.
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){boolean started;public void onStartTrackingTouch(SeekBar s){touching[0]=true;started=true;actions.onParameterGesture(spec,"begin",model.getNormalised(spec.id));}public void onProgressChanged(SeekBar s,int progress,boolean fromUser){if(!fromUser||!model.isAvailable(spec.id))return;if(!started){started=true;actions.onParameterGesture(spec,"begin",model.getNormalised(spec.id));}model.setNormalised(spec.id,progress/10000f,true);actions.onParameterGesture(spec,"change",progress/10000f);value.setText(spec.label+"     "+model.getDisplayValue(spec));if(!touching[0]){actions.onParameterGesture(spec,"end",progress/10000f);started=false;}}public void onStopTrackingTouch(SeekBar s){touching[0]=false;if(started){actions.onParameterGesture(spec,"end",model.getNormalised(spec.id));started=false;}}});
        // The holder enters the current card, and the bar is returned so callers can adjust it.
        holder.addView(bar,new LinearLayout.LayoutParams(MATCH_PARENT,dp(46)));grouped(holder);return bar;
    }

    /**
     * Runs the closures in registration order; call it after the model changes to refresh every
     * slider on the screen.
     */
    public void updateParameters(){for(Runnable r:parameterUpdates)r.run();}
    /**
     * Window settings are applied here; the height is 92% of the display, e.g. 2000 px gives 1840
     * px. If the dialog has no window, the method returns after showing with no window changes.
     */
    @Override public void show(){super.show(); Window window=getWindow(); if(window==null)return;
        window.setBackgroundDrawableResource(android.R.color.transparent); window.setGravity(Gravity.BOTTOM); window.setLayout(MATCH_PARENT,(int)(getContext().getResources().getDisplayMetrics().heightPixels*0.92f));
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams p=window.getAttributes(); p.dimAmount=.35f; window.setAttributes(p);
        // Below Android 11 the legacy system UI flags hide the bars; from Android 11 the insets
        // controller hides them instead.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.R)window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN);
        else { WindowHelper.disableFitSystemWindows(window); WindowInsetsController controller=window.getInsetsController(); if(controller!=null){controller.hide(WindowInsets.Type.systemBars());WindowHelper.setTransientSwipeBehavior(controller);}}
    }
    /**
     * A 1 px divider inset 14dp from the left is inserted only before the second and later
     * children, so a card never starts with a divider.
     */
    public void grouped(View child){ if(group==null){group=new LinearLayout(getContext());group.setOrientation(LinearLayout.VERTICAL);group.setBackground(background(0xff2c2c2e,9));group.setClipToOutline(true);content.addView(group,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));} if(group.getChildCount()>0){View divider=new View(getContext());divider.setBackgroundColor(0xff454548);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,1);p.leftMargin=dp(14);group.addView(divider,p);}group.addView(child,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); }
    /**
     * Default text is cyan with font padding off, so sizes and min heights set by callers control
     * the height.
     */
    public TextView text(String value,int size,boolean bold){TextView t=new TextView(getContext());t.setText(value);t.setTextSize(size);t.setTypeface(bold?ControllerFonts.semibold:ControllerFonts.regular);t.setTextColor(CYAN);t.setGravity(Gravity.CENTER_VERTICAL);t.setIncludeFontPadding(false);return t;}
    /**
     * Converts dp to pixels with rounding, e.g. density 2.75 turns 36dp into 99 px.
     */
    public int dp(float value){ return Math.round(value * getContext().getResources().getDisplayMetrics().density); }
    /**
     * Tolerates a null backAction, unlike onRowClicked, which requires a non-null action.
     */
    public static void onBackClicked(Runnable backAction, View ignored) { if (backAction != null) backAction.run(); }
    public static void onRowClicked(Runnable action, View ignored) { action.run(); }
    public static void onDoneClicked(RemoteSheet sheet, View ignored) { sheet.dismiss(); }
    public GradientDrawable background(int color,float radius){GradientDrawable drawable=new GradientDrawable();drawable.setColor(color);drawable.setCornerRadius(dp(radius));return drawable;}
}
