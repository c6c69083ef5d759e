/*
 * Hosts up to three independent remote surfaces in one workspace view, each bound to its own
 * RemoteModel from workspace.panels, and funnels every surface action through panelActions so the
 * touched panel becomes active before the shared handlers run. A separate discovery model collects
 * found plugin instances; the coordinator connects panels to them and reports changes, which
 * refreshWorkspace folds back into the workspace, the active-panel fields and any open sheet.
 * Menus are screens drawn onto a single RemoteSheet that newSheet recreates, and moving between
 * screens is done by calling the screen builders again from row callbacks. onCreate builds
 * everything, onStart asks for nearby Wi-Fi permission and starts discovery plus the hourly update
 * check, and onStop ends gestures, persists every panel's pages and stops the coordinator.
 */
package com.ixderix.forestreverbremote;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implementing UiActions lets the activity's own handlers act on whichever panel is current;
 * panelActions wraps them per surface so the correct panel is made current first.
 */
public final class MainActivity extends Activity implements ForestRemoteView.UiActions {
    private static final String PREFS = "forest_remote";
    private static final String PREF_LAST_HOST = "last_host";
    private static final String PREF_LAST_PORT = "last_port";
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * for any other code are ignored there.
     */
    private static final int REQUEST_NEARBY = 483;

    /**
     * model and remoteView always describe the active panel; usePanel and refreshWorkspace keep
     * them in step with panelIndex and the workspace.
     */
    private RemoteModel model;
    /**
     * Built with a null argument and handed to the coordinator, so it holds the discovered
     * instance list independently of any panel.
     */
    private RemoteModel discoveryModel;
    private ForestRemoteView remoteView;
    /**
     * One surface per workspace panel, index i showing workspace.panels[i]; the array length fixes
     * the maximum of three remotes.
     */
    private final ForestRemoteView[] surfaces = new ForestRemoteView[3];
    /**
     * Null until the first newSheet call; each screen builder draws onto whatever sheet is
     * current.
     */
    private RemoteSheet sheet;
    private RemoteWorkspaceView workspaceView;
    private RemoteWorkspace workspace;
    private RemoteCoordinator coordinator;
    private RemoteUpdateChecker updates;
    private SharedPreferences preferences;
    /**
     * Re-entry guard: refreshWorkspace calls into the workspace and may rebuild the connection
     * screen, both of which can trigger listeners that call refreshWorkspace again.
     */
    private boolean refreshing;
    /**
     * True only while the connection screen is on the sheet, so automatic refreshes rebuild that
     * screen and no other.
     */
    private boolean connectionsVisible;
    private int panelIndex;
    /**
     * Panel that started a manual connection, or -1 when none is pending; refreshWorkspace assigns
     * the resulting instance to it once the coordinator reports an active instance.
     */
    private int pendingManualPanel = -1;
    /**
     * Signature of the connection screen as last drawn, compared in refreshWorkspace to skip
     * redundant rebuilds.
     */
    private String connectionRows = "";
    private final Handler updateTimer = new Handler(Looper.getMainLooper());
    /**
     * Runs the timer-driven check (false, whereas the help screen's button passes true) and
     * reschedules itself 3,600,000 ms later; onStart posts the first run and onStop removes it.
     */
    private final Runnable updateTick = new Runnable() {
        @Override public void run() {
            updates.check(false);
            updateTimer.postDelayed(this, 60 * 60 * 1000L);
        }
    };

