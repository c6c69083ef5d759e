/*
 * Shows a RemoteWorkspace as three ForestRemoteView panels, one header per panel and a tool strip
 * holding a 2/3 toggle, panel selectors and ten slot buttons. Landscape puts the first count
 * remotes side by side under headers, with the tools along the bottom. Portrait shows only the
 * active remote, with the tools as a column on the right. onMeasure rebuilds the tool strip when
 * orientation changes and sizes every child, and onLayout places them from those measured sizes.
 * Clicks go to Actions; refresh re-reads the workspace to restyle and re-lay out, so callers must
 * invoke it after the workspace changes.
 */
package com.ixderix.forestreverbremote;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

final class RemoteWorkspaceView extends ViewGroup {
    /**
     * BACK is the tool strip's background colour.
     */
    private static final int CYAN = ForestRemoteView.CYAN, BACK = 0xFF071317;
    private final RemoteWorkspace workspace;
    private final Actions actions;
    final ForestRemoteView[] remotes;
    private final TextView[] headers = new TextView[3];
    private final TextView[] selectors = new TextView[3];
    private final TextView[] slots = new TextView[RemoteWorkspace.SLOTS];
    private final TextView title, layout;
    private final LinearLayout tools, top, bank;
    /**
     * arranged stays false until the first measure. landscape keeps the orientation of the last
     * arrange, and onLayout relies on it.
     */
    private boolean arranged, landscape;

    public interface Actions {
        void activate(int panel);

        void count(int count);

        void slot(int slot);

        void editSlot(int slot);
    }

    public RemoteWorkspaceView(Context context, RemoteWorkspace workspace, ForestRemoteView[] remotes,
                        Actions actions) {
        super(context);
        this.workspace = workspace;
        this.remotes = remotes;
        this.actions = actions;
        setBackgroundColor(Color.BLACK);
        // Lets touches on different child remotes be delivered separately, so two panels can be
        // touched at once.
        setMotionEventSplittingEnabled(true);
        for (int i = 0; i < 3; i++) {
            addView(remotes[i]);
            headers[i] = label("REMOTE " + (i + 1), 11);
            headers[i].setPadding(dp(10), 0, 0, 0);
            headers[i].setGravity(Gravity.CENTER_VERTICAL);
            addView(headers[i]);
        }
        tools = new LinearLayout(context);
        tools.setBackgroundColor(BACK);
        tools.setPadding(dp(5), dp(3), dp(5), dp(4));
        addView(tools);
        top = new LinearLayout(context);
        bank = new LinearLayout(context);
        title = label("REMOTE SETS", 10);
        layout = button("2 / 3 Remotes");
        // Asks for the other count (2 ↔ 3) through Actions instead of changing the workspace here.
        layout.setOnClickListener(v -> actions.count(workspace.count() == 2 ? 3 : 2));
        layout.setContentDescription("Switch between two and three remotes");
        for (int i = 0; i < 3; i++) {
            int index = i;
            selectors[i] = button("Remote " + (i + 1));
            selectors[i].setOnClickListener(v -> activatePanel(actions, index, v));
            selectors[i].setContentDescription("Show Remote " + (i + 1));
        }
        for (int i = 0; i < RemoteWorkspace.SLOTS; i++) {
            int index = i;
            slots[i] = button("");
            slots[i].setTextSize(11);
            // A tap goes to Actions.slot. A long press opens slot editing, and returning true
            // consumes it so no click follows.
            slots[i].setOnClickListener(v -> recallSlot(actions, index, v));
            slots[i].setOnLongClickListener(v -> {
                actions.editSlot(index);
                return true;
            });
        }
        // Sets texts and tints before the first measure.
        refresh();
    }

    /**
     * Rebuilds the tool strip. Landscape gets a title+toggle row and a horizontal slot row, and
     * the selectors are left detached. Portrait stacks the toggle, three selectors, the title, and
     * a vertical slot column.
     */
    private void arrange(boolean isLandscape) {
        landscape = isLandscape;
        arranged = true;
        tools.removeAllViews();
        top.removeAllViews();
        bank.removeAllViews();
        View[] managed = {title, layout, selectors[0], selectors[1], selectors[2],
                slots[0], slots[1], slots[2], slots[3], slots[4],
                slots[5], slots[6], slots[7], slots[8], slots[9]};
        // Detaches each managed view from whatever parent holds it, since addView rejects a view
        // that already has a parent.
        for (View view : managed) {
            if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        }
        tools.setOrientation(LinearLayout.VERTICAL);
        top.setOrientation(isLandscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        bank.setOrientation(isLandscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        if (isLandscape) {
            top.addView(title, new LinearLayout.LayoutParams(0, dp(36), 1));
            top.addView(layout, new LinearLayout.LayoutParams(dp(150), dp(36)));
            tools.addView(top, new LinearLayout.LayoutParams(MATCH_PARENT, dp(36)));
        } else {
            top.addView(layout, new LinearLayout.LayoutParams(MATCH_PARENT, dp(40)));
            for (TextView selector : selectors) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(42));
                params.topMargin = dp(4);
                top.addView(selector, params);
            }
            top.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, dp(28)));
            tools.addView(top, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
        for (TextView slot : slots) {
            LinearLayout.LayoutParams params = isLandscape
                    ? new LinearLayout.LayoutParams(0, MATCH_PARENT, 1)
                    : new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1);
            params.setMargins(dp(2), dp(2), dp(2), dp(2));
            bank.addView(slot, params);
        }
        // The slot bank takes all remaining height of the tool strip through weight 1.
        tools.addView(bank, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    }

