package com.ixderix.forestreverbremote;

import android.view.View;

/**
 * Click listener for {@link RemoteSheet} views; forwards the click to one
 * of the sheet's static handlers, chosen by {@code mode}.
 */
public final class SheetClickListener implements View.OnClickListener {
    public final int mode; // 0 = onBackClicked, 1 = onRowClicked, otherwise onDoneClicked
    public final Object target;

    public SheetClickListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        // Modes 0 and 1 expect a Runnable target, and all other modes expect a RemoteSheet. A
        // wrong type fails with ClassCastException only on click.
        switch (mode) {
            case 0: RemoteSheet.onBackClicked((Runnable) target, v); break;
            case 1: RemoteSheet.onRowClicked((Runnable) target, v); break;
            default: RemoteSheet.onDoneClicked((RemoteSheet) target, v); break;
        }
    }
}