    /**
     * Order matters here: the workspace must exist before the surfaces that take its panels, and
     * listeners may fire before coordinator or workspaceView are assigned, which endAllGestures
     * and refreshWorkspace tolerate through their null checks.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        discoveryModel = new RemoteModel(null);
        // Ending gestures before a layout change stops half-finished fader drags from continuing
        // against a panel that is being rearranged.
        workspace = new RemoteWorkspace(preferences, new RemoteWorkspace.Listener() {
            @Override public void beforeLayoutChange() { endAllGestures(); }
            @Override public void changed() { refreshWorkspace(); }
        });
        // Each surface gets its own panelActions wrapper, so touching a surface first makes its
        // panel the active one.
        for (int index = 0; index < surfaces.length; index++) {
            surfaces[index] = new ForestRemoteView(this, workspace.panels[index], panelActions(index));
        }
        workspaceView = new RemoteWorkspaceView(this, workspace, surfaces, new RemoteWorkspaceView.Actions() {
            @Override public void activate(int index) { endAllGestures(); usePanel(index); }
            @Override public void count(int count) { workspace.setCount(count); }
            // A tap on a slot recalls it when it holds a saved set and otherwise stores the
            // current assignments into it.
            @Override public void slot(int slot) {
                endAllGestures();
                if (workspace.occupied(slot)) workspace.recall(slot);
                else workspace.store(slot);
            }
            @Override public void editSlot(int slot) { showSlotMenu(slot); }
        });
        // Restores whichever panel the workspace recorded as active rather than always starting at
        // panel 0.
        panelIndex = workspace.active();
        model = workspace.panels[panelIndex];
        remoteView = surfaces[panelIndex];
        setContentView(workspaceView);
        // The callback redraws the update badge on every surface; the immediate call below shows
        // whatever state the checker already has.
        updates = new RemoteUpdateChecker(preferences, new Runnable() {
            @Override public void run() { refreshUpdateNotice(); }
        });
        refreshUpdateNotice();
        coordinator = new RemoteCoordinator(this, discoveryModel, new RemoteCoordinator.Listener() {
            @Override public void beforeTargetChange() { endAllGestures(); }
            @Override public void changed() { refreshWorkspace(); }
        });
        // Falls back to "AUTO" when no mode has been saved.
        coordinator.setConnectionMode(preferences.getString("connection.mode", "AUTO"));
        String host = preferences.getString(PREF_LAST_HOST, "");
        int port = preferences.getInt(PREF_LAST_PORT, Protocol.DEFAULT_PORT);
        // When the protocol flag was never saved it defaults to true only for a non-default port;
        // for example, a saved port equal to Protocol.DEFAULT_PORT yields false.
        coordinator.restoreManual(host, port,
                preferences.getBoolean("last_plugin_protocol", port != Protocol.DEFAULT_PORT),
                preferences.getString("last_code", ""));
        hideSystemUi();
    }

    @Override public void onStart() {
        super.onStart();
        // Discovery starts either right away or, if permission has to be requested, from
        // onRequestPermissionsResult.
        ensureLocalNetworkPermissionAndDiscover();
        updateTimer.post(updateTick);
    }

    @Override public void onStop() {
        // The timer is removed first so no update check runs while the activity is stopped.
        updateTimer.removeCallbacks(updateTick);
        endAllGestures();
        if (sheet != null) sheet.dismiss();
        // Persists pages for all three panels, not just the active one, since each may have been
        // edited.
        for (int index = 0; index < surfaces.length; index++) workspace.persistPages(index);
        coordinator.stop();
        super.onStop();
    }

    @Override public void onDestroy() {
        updates.close();
        // Stopping again here covers a destroy that was not preceded by onStop.
        coordinator.stop();
        super.onDestroy();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus after a dialog or system overlay would otherwise leave the bars visible.
        if (hasFocus) hideSystemUi();
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request != REQUEST_NEARBY) return;
        // Only one permission is requested, so only the first result is checked; an empty result
        // array counts as a denial.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            coordinator.start();
        } else {
            // On denial the active panel shows DEMO and the coordinator is started with false
            // instead of the no-argument start used when permission is granted.
            model.setConnectionState(RemoteModel.ConnectionState.DEMO, "Network discovery disabled");
            coordinator.start(false);
            toast("Network discovery disabled; manual IP connection is still available.");
        }
    }

    @Override public void onInstanceRequested() { showConnectionDialog(); }
    /**
     * Cycles through the discovered instances this panel may use, wrapping at both ends; with
     * nothing usable it opens the connection screen instead.
     */
    @Override public void onInstanceStep(int direction) {
        endAllGestures();
        ArrayList<RemoteModel.InstanceInfo> instances = new ArrayList<RemoteModel.InstanceInfo>();
        for (RemoteModel.InstanceInfo instance : discoveryModel.getInstances()) {
            if (workspace.available(instance.id, panelIndex)) instances.add(instance);
        }
        if (instances.isEmpty()) { showConnectionDialog(); return; }
        // If the current instance is not in the list, stepping forward lands on the first entry
        // and backward on the last; with 3 instances, +1 gives (-1+1+3)%3=0 and -1 gives
        // (0-1+3)%3=2.
        int current = direction > 0 ? -1 : 0;
        for (int index = 0; index < instances.size(); index++) {
            if (instances.get(index).id.equals(model.getInstanceId())) current = index;
        }
        int count = instances.size();
        // Adding count before the modulo keeps the index non-negative for a step of -1; from index
        // 2 of 3, +1 wraps to (2+1+3)%3=0.
        RemoteModel.InstanceInfo next = instances.get(((current + direction) + count) % count);
        // A fresh sheet is needed first because selectInstance draws the code prompt onto the
        // current sheet.
        if (coordinator.needsCode(next.id)) newSheet();
        selectInstance(next);
    }
    @Override public void onParametersRequested() {
        newSheet();
        sheet.screen("All Parameters", null);
        // An empty catalog means no instance is connected, so an explanatory note replaces the
        // list.
        if (model.getCatalog().isEmpty()) {
            sheet.note("Connect a Forest Reverb instance to control its parameters.");
        }
        for (ParameterSpec parameter : model.getCatalog()) sheet.parameter(parameter, model, this);
    }
    @Override public void onEnginesRequested() {
        newSheet(); showEngines();
    }
    @Override public void onPagesRequested() {
        newSheet(); showPages();
    }
    @Override public void onPageSelected(int index) {
        endAllGestures();
        model.setCurrentPage(index);
        // Page choice is persisted immediately for the active panel.
        savePages();
    }
    @Override public void onConnectionRequested() { showConnectionDialog(); }
    @Override public void onParameterGesture(ParameterSpec parameter, String phase, float value) {
        // This direct route uses the active panel's model; the per-panel route in panelActions
        // passes the surface's own model instead.
        if (coordinator != null) coordinator.gesture(model, parameter, phase, value);
    }

