/*
 * Robolectric tests of the remote panels, run mostly against a PluginStandIn. They drive the Ui by
 * touch at ControllerGeometry points, by tapping text and through popup menus. They cover paging
 * through pages and editing them, which must survive a restart, and saving the layout count,
 * active remote and orientation. Further tests cover saving, recalling, copying, pasting and
 * renaming sets, and the about, privacy, licence and USB help screens with the intents they start.
 * The last test covers accessibility actions on faders and buttons. Several tests close a Ui and
 * build a new one to show that state was stored.
 */
package com.ixderix.forestreverbremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.ixderix.forestreverbremote.stubs.PluginStandIn;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Pages, layout, sets, help screens and accessibility. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class PanelJobsTest {
    @Test public void pagesStepSelectEditAndSurviveARestart() throws Exception {
        try (PluginStandIn plugin = new PluginStandIn()) {
            Ui ui = new Ui();
            assertTrue(Ui.await(10_000, () -> ui.panel(0).isConnected()));
            RemoteModel panel = ui.panel(0);
            assertEquals("Main", panel.getPages().get(0).title);
            assertEquals("Tone", panel.getPages().get(1).title);
            // A tap on top button 3 at y 285 steps to the next page, and button 2 steps back.
            ui.tap(0, ControllerGeometry.TOP_BUTTONS[3], 285);
            assertEquals(1, panel.getCurrentPageIndex());
            ui.tap(0, ControllerGeometry.TOP_BUTTONS[2], 285);
            assertEquals(0, panel.getCurrentPageIndex());
            // Holding button 3 for the long-press timeout leaves the page unchanged. The "Active
            // Page" entry tapped next is then used to choose a page by name.
            ui.touch(0, MotionEvent.ACTION_DOWN, ControllerGeometry.TOP_BUTTONS[3], 285);
            shadowOf(Looper.getMainLooper()).idleFor(ViewConfiguration.getLongPressTimeout(), TimeUnit.MILLISECONDS);
            ui.touch(0, MotionEvent.ACTION_UP, ControllerGeometry.TOP_BUTTONS[3], 285);
            assertEquals(0, panel.getCurrentPageIndex());
            Ui.tap("Active Page");
            Ui.tap("Tone");
            assertEquals(1, panel.getCurrentPageIndex());
            // The new page is named after its position ("Page 3"). The text field is renamed to
            // "Live" and fader 1 is assigned to Mix.
            Ui.tap("New Page");
            assertEquals("Page 3", panel.getCurrentPage().title);
            WifiJobsTest.fields().get(0).setText("Live");
            Ui.tap("Fader 1");
            Ui.tap("Mix");
            assertEquals("mix", panel.getCurrentPage().parameters.get(0).id);
            ui.activity.onPagesRequested();
            // A page that is added and then deleted at once leaves three pages.
            Ui.tap("New Page");
            Ui.tap("Delete This Page");
            assertEquals(3, panel.getPages().size());
            ui.close();
            // A fresh Ui with the plugin still running must reload the edited third page with its
            // title and first parameter.
            Ui again = new Ui();
            assertTrue(Ui.await(10_000, () -> again.panel(0).isConnected()));
            RemoteModel restored = again.panel(0);
            assertEquals("Live", restored.getPages().get(2).title);
            assertEquals("mix", restored.getPages().get(2).parameters.get(0).id);
            again.close();
        }
    }

    @Test public void layoutCountActiveRemoteAndOrientationAreSaved() {
        Ui ui = new Ui();
        // Tapping the layout button once moves from two remotes to three visible.
        Ui.find(ui.workspace(), "2 Remotes  ›").performClick();
        Ui.run(50);
        assertEquals(3, visible(ui));
        // Tapping remote 2 makes it the active one, and that choice is stored.
        ui.tap(2, ControllerGeometry.TOP_BUTTONS[3], 285);
        assertEquals(2, ui.<RemoteWorkspace>get("workspace").active());
        ui.close();
        // In portrait only one remote shows, and it is the active one saved in landscape (index
        // 2).
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp-port");
        Ui portrait = new Ui();
        assertEquals(1, visible(portrait));
        assertEquals(View.VISIBLE, portrait.workspace().remotes[2].getVisibility());
        // Choosing "Remote 2" shows the remote at index 1, and still only one is visible.
        Ui.find(portrait.workspace(), "Remote 2").performClick();
        Ui.run(50);
        assertEquals(View.VISIBLE, portrait.workspace().remotes[1].getVisibility());
        assertEquals(1, visible(portrait));
        portrait.close();
    }

    /**
     * Counts the remotes in the workspace that are currently visible.
     */
    private static int visible(Ui ui) {
        int shown = 0;
        for (ForestRemoteView remote : ui.workspace().remotes) if (remote.getVisibility() == View.VISIBLE) shown++;
        return shown;
    }

    /**
     * Finds a set slot by its label (slot number plus one, padded to two digits, then the slot
     * name) and long-clicks it to open its popup. It then invokes the item whose title matches,
     * through a reflective call to the item's invoke method, and runs the looper for 50 ms.
     */
    private static void menu(Ui ui, int slot, String item) {
        Ui.find(ui.workspace(), String.format("%02d  %s", slot + 1, ui.<RemoteWorkspace>get("workspace").name(slot))).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem entry = popup.getMenu().getItem(i);
            if (entry.getTitle().toString().equals(item)) ReflectionHelpers.callInstanceMethod(entry, "invoke");
        }
        Ui.run(50);
    }

    @Test public void setsSaveRecallCopyPasteAndRename() throws Exception {
        try (PluginStandIn plugin = new PluginStandIn()) {
            Ui ui = new Ui();
            assertTrue(Ui.await(10_000, () -> ui.panel(0).isConnected() && ui.panel(1).isConnected()));
            RemoteWorkspace workspace = ui.get("workspace");
            // Clicking an empty first slot stores the current assignment there and selects it.
            Ui.find(ui.workspace(), "01  Set 1").performClick();
            assertTrue(workspace.occupied(0));
            assertEquals(0, workspace.selected());
            // Changing the page by hand clears the selection, shown as -1.
            ui.activity.onPageSelected(3);
            assertEquals(-1, workspace.selected());
            // Clicking the same slot again now recalls it, restoring page 0 and the selection.
            Ui.find(ui.workspace(), "01  Set 1").performClick();
            assertEquals(0, ui.panel(0).getCurrentPageIndex());
            assertEquals(0, workspace.selected());
            // Every remote shows its instance and values again after the recall.
            for (int index = 0; index < 2; index++) {
                RemoteModel panel = ui.panel(index);
                assertTrue(panel.isConnected() && panel.getInstanceId().equals(workspace.targets[index].id) && panel.isAvailable("decay"));
            }
            // Copying slot 0 and pasting into slot 1 fills slot 1.
            menu(ui, 0, "Copy");
            menu(ui, 1, "Paste");
            assertTrue(workspace.occupied(1));
            menu(ui, 1, "Rename");
            AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(rename).getView()).setText("Live");
            rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Ui.run(50);
            assertEquals("Live", workspace.name(1));
            assertTrue(Ui.texts(ui.workspace()).contains("02  Live"));
            // The menu can also save the current assignment into the empty slot 2.
            menu(ui, 2, "Save Current Assignment");
            assertTrue(workspace.occupied(2));
            ui.close();
        }
    }

    @Test public void helpPrivacyLicenceAndLinks() {
        Ui ui = new Ui();
        ui.activity.onConnectionRequested();
        Ui.tap("About Forest Reverb Remote");
        assertTrue(Ui.texts(Ui.sheet().content).contains("Drag faders relative to their current positions"));
        Ui.tap("Support");
        // The Support entry starts an activity with a mailto URI.
        assertEquals("mailto:support@audioworks.example", shadowOf(ui.activity).getNextStartedActivity().getDataString());
        Ui.tap("Font: Inter · SIL Open Font License");
        String licence = Ui.texts(Ui.sheet().content);
        assertTrue(licence.contains("The Inter Project Authors") && licence.contains("Open Font License"));
        ui.activity.onConnectionRequested();
        Ui.tap("About Forest Reverb Remote");
        Ui.tap("Privacy");
        assertTrue(Ui.texts(Ui.sheet().content).contains("The app has no account, advertising or analytics."));
        Ui.tap("Website Privacy Policy");
        Intent page = shadowOf(ui.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.audioworks.example/privacy.php", page.getDataString());
        // From here Robolectric only starts intents that some activity can handle. A contact with
        // no handler then falls back to a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Ui.tap("Privacy Contact");
        assertEquals("No compatible app installed.", ShadowToast.getTextOfLatestToast());
        ui.activity.onConnectionRequested();
        Ui.tap("Set Up USB");
        // While intents are checked, opening USB settings shows guidance in a toast. Once checks
        // are off, the USB settings intent itself is started.
        Ui.tap("Open USB Settings");
        assertEquals("Open the USB notification on the tablet and select MIDI.", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        Ui.tap("Open USB Settings");
        assertEquals("android.settings.USB_SETTINGS", shadowOf(ui.activity).getNextStartedActivity().getAction());
        ui.close();
    }

    @Test public void accessibilityFaderActionsSendAWholeGestureAndButtonsClick() throws Exception {
        try (PluginStandIn plugin = new PluginStandIn()) {
            Ui ui = new Ui();
            assertTrue(Ui.await(10_000, () -> ui.panel(0).isConnected()));
            PluginStandIn.Instance instance = plugin.instance(ui.panel(0).getInstanceId());
            // The accessibility service must be enabled before the view exposes its virtual nodes.
            shadowOf(ui.activity.getSystemService(AccessibilityManager.class)).setEnabled(true);
            android.view.accessibility.AccessibilityNodeProvider nodes = ui.workspace().remotes[0].getAccessibilityNodeProvider();
            // Virtual node 25 is a fader and is reported with the class name of a SeekBar.
            AccessibilityNodeInfo fader = nodes.createAccessibilityNodeInfo(25);
            assertEquals("android.widget.SeekBar", fader.getClassName().toString());
            // One scroll-forward must set mix to about 0.27 and send both a begin and an end
            // gesture, so the plugin sees a complete gesture.
            assertTrue(nodes.performAction(25, AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null));
            assertTrue(Ui.await(3_000, () -> Math.abs(instance.value("mix") - 0.27) < 1e-4));
            assertTrue(Ui.await(3_000, () -> instance.received.contains("begin mix") && instance.received.contains("end mix")));
            assertTrue(nodes.createAccessibilityNodeInfo(32).isClickable());
            // Node 32 is a clickable button that opens the fader-assignment sheet. A click on
            // fader node 25 is refused.
            assertTrue(nodes.performAction(32, AccessibilityNodeInfo.ACTION_CLICK, null));
            assertTrue(Ui.texts(Ui.sheet().content).contains("ASSIGN SIX FADERS"));
            assertFalse(nodes.performAction(25, AccessibilityNodeInfo.ACTION_CLICK, null));
            ui.close();
        }
    }
}
