/*
 * Drives MainActivity against PluginStandIn over Wi-Fi. Most tests start the plugin, launch the
 * app and wait until both panels connect. They then work through sheets with Ui.tap, touch remotes
 * at design coordinates, and poll the plugin's per-instance values and received messages with
 * Ui.await. The manual and legacy tests instead type an address into the Connect Manually sheet,
 * and several tests relaunch the activity to check what was saved.
 */
package com.ixderix.forestreverbremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.ixderix.forestreverbremote.stubs.PluginStandIn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Wi-Fi: discovery, manual and test-protocol connections, codes, faders, engines and presets. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class WifiJobsTest {
    private PluginStandIn plugin;
    private Ui ui;

    /**
     * The null checks let a test that fails before creating ui or plugin reach teardown without a
     * second error.
     */
    @After public void down() {
        if (ui != null) ui.close();
        if (plugin != null) plugin.close();
    }

    /**
     * Starts the plugin before the app, then waits up to 10 s until both panels are connected.
     */
    private void connectBoth() throws Exception {
        plugin = new PluginStandIn();
        ui = new Ui();
        assertTrue(Ui.await(10_000, () -> ui.panel(0).isConnected() && ui.panel(1).isConnected()));
    }

    /**
     * Collects EditText fields one level down, inside the LinearLayout groups of the sheet
     * content; fields placed directly in the content are not seen. In the manual sheet, index 0 is
     * the address and index 1 the code.
     */
    static List<EditText> fields() {
        List<EditText> found = new ArrayList<>();
        LinearLayout content = Ui.sheet().content;
        for (int i = 0; i < content.getChildCount(); i++) {
            if (!(content.getChildAt(i) instanceof LinearLayout)) continue;
            LinearLayout group = (LinearLayout) content.getChildAt(i);
            for (int j = 0; j < group.getChildCount(); j++) if (group.getChildAt(j) instanceof EditText) found.add((EditText) group.getChildAt(j));
        }
        return found;
    }

    /**
     * Fills the address and code of the manual sheet, then taps the row whose label is row.
     */
    private void manual(String address, String code, String row) {
        ui.activity.onConnectionRequested();
        Ui.tap("Connect Manually");
        fields().get(0).setText(address);
        fields().get(1).setText(code);
        Ui.tap(row);
    }

    @Test public void directDiscoveryListsAndConnectsInstances() throws Exception {
        connectBoth();
        ui.activity.onConnectionRequested();
        String rows = Ui.texts(Ui.sheet().content);
        assertTrue(rows, rows.contains("Connected via Wi-Fi") && rows.contains("Vocals") && rows.contains("Drums"));
        assertTrue(rows, rows.contains("Code ›"));
        // Closing the plugin must empty the instance list of the activity's private discoveryModel
        // within 15 s.
        plugin.close();
        assertTrue(Ui.await(15_000, () -> ui.<RemoteModel>get("discoveryModel").getInstances().isEmpty()));
    }

    @Test public void manualAddressConnectsIsCheckedAndRestored() throws Exception {
        plugin = new PluginStandIn();
        ui = new Ui();
        // "no address" has no port, so Connect sets an error on the address field and the sheet
        // stays open, which lets the same fields be refilled below.
        manual("no address", "", "Connect");
        assertEquals("Enter address:port from the plugin settings", fields().get(0).getError().toString());
        int port = plugin.instance("bus-3").port();
        fields().get(0).setText("127.0.0.1:" + port);
        fields().get(1).setText("2468");
        Ui.tap("Connect");
        // bus-3 accepts code 2468, after which the coordinator no longer asks for its code.
        assertTrue(Ui.await(8_000, () -> "bus-3".equals(ui.panel(0).getInstanceId()) && ui.panel(0).isConnected()));
        assertFalse(ui.coordinator().needsCode("bus-3"));
        ui.close();
        // After a relaunch, bus-3 is active again and the manual sheet is prefilled with the last
        // address.
        ui = new Ui();
        assertTrue(Ui.await(8_000, () -> ui.coordinator().activeInstance().equals("bus-3") && ui.panel(0).isConnected()));
        ui.activity.onConnectionRequested();
        Ui.tap("Connect Manually");
        assertEquals("127.0.0.1:" + port, fields().get(0).getText().toString());
    }

    @Test public void legacyTestProtocolShowsSnapshotSendsGesturesAndAnswersPings() throws Exception {
        plugin = new PluginStandIn(false);
        ui = new Ui();
        // The legacy protocol is reached through plugin.testPort() with no code.
        manual("127.0.0.1:" + plugin.testPort(), "", "Connect Using Legacy Test Protocol");
        assertTrue(Ui.await(8_000, () -> ui.panel(0).isConnected() && ui.panel(0).isAvailable("decay")));
        RemoteModel panel = ui.panel(0);
        assertEquals("vox-1", panel.getInstanceId());
        assertEquals(96.0, panel.getBpm(), 0);
        // 9.14 s is 0.2 + 0.3 × 29.8, so the snapshot holds decay 0.3. A value above 0.3 after the
        // drag from y 979 to 900 shows that the drag raised it.
        assertEquals("9.14 s", panel.getDisplayValue(panel.getSpec("decay")));
        // The app must answer the plugin's ping with a pong carrying the same nonce, 4711.
        assertTrue(Ui.await(3_000, () -> sent("pong").stream().anyMatch(pong -> pong.optLong("nonce") == 4711)));
        ui.touch(0, MotionEvent.ACTION_DOWN, ControllerGeometry.FADERS[0], 979);
        ui.touch(0, MotionEvent.ACTION_MOVE, ControllerGeometry.FADERS[0], 900);
        ui.touch(0, MotionEvent.ACTION_UP, ControllerGeometry.FADERS[0], 900);
        PluginStandIn.Instance vox = plugin.instance("vox-1");
        assertTrue(Ui.await(3_000, () -> vox.value("decay") > 0.3 && panel.getDisplayValue(panel.getSpec("decay"))
                .equals(String.format(java.util.Locale.US, "%.2f s", 0.2 + vox.value("decay") * 29.8))));
        assertTrue(Ui.await(3_000, () -> sent("parameter_gesture").stream().anyMatch(end -> end.optString("phase").equals("end"))));
        ui.activity.onEnginesRequested();
        // Engines are not offered over this connection, and the sheet says so.
        assertTrue(Ui.texts(Ui.sheet().content).contains("This older connection does not provide"));
        // The connection serves one instance at a time: the one the user chooses stays selected.
        ui.activity.onConnectionRequested();
        // Choosing Drums switches the one served instance to drums-2. Over the following second at
        // most three select_instance messages may go out, so the app must not keep reselecting.
        Ui.tap("Drums");
        assertTrue(Ui.await(3_000, () -> "drums-2".equals(panel.getInstanceId()) && panel.isAvailable("decay")));
        Ui.run(1_000);
        assertTrue(sent("select_instance").size() <= 3);
        ui.touch(0, MotionEvent.ACTION_DOWN, ControllerGeometry.FADERS[0], 979);
        ui.touch(0, MotionEvent.ACTION_MOVE, ControllerGeometry.FADERS[0], 900);
        ui.touch(0, MotionEvent.ACTION_UP, ControllerGeometry.FADERS[0], 900);
        assertTrue(Ui.await(3_000, () -> plugin.instance("drums-2").value("decay") > 0.3));
        // At the next launch remote 1's saved instance is selected again.
        ui.close();
        ui = new Ui();
        // The relaunch selects drums-2 again, and its snapshot gives the same bpm.
        assertTrue(Ui.await(8_000, () -> "drums-2".equals(ui.panel(0).getInstanceId()) && ui.panel(0).isAvailable("decay")));
        assertEquals(96.0, ui.panel(0).getBpm(), 0);
    }

    /**
     * Copies, while holding the list's monitor, the test-protocol messages whose type field equals
     * type.
     */
    private List<JSONObject> sent(String type) {
        List<JSONObject> found = new ArrayList<>();
        synchronized (plugin.testReceived) {
            for (JSONObject message : plugin.testReceived) if (message.optString("type").equals(type)) found.add(message);
        }
        return found;
    }

    @Test public void codeIsAskedRefusedWhenWrongAndAccepted() throws Exception {
        connectBoth();
        // 1111 is not bus-3's code 2468, so the coordinator reports the error and marks the code
        // as needed.
        manual("127.0.0.1:" + plugin.instance("bus-3").port(), "1111", "Connect");
        assertTrue(Ui.await(5_000, () -> ui.coordinator().error().equals("Wrong connection code")));
        assertTrue(ui.coordinator().needsCode("bus-3"));
        ui.activity.onConnectionRequested();
        assertTrue(Ui.texts(Ui.sheet().content).contains("Wrong connection code"));
        // Tapping the instance row opens a Connection Code dialog whose first field takes the
        // code.
        Ui.tap("Forest Reverb");
        assertEquals("Connection Code", Ui.find(Ui.sheet().getWindow().getDecorView(), "Connection Code").getText().toString());
        fields().get(0).setText("2468");
        Ui.tap("Connect");
        assertTrue(Ui.await(5_000, () -> "bus-3".equals(ui.panel(0).getInstanceId()) && ui.panel(0).isConnected()));
        assertFalse(ui.coordinator().needsCode("bus-3"));
    }

    @Test public void disconnectAllStaysClosedUntilSearchAgain() throws Exception {
        connectBoth();
        ui.activity.onConnectionRequested();
        // Disconnect All leaves the instances listed but unconnected. Even 3.5 s later nothing
        // reconnects on its own until Search Again is tapped.
        Ui.tap("Disconnect All");
        assertTrue(Ui.await(3_000, () -> ui.coordinator().connectedCount() == 0 && !ui.panel(0).isConnected()));
        String rows = Ui.texts(Ui.sheet().content);
        assertTrue(rows, rows.contains("Vocals") && rows.contains("Drums"));
        Ui.run(3_500);
        assertFalse(ui.panel(0).isConnected() || ui.panel(1).isConnected());
        Ui.tap("Search Again");
        assertTrue(Ui.await(8_000, () -> ui.panel(0).isConnected() && ui.panel(1).isConnected()));
    }

    @Test public void instanceSteppingSkipsInstancesOfOtherRemotes() throws Exception {
        connectBoth();
        String own = ui.panel(0).getInstanceId(), other = ui.panel(1).getInstanceId();
        ui.activity.onConnectionRequested();
        assertTrue(Ui.texts(Ui.sheet().content).contains("Assigned to another remote"));
        Ui.sheet().dismiss();
        Ui.run(50);
        // Top button 1 steps remote 0's target to the next instance not held by remote 1. From its
        // own instance remote 0 reaches bus-3 and then its own again, while remote 1's target
        // never changes.
        ui.tap(0, ControllerGeometry.TOP_BUTTONS[1], 285);
        RemoteWorkspace workspace = ui.get("workspace");
        assertEquals("bus-3", workspace.targets[0].id);
        Ui.run(50);
        ui.tap(0, ControllerGeometry.TOP_BUTTONS[1], 285);
        assertEquals(own, workspace.targets[0].id);
        assertTrue(Ui.await(5_000, () -> own.equals(ui.panel(0).getInstanceId()) && ui.panel(0).isConnected()));
        assertEquals(other, workspace.targets[1].id);
    }

    @Test public void twoFingersDragTwoFadersAndTheValuesFollow() throws Exception {
        connectBoth();
        RemoteModel panel = ui.panel(0);
        PluginStandIn.Instance instance = plugin.instance(panel.getInstanceId());
        float a = ControllerGeometry.FADERS[0], b = ControllerGeometry.FADERS[2];
        ui.touch(0, MotionEvent.ACTION_DOWN, a, 979);
        // The second finger lands on fader 2 as pointer index 1, which is carried in the action
        // bits through ACTION_POINTER_INDEX_SHIFT.
        ui.touch(0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a, 979, b, 979);
        // Fader 0 moves from y 979 to 900 and fader 2 from 979 to 1050, so decay must rise above
        // 0.3 and size must fall below 0.62.
        ui.touch(0, MotionEvent.ACTION_MOVE, a, 900, b, 1050);
        ui.touch(0, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a, 900, b, 1050);
        ui.touch(0, MotionEvent.ACTION_UP, a, 900);
        assertTrue(Ui.await(3_000, () -> instance.value("decay") > 0.3 && instance.value("size") < 0.62));
        assertTrue(Ui.await(3_000, () -> instance.received.contains("end decay") && instance.received.contains("end size")));
        // Size shows as a rounded percentage, so a value of 0.55 reads "55 %".
        assertTrue(Ui.await(3_000, () -> panel.getDisplayValue(panel.getSpec("size"))
                .equals(Math.round(instance.value("size") * 100) + " %")));
        // On page 1, virtual view 21, the second fader, is described as Damping and unavailable.
        panel.setCurrentPage(1);
        ForestRemoteView remote = ui.workspace().remotes[0];
        assertEquals("Damping, unavailable", remote.getAccessibilityNodeProvider().createAccessibilityNodeInfo(21).getContentDescription().toString());
    }

    @Test public void allParametersSliderSendsAGesture() throws Exception {
        connectBoth();
        PluginStandIn.Instance instance = plugin.instance(ui.panel(0).getInstanceId());
        // Button 5 opens a sheet of seven SeekBars, and the one described as Mix is driven
        // directly through its listener.
        ui.tap(0, ControllerGeometry.BUTTONS[5], 696);
        SeekBar mix = null;
        for (SeekBar bar : bars(Ui.sheet().content)) if ("Mix".contentEquals(bar.getContentDescription())) mix = bar;
        assertEquals(7, bars(Ui.sheet().content).size());
        SeekBar.OnSeekBarChangeListener listener = shadowOf(mix).getOnSeekBarChangeListener();
        // Start, change with fromUser true, then stop, as a drag would. Progress 8000 must set mix
        // to 0.8, so one step is a ten-thousandth.
        listener.onStartTrackingTouch(mix);
        listener.onProgressChanged(mix, 8000, true);
        listener.onStopTrackingTouch(mix);
        assertTrue(Ui.await(3_000, () -> Math.abs(instance.value("mix") - 0.8) < 1e-6));
    }

    /**
     * Collects every SeekBar under view, depth first in child order.
     */
    private static List<SeekBar> bars(android.view.View view) {
        List<SeekBar> found = new ArrayList<>();
        if (view instanceof SeekBar) found.add((SeekBar) view);
        if (view instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) found.addAll(bars(((android.view.ViewGroup) view).getChildAt(i)));
        return found;
    }

    @Test public void engineAndPresetChoicesReachThePluginAndComeBack() throws Exception {
        connectBoth();
        RemoteModel panel = ui.panel(0);
        PluginStandIn.Instance instance = plugin.instance(panel.getInstanceId());
        // The tap at design position 600, 400 opens the engine sheet. The chosen engine, and then
        // the preset chosen from onEnginesRequested, must reach the plugin instance and come back
        // to the panel.
        ui.tap(0, 600, 400);
        Ui.tap("Plate");
        assertTrue(Ui.await(3_000, () -> instance.engineName().equals("Plate") && panel.getEngineName().equals("Plate")));
        ui.activity.onEnginesRequested();
        Ui.tap("Vocal Plate");
        assertTrue(Ui.await(3_000, () -> instance.presetName().equals("Vocal Plate") && panel.getPresetName().equals("Vocal Plate")));
    }
}