    /**
     * Only one sheet exists at a time: the old one is dismissed and the connection flag cleared so
     * refreshWorkspace does not redraw onto a screen that is gone.
     */
    private void newSheet() {
        endAllGestures();
        if (sheet != null) sheet.dismiss();
        connectionsVisible = false;
        // Runs when the sheet closes: drops the connection flag, ends gestures started while the
        // sheet was up and re-hides the system bars.
        sheet = new RemoteSheet(this, new Runnable() { @Override public void run() {
            connectionsVisible = false;
            endAllGestures();
            hideSystemUi();
        }});
        sheet.show();
    }

    private void showHelp() {
        connectionsVisible = false;
        // The back action returns to the connection screen, which is where this screen is reached
        // from.
        sheet.screen("Forest Reverb Remote", new Runnable() { @Override public void run() { showConnections(); } });
        sheet.note("Use ‹ Instance / Instance › to select an instance and ‹ Page / Page › to switch fader pages. Tap the page row or press and hold a Page button to edit assignments.");
        sheet.note("Drag faders relative to their current positions: touching a fader does not change its value. You can move several faders at once. The six buttons above the faders open all parameters.");
        sheet.note("Rotate the tablet for two or three independent remotes. In portrait, select a remote in the right sidebar. Tap an empty Set slot to save assignments; hold a slot for Copy, Paste, Rename or Save Current Assignment. Sets never change audio parameters.");
        sheet.note("App 0.4.10 · No registration, cloud or analytics services. Connect directly to the plugin via USB or Wi-Fi; no Mac companion app required.");
        sheet.section("App Updates");
        // Toggling redraws the whole help screen so the On/Off label and the enabled state of the
        // check row match the new setting.
        sheet.row("Automatic update checks", updates.enabled() ? "On" : "Off", new Runnable() { @Override public void run() {
            updates.setEnabled(!updates.enabled()); showHelp();
        }});
        sheet.note(updates.status);
        sheet.row("Check for updates", "›", new Runnable() { @Override public void run() {
            updates.check(true); toast("Checking for updates…");
        }}).setEnabled(updates.enabled());
        sheet.row("Support", "support@audioworks.example", new Runnable() { @Override public void run() {
            openLink("mailto:support@audioworks.example");
        }});
        sheet.row("Privacy", "›", new Runnable() { @Override public void run() { showPrivacy(); } });
        sheet.row("Font: Inter · SIL Open Font License", "›", new Runnable() { @Override public void run() {
            showLicense();
        }});
    }

    private void showConnectionDialog() { newSheet(); showConnections(); }