    private TextView button(String text) {
        TextView view = label(text, 12);
        view.setClickable(true);
        view.setFocusable(true);
        view.setPadding(dp(2), dp(2), dp(2), dp(2));
        view.setMaxLines(2);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setMinHeight(dp(40));
        return view;
    }

    private TextView label(String text, int sp) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(CYAN);
        view.setTypeface(ControllerFonts.semibold);
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * Rounds dp to pixels; for example, 3dp at density 2.75 is 8.25, which rounds to 8.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Active views get a cyan fill and black text. Others get a dark fill with cyan text, or muted
     * text when not enabled; slots pass occupied as enabled.
     */
    private void tint(TextView view, boolean active, boolean enabled) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dp(6));
        drawable.setColor(active ? CYAN : 0xFF122C34);
        view.setBackground(drawable);
        view.setTextColor(active ? Color.BLACK : enabled ? CYAN : 0xFF618996);
    }

    @Override public void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec), height = MeasureSpec.getSize(heightSpec);
        // Orientation comes from the offered size, and a square size counts as portrait.
        boolean isLandscape = width > height;
        if (!arranged || isLandscape != landscape) {
            // Gestures in progress on every remote are cancelled before views are moved.
            for (ForestRemoteView remote : remotes) remote.cancelGestures();
            arrange(isLandscape);
        }
        setMeasuredDimension(width, height);
        // Landscape uses a 92dp tool strip height. Portrait uses 18% of the width clamped to
        // 92–130dp; 600px at density 1 gives 108.
        int toolSize = isLandscape ? dp(92)
                : Math.max(dp(92), Math.min(dp(130), Math.round(width * 0.18f)));
        int divider = dp(3), count = workspace.count();
        for (int i = 0; i < 3; i++) {
            remotes[i].setUpdateHost(!isLandscape || i == 0);
            // Landscape shows panels below count; portrait shows only the active one. Selectors
            // past count are hidden.
            boolean visible = isLandscape ? i < count : i == workspace.active();
            remotes[i].setVisibility(visible ? VISIBLE : GONE);
            headers[i].setVisibility(isLandscape && i < count ? VISIBLE : GONE);
            selectors[i].setVisibility(i < count ? VISIBLE : GONE);
            // In landscape, panels share the width minus dividers; 1200px, 3 panels and a 3px
            // divider give (1200-6)/3 = 398. In portrait, a panel is the width minus the tool
            // strip and one divider.
            int panelWidth = isLandscape ? (width - divider * (count - 1)) / count
                    : width - toolSize - divider;
            // In landscape, the tool strip and the 22dp header come off the height. The height is
            // floored at 1 in the spec below so it never goes to zero or below.
            int panelHeight = isLandscape ? height - toolSize - dp(22) : height;
            remotes[i].setCompact(isLandscape);
            remotes[i].measure(MeasureSpec.makeMeasureSpec(panelWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(1, panelHeight), MeasureSpec.EXACTLY));
            headers[i].measure(MeasureSpec.makeMeasureSpec(panelWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(dp(22), MeasureSpec.EXACTLY));
        }
        tools.measure(
                MeasureSpec.makeMeasureSpec(isLandscape ? width : toolSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(isLandscape ? toolSize : height, MeasureSpec.EXACTLY));
    }

    @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left, height = bottom - top, divider = dp(3);
        for (int i = 0; i < 3; i++) {
            if (remotes[i].getVisibility() != VISIBLE) continue;
            // In landscape, visible panels are exactly 0..count-1, so i times (width + divider)
            // gives adjacent columns. Portrait stacks everything at 0.
            int x = landscape ? i * (remotes[i].getMeasuredWidth() + divider) : 0;
            int y = landscape ? dp(22) : 0;
            headers[i].layout(x, 0, x + headers[i].getMeasuredWidth(), dp(22));
            remotes[i].layout(x, y, x + remotes[i].getMeasuredWidth(), y + remotes[i].getMeasuredHeight());
        }
        // The tools sit at the bottom in landscape and at the right edge in portrait.
        if (landscape) tools.layout(0, height - tools.getMeasuredHeight(), width, height);
        else tools.layout(width - tools.getMeasuredWidth(), 0, width, height);
    }

    public void refresh() {
        for (int i = 0; i < 3; i++) {
            tint(selectors[i], workspace.active() == i, true);
            // The trailing dot shows whether the panel's model reports it is connected.
            headers[i].setText("REMOTE " + (i + 1)
                    + (workspace.panels[i].isConnected() ? "  •" : "  ·"));
            remotes[i].modelChanged();
        }
        for (int i = 0; i < RemoteWorkspace.SLOTS; i++) {
            // Slot 0 named "Set 1" shows "01  Set 1". Locale.US keeps the digits ASCII.
            slots[i].setText(String.format(Locale.US, "%02d  %s", i + 1, workspace.name(i)));
            slots[i].setContentDescription("Slot " + (i + 1) + ": " + workspace.name(i)
                    + (workspace.occupied(i) ? ", recall" : ", empty, save current assignment"));
            // The selected slot is filled; empty slots get muted text.
            tint(slots[i], workspace.selected() == i, workspace.occupied(i));
        }
        layout.setText(workspace.count() + " Remotes  ›");
        tint(layout, false, true);
        // count and active feed the visibility choices in onMeasure, so a new layout pass is
        // requested.
        requestLayout();
    }

    /**
     * Takes the clicked view only to fit the listener lambda; it is not used.
     */
    public static void activatePanel(Actions actions, int index, View ignored) {
        actions.activate(index);
    }

    public static void recallSlot(Actions actions, int index, View ignored) {
        actions.slot(index);
    }

    /**
     * Returns the button view for a slot index from 0 to SLOTS-1.
     */
    public View slotAnchor(int slot) {
        return slots[slot];
    }
}