    /**
     * Records the signature of what it draws so refreshWorkspace rebuilds this screen only when
     * the underlying data changes.
     */
    private void showConnections() {
        connectionsVisible = true;
        connectionRows = connectionSignature();
        sheet.screen("Connection", null);
        sheet.note("All available Forest instances connect automatically. A confirmed USB connection takes priority over Wi-Fi. Only control data is transmitted.");
        sheet.section("Status");
        sheet.row(model.isConnected() ? "Connected via " + model.getTransport() : "Searching / Connecting",
                coordinator.connectedCount() + " instances", null);
        if (!coordinator.error().isEmpty()) sheet.note(coordinator.error());
        sheet.section("Plugin Instances");
        for (RemoteModel.InstanceInfo instance : model.getInstances()) {
            String status = "";
            // Status precedence per instance: taken by another panel, then needs a code, then
            // selected here; later conditions are not checked once one matches.
            if (!workspace.available(instance.id, panelIndex)) {
                status = "Assigned to another remote";
            } else if (coordinator.needsCode(instance.id)) {
                status = "Code ›";
            } else if (instance.id.equals(model.getInstanceId())) {
                status = "✓";
            }
            sheet.row(instance.displayName(), status,
                    workspace.available(instance.id, panelIndex) ? new Runnable() { @Override public void run() {
                selectInstance(instance);
                // The sheet stays open when a code is needed, because selectInstance has just
                // replaced the screen with the code prompt.
                if (!coordinator.needsCode(instance.id)) sheet.dismiss();
            }} : null);
        }
        if (model.getInstances().isEmpty()) {
            sheet.note("No instance found yet. In Forest Reverb Settings, enable Tablet Remote / All Instances (iPad Remote in older builds). USB requires a recent Mac build. No additional Mac app is required.");
        }
        // Maps AUTO to "Automatic" and WLAN to "Wi-Fi"; any other mode, such as USB, is shown as
        // its raw string.
        sheet.row("Connection Mode", coordinator.connectionMode().equals("AUTO") ? "Automatic"
                : coordinator.connectionMode().equals("WLAN") ? "Wi-Fi" : coordinator.connectionMode(),
                new Runnable() { @Override public void run() { showConnectionModeDialog(); } });
        sheet.row("Set Up USB", "›", new Runnable() { @Override public void run() { showUsbHelp(); } });
        sheet.row("Search Again", "↻", new Runnable() { @Override public void run() {
            // Redraws immediately so the list reflects the rescan request.
            coordinator.rescan(); showConnections();
        }});
        sheet.row("Connect Manually", "›", new Runnable() { @Override public void run() { showManualAddressDialog(); } });
        if (coordinator.connectedCount() > 0) {
            sheet.row("Disconnect All", "", new Runnable() { @Override public void run() {
                // Redraws so the status and instance rows reflect the disconnection.
                coordinator.disconnectByUser(); showConnections();
            }}).setTextColor(0xFFFF453A);
        }
        sheet.section("Help");
        sheet.row("About Forest Reverb Remote", "›", new Runnable() { @Override public void run() { showHelp(); } });
    }

    private void showUsbHelp() {
        sheet.screen("USB Connection", new Runnable() { @Override public void run() { showConnections(); } });
        sheet.note("Connect the tablet to the Mac using a data cable. Select MIDI in the Android USB notification. Enable Remote / All Instances in the Forest plugin. The app discovers instances automatically, without an address or USB debugging.");
        sheet.row("Open USB Settings", "›", new Runnable() { @Override public void run() { openUsbSettings(); } });
    }

    /**
     * Not every device handles this settings action, so a toast with manual steps is the fallback.
     */
    private void openUsbSettings() {
        try {
            startActivity(new Intent("android.settings.USB_SETTINGS"));
        } catch (ActivityNotFoundException missing) {
            toast("Open the USB notification on the tablet and select MIDI.");
        }
    }

    private void showConnectionModeDialog() {
        // modes is parallel to the displayed labels, so the chosen index maps straight back to the
        // stored mode string.
        final String[] modes = { "AUTO", "USB", "WLAN" };
        new AlertDialog.Builder(this).setTitle("Connection Mode")
                .setSingleChoiceItems(new String[] { "Automatic · Prefer USB", "USB Only", "Wi-Fi Only" },
                        Arrays.asList(modes).indexOf(coordinator.connectionMode()),
                        new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int index) {
                    // The mode is saved before being applied so onCreate restores it next time;
                    // the connection screen is then redrawn with the new label.
                    preferences.edit().putString("connection.mode", modes[index]).apply();
                    coordinator.setConnectionMode(modes[index]);
                    dialog.dismiss();
                    showConnections();
                }}).setNegativeButton("Cancel", null).show();
    }

    /**
     * Clears the connection flag because this screen replaces the connection list on the same
     * sheet.
     */
    private void showManualAddressDialog() {
        connectionsVisible = false;
        sheet.screen("Direct Connection", new Runnable() { @Override public void run() { showConnections(); } });
        sheet.note("Enter the Mac address and the port shown in the plugin settings. The tablet and Mac must be on the same local network.");
        String host = preferences.getString(PREF_LAST_HOST, "");
        int port = preferences.getInt(PREF_LAST_PORT, Protocol.DEFAULT_PORT);
        // Prefills host:port only when a host was saved; the code field always starts empty even
        // if a code was stored.
        final EditText endpoint = sheet.field(host.isEmpty() ? "" : host + ":" + port,
                "IP address:port", null);
        endpoint.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        final EditText code = sheet.field("", "Connection code (only if enabled)", null);
        code.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // Both rows share the same fields and differ only in the protocol flag: true for the
        // plugin protocol, false for the legacy test protocol.
        sheet.row("Connect", "›", new Runnable() { @Override public void run() {
            manualConnect(endpoint, code, true);
        }});
        sheet.section("Compatibility");
        sheet.row("Connect Using Legacy Test Protocol", "›", new Runnable() { @Override public void run() {
            manualConnect(endpoint, code, false);
        }});
    }

    /**
     * Immutable pair returned by parseHostPort.
     */
    public static final class HostPort {
        final String host;
        final int port;
        public HostPort(String host, int port) { this.host = host; this.port = port; }
    }

    /**
     * Returns null for any unusable input: no colon, a colon at position 0, a trailing colon, a
     * non-numeric port, an empty host, a host with a slash or space, or a port outside 1..65535.
     */
    private HostPort parseHostPort(String value) {
        if (value == null) return null;
        String text = value.trim().replaceFirst("^tcp://", "");
        int separator = text.lastIndexOf(':');
        if (separator <= 0 || separator == text.length() - 1) return null;
        String host = text.substring(0, separator).trim();
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        int port;
        try {
            // The port text is not trimmed, so "host: 9000" fails parsing and yields null.
            port = Integer.parseInt(text.substring(separator + 1));
        } catch (NumberFormatException invalid) {
            return null;
        }
        if (host.isEmpty() || host.contains("/") || host.contains(" ")
                || port < 1 || port > 65535) return null;
        return new HostPort(host, port);
    }

    /**
     * Invalid input only flags the field and saves nothing; valid input is saved first so onCreate
     * can restore this endpoint through restoreManual.
     */
    private void manualConnect(EditText endpoint, EditText code, boolean pluginProtocol) {
        HostPort parsed = parseHostPort(endpoint.getText().toString());
        if (parsed == null) {
            endpoint.setError("Enter address:port from the plugin settings");
            return;
        }
        String hiddenCode = code.getText().toString().trim();
        preferences.edit().putString(PREF_LAST_HOST, parsed.host)
                .putInt(PREF_LAST_PORT, parsed.port)
                .putBoolean("last_plugin_protocol", pluginProtocol)
                .putString("last_code", hiddenCode).apply();
        // Closing the keyboard explicitly before dismissing the sheet keeps it from lingering over
        // the remote.
        InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(endpoint.getWindowToken(), 0);
        sheet.dismiss();
        coordinator.connectManual(parsed.host, parsed.port, pluginProtocol, hiddenCode);
        // Recording the panel lets refreshWorkspace attach the resulting instance to the panel
        // that asked for it, even if another panel becomes active meanwhile.
        pendingManualPanel = panelIndex;
    }

    /**
     * Every edit on this screen saves the active panel's pages and redraws the screen so labels
     * stay current.
     */
    private void showPages() {
        endAllGestures();
        sheet.screen("Pages", null);
        sheet.section("Page");
        sheet.row("Active Page", model.getCurrentPage().title + "  ›",
                new Runnable() { @Override public void run() { showActivePageScreen(); } });
        sheet.field(model.getCurrentPage().title, "Name", name -> renamePage(name));
        sheet.section("Assign Six Faders");
        // Pages always carry six faders, and each page's parameters and labels lists are read at
        // indices 0 through 5.
        for (int index = 0; index < 6; index++) {
            final int fader = index;
            final ParameterSpec spec = model.getCurrentPage().parameters.get(index);
            sheet.row("Fader " + (index + 1), model.getCurrentPage().labels.get(index)
                            + (model.isAvailable(spec.id) ? "" : " —") + "  ›",
                    new Runnable() { @Override public void run() { showAssignment(fader); } });
        }
        sheet.note("Assignments are retained when switching engines. Unavailable parameters appear as a dash.");
        // New pages can be added only while there are fewer than 32.
        if (model.getPages().size() < 32) {
            sheet.row("New Page", "+", new Runnable() { @Override public void run() {
                model.addPage(); savePages(); showPages();
            }});
        }
        // Deletion is offered only with more than one page, so at least one page always remains.
        if (model.getPages().size() > 1) {
            sheet.row("Delete This Page", "", new Runnable() { @Override public void run() {
                model.deletePage(); savePages(); showPages();
            }}).setTextColor(0xFFFF453A);
        }
    }

    private void showActivePageScreen() {
        sheet.screen("Active Page", new Runnable() { @Override public void run() { showPages(); } });
        for (int index = 0; index < model.getPages().size(); index++) {
            final int pageIndex = index;
            RemoteModel.Page page = model.getPages().get(index);
            // Tapping selects through onPageSelected, which ends gestures and saves, then returns
            // to the pages screen.
            sheet.row(page.title, index == model.getCurrentPageIndex() ? "✓" : "",
                    new Runnable() { @Override public void run() {
                        onPageSelected(pageIndex); showPages();
                    }});
        }
    }

    /**
     * Menu anchored at the tapped slot; Copy is enabled only for an occupied slot and Paste only
     * when the workspace has something to paste.
     */
    private void showSlotMenu(int slot) {
        endAllGestures();
        PopupMenu menu = new PopupMenu(this, workspaceView.slotAnchor(slot));
        MenuItem copy = menu.getMenu().add("Copy");
        copy.setEnabled(workspace.occupied(slot));
        copy.setOnMenuItemClickListener(item -> {
            workspace.copy(slot); return true;
        });
        MenuItem paste = menu.getMenu().add("Paste");
        paste.setEnabled(workspace.canPaste());
        paste.setOnMenuItemClickListener(item -> {
            workspace.paste(slot); return true;
        });
        MenuItem rename = menu.getMenu().add("Rename");
        rename.setOnMenuItemClickListener(item -> {
            EditText field = new EditText(this);
            field.setSingleLine(true);
            field.setText(workspace.name(slot));
            // Limits slot names to 40 characters; the title shows the slot 1-based, so slot 0
            // appears as "Rename Slot 1".
            field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(40) });
            new AlertDialog.Builder(this).setTitle("Rename Slot " + (slot + 1)).setView(field)
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Save", (dialog, which) ->
                            workspace.rename(slot, field.getText().toString())).show();
            return true;
        });
        MenuItem store = menu.getMenu().add("Save Current Assignment");
        store.setOnMenuItemClickListener(item -> {
            // Saving overwrites whatever the slot held without asking.
            workspace.store(slot); return true;
        });
        menu.show();
    }

    /**
     * Renaming is persisted immediately for the active panel.
     */
    private void renamePage(String name) {
        model.renamePage(name);
        savePages();
    }

    private void showPrivacy() {
        // Back returns to the help screen this page is reached from.
        sheet.screen("Privacy Policy", new Runnable() { @Override public void run() { showHelp(); } });
        sheet.note("Forest Reverb Remote for Android is provided by Alex Sample / Example Audio Works. The app has no account, advertising or analytics.");
        sheet.note("Automatic update checks request a small public release file from audioworks.example at most once a day while the app is active. The web server receives the request and IP address; no track, instance, parameter or project data is sent. Checks can be disabled under Help → App Updates. Skipped versions are stored on this device.");
        sheet.note("The app discovers compatible Forest Reverb instances and sends control data over your local network or USB MIDI. This includes instance and track or bus names, parameter values and, if required, the connection code. The remote does not transmit audio. Local Wi-Fi connections use unencrypted transport; use a trusted network.");
        sheet.note("Controller pages and connection settings, including the last manual address and any saved connection code, are stored on this device. You can remove these settings by clearing the app's storage in Android settings or uninstalling the app.");
        sheet.note("The app does not send controller or connection data to Example Audio Works. If you contact us by email or open our website, the website privacy policy applies.");
        sheet.row("Website Privacy Policy", "›", new Runnable() { @Override public void run() {
            openLink("https://www.audioworks.example/privacy.php");
        }});
        sheet.row("Privacy Contact", "support@audioworks.example", new Runnable() { @Override public void run() {
            openLink("mailto:support@audioworks.example");
        }});
    }

    private void showUpdate() {
        // Does nothing when the checker has no pending version.
        if (updates.available == null) return;
        endAllGestures();
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Update available")
                .setMessage("Forest Reverb Remote " + updates.available.version
                        + " is available. Install update opens our download page. Install over the existing app to keep your settings. Skip update hides only this version.")
                .setNegativeButton("Skip update", new DialogInterface.OnClickListener() {
                    // Skip is handed to the checker; Not now just closes the dialog, so the notice
                    // stays.
                    @Override public void onClick(DialogInterface ignored, int which) { updates.skip(); }
                })
                .setPositiveButton("Install update", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface ignored, int which) {
                        openLink("https://www.audioworks.example/remote-android.html");
                    }
                })
                .setNeutralButton("Not now", null)
                .show();
        // Styling happens after show() because AlertDialog creates its buttons only when shown and
        // getButton returns null before that; the 20 dp radius becomes pixels through density,
        // e.g. 40 px at density 2.0.
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(0xFF10272B);
        panel.setCornerRadius(20 * getResources().getDisplayMetrics().density);
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(panel);
        for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL }) {
            TextView text = dialog.getButton(button);
            text.setAllCaps(false);
            text.setTypeface(ControllerFonts.semibold);
            text.setTextColor(button == DialogInterface.BUTTON_NEGATIVE ? 0xFFED9599
                    : button == DialogInterface.BUTTON_POSITIVE ? 0xFFFFE8D1 : 0xFF82C8D4);
        }
    }

    /**
     * Reads the asset in 4 KB chunks into memory and decodes it as UTF-8; try-with-resources
     * closes the stream on both paths.
     */
    private void showLicense() {
        sheet.screen("Inter – License", new Runnable() { @Override public void run() { showHelp(); } });
        try (InputStream input = getAssets().open("fonts/LICENSE.txt")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = input.read(buffer)) != -1;) output.write(buffer, 0, count);
            sheet.note(output.toString("UTF-8"));
        } catch (IOException ignored) {
            // Without a readable license asset the screen stays empty.
        }
    }

    /**
     * Without an app that handles the URI, a toast replaces the crash ActivityNotFoundException
     * would cause.
     */
    private void openLink(String uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException missing) {
            toast("No compatible app installed.");
        }
    }

    /**
     * Returns while the checker is not yet assigned; otherwise each surface gets the available
     * version, or null to clear its notice.
     */
    private void refreshUpdateNotice() {
        if (updates == null) return;
        for (ForestRemoteView surface : surfaces) {
            if (surface != null) surface.setUpdateNotice(
                    updates.available == null ? null : updates.available.version,
                    new Runnable() { @Override public void run() { showUpdate(); } });
        }
    }

    /**
     * Every callback first makes this panel the active one so the shared handlers, which use
     * model, remoteView and panelIndex, act on the surface that was touched.
     */
    private ForestRemoteView.UiActions panelActions(final int panel) {
        return new ForestRemoteView.UiActions() {
            @Override public void onInstanceRequested() { usePanel(panel); MainActivity.this.onInstanceRequested(); }
            @Override public void onInstanceStep(int direction) { usePanel(panel); MainActivity.this.onInstanceStep(direction); }
            @Override public void onEnginesRequested() { usePanel(panel); MainActivity.this.onEnginesRequested(); }
            @Override public void onParametersRequested() { usePanel(panel); MainActivity.this.onParametersRequested(); }
            @Override public void onPagesRequested() { usePanel(panel); MainActivity.this.onPagesRequested(); }
            @Override public void onPageSelected(int index) { usePanel(panel); MainActivity.this.onPageSelected(index); }
            @Override public void onConnectionRequested() { usePanel(panel); MainActivity.this.onConnectionRequested(); }
            @Override public void onParameterGesture(ParameterSpec parameter, String phase, float value) {
                // Only a gesture's start switches panels, and every phase is sent with this
                // panel's own model, so drags on several surfaces at once each stay bound to their
                // own panel.
                if (phase.equals("begin")) usePanel(panel);
                if (coordinator != null) coordinator.gesture(workspace.panels[panel], parameter, phase, value);
            }
        };
    }

    /**
     * Keeps the three active-panel fields and the workspace's record of the active panel in
     * agreement.
     */
    private void usePanel(int index) {
        panelIndex = index;
        model = workspace.panels[index];
        remoteView = surfaces[index];
        workspace.activate(index);
    }

    /**
     * Static entry point that forwards to the private selectInstance.
     */
    public static void applyInstance(MainActivity activity, RemoteModel.InstanceInfo instance) {
        activity.selectInstance(instance);
    }

    private void selectInstance(final RemoteModel.InstanceInfo instance) {
        endAllGestures();
        // The workspace may refuse the assignment, in which case nothing is connected or redrawn.
        if (!workspace.assign(panelIndex, instance)) return;
        if (coordinator.needsCode(instance.id)) {
            // When a code is required the current sheet screen becomes a code prompt, and the
            // connection flag is cleared so an automatic refresh does not redraw the list over it.
            sheet.screen("Connection Code", new Runnable() { @Override public void run() { showConnections(); } });
            connectionsVisible = false;
            final EditText code = sheet.field("", "Code from the plugin settings", null);
            code.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            sheet.row("Connect", "›", new Runnable() { @Override public void run() {
                coordinator.connectPanel(instance.id, code.getText().toString().trim());
                sheet.dismiss();
            }});
        } else {
            // Instances that need no code connect at once with an empty code.
            coordinator.connectPanel(instance.id, "");
        }
        refreshWorkspace();
    }

    private void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }

    private void ensureLocalNetworkPermissionAndDiscover() {
        // NEARBY_WIFI_DEVICES exists only from API 33; older versions start discovery immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.NEARBY_WIFI_DEVICES)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.NEARBY_WIFI_DEVICES }, REQUEST_NEARBY);
            // Until the user answers, the active panel shows a discovering state labelled with the
            // pending permission.
            model.setConnectionState(RemoteModel.ConnectionState.DISCOVERING, "LOCAL NETWORK PERMISSION");
        } else {
            coordinator.start();
        }
    }

    // Summary of what the connection sheet shows; the sheet is rebuilt only when it changes.
    private String connectionSignature() {
        StringBuilder signature = new StringBuilder(model.getConnectionState().name() + coordinator.error()
                + model.getInstanceId() + coordinator.connectedCount()
                + model.getTransport() + coordinator.connectionMode());
        // Each instance contributes its id, name, availability to this panel and code requirement,
        // so any change in those rows changes the signature.
        for (RemoteModel.InstanceInfo instance : model.getInstances()) {
            signature.append(instance.id).append(instance.displayName())
                    .append(workspace.available(instance.id, panelIndex))
                    .append(coordinator.needsCode(instance.id));
        }
        return signature.toString();
    }

    /**
     * Cancels touch tracking on every surface before ending the coordinator's gestures; the null
     * checks matter because listeners call this during onCreate, before the coordinator exists.
     */
    private void endAllGestures() {
        for (ForestRemoteView surface : surfaces) if (surface != null) surface.cancelGestures();
        if (coordinator != null) coordinator.endAll();
    }

    private void refreshWorkspace() {
        // Returns while the view is still being built in onCreate, and on re-entry from listeners
        // triggered by this refresh.
        if (workspaceView == null || refreshing) return;
        refreshing = true;
        try {
            if (coordinator != null) {
                // A pending manual connection is resolved only once the coordinator has an active
                // instance that also appears in the discovery list; until then it stays pending
                // across refreshes.
                if (pendingManualPanel >= 0 && !coordinator.activeInstance().isEmpty()) {
                    for (RemoteModel.InstanceInfo instance : discoveryModel.getInstances()) {
                        if (instance.id.equals(coordinator.activeInstance())) {
                            workspace.assign(pendingManualPanel, instance);
                            pendingManualPanel = -1;
                            break;
                        }
                    }
                }
                // Lets the workspace reconcile its panels with the coordinator and the current
                // discovery list.
                workspace.refresh(coordinator, discoveryModel.getInstances());
            }
            // The active panel is re-read because the workspace may have changed it during the
            // refresh.
            panelIndex = workspace.active();
            model = workspace.panels[panelIndex];
            remoteView = surfaces[panelIndex];
            workspaceView.refresh();
            if (sheet != null && sheet.isShowing()) {
                sheet.updateParameters();
                // Rebuilding only on a changed signature keeps frequent updates from redrawing the
                // connection list on every change.
                if (connectionsVisible && !connectionSignature().equals(connectionRows)) {
                    showConnections();
                }
            }
        } finally {
            // The guard is reset in finally so an exception cannot leave refreshes permanently
            // blocked.
            refreshing = false;
        }
    }

    /**
     * Saves pages for the active panel only.
     */
    private void savePages() { workspace.savePages(panelIndex); }

    /**
     * Lists the whole catalog with a check on the parameter this fader holds and a leading dash on
     * unavailable ones; picking one assigns, saves and returns to the pages screen.
     */
    private void showAssignment(final int fader) {
        sheet.screen("Fader " + (fader + 1), new Runnable() { @Override public void run() { showPages(); } });
        List<ParameterSpec> catalog = model.getCatalog();
        if (catalog.isEmpty()) {
            sheet.note("Once an instance is connected, its parameters are available here.");
        }
        String currentId = model.getCurrentPage().parameters.get(fader).id;
        for (final ParameterSpec spec : catalog) {
            String status = currentId.equals(spec.id) ? "✓" : "";
            sheet.row(spec.label, (model.isAvailable(spec.id) ? "" : "— ") + status,
                    new Runnable() { @Override public void run() {
                        model.assign(fader, spec);
                        savePages();
                        showPages();
                    }});
        }
    }

    private void showEngines() {
        sheet.screen("Engine & Presets", null);
        sheet.section("Engine");
        // Without an engine list the current engine name is shown as a single checked row with no
        // action.
        if (model.getEngines().isEmpty()) sheet.row(model.getEngineName(), "✓", null);
        for (final RemoteModel.Choice engine : model.getEngines()) {
            // Engines are matched by id, while presets below are matched by name.
            sheet.row(engine.name, engine.id == model.getSelectedEngine() ? "✓" : "",
                    new Runnable() { @Override public void run() {
                        coordinator.choose(model, "engine", engine.id);
                        // Choosing an engine or preset sends it through the coordinator and closes
                        // the sheet.
                        sheet.dismiss();
                    }});
        }
        sheet.section("Preset");
        if (model.getPresets().isEmpty()) {
            sheet.row(model.getPresetName().isEmpty() ? "—" : model.getPresetName(), "", null);
        }
        for (final RemoteModel.Choice preset : model.getPresets()) {
            sheet.row(preset.name, preset.name.equals(model.getPresetName()) ? "✓" : "",
                    new Runnable() { @Override public void run() {
                        coordinator.choose(model, "preset", preset.id);
                        sheet.dismiss();
                    }});
        }
        // Connections the coordinator does not report as plugin connections get a note explaining
        // the missing catalog.
        if (!coordinator.plugin(model.getInstanceId())) {
            sheet.note("This older connection does not provide a selectable engine and preset catalog.");
        }
    }

    private void hideSystemUi() {
        // API 30 and later hide the bars through WindowInsetsController; older versions use the
        // sticky immersive system UI flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowHelper.disableFitSystemWindows(getWindow());
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                WindowHelper.setTransientSwipeBehavior(controller);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }
}
