/*
 * Runs the app against PluginStandIn and UsbMidiStandIn, a USB MIDI device joined to the same
 * plugin instances. The MIDI system service is registered before launch, the app starts, and only
 * then is the device created, so the app must pick it up while it is running. Each test waits
 * until both panels report a transport, then drives a fader or the connection-mode dialog.
 * Teardown closes the activity before the device and the plugin.
 */
package com.ixderix.forestreverbremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.midi.IMidiManager;
import android.view.MotionEvent;

import com.ixderix.forestreverbremote.stubs.PluginStandIn;
import com.ixderix.forestreverbremote.stubs.UsbMidiStandIn;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/** USB MIDI through the device stand-in, and the connection modes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class UsbJobsTest {
    private PluginStandIn plugin;
    private UsbMidiStandIn usb;
    private Ui ui;

    /** The tablet's MIDI service is there from the start; the USB device is plugged in while the app runs. */
    @Before public void up() throws Exception {
        // Registers a binder for Context.MIDI_SERVICE whose IMidiManager calls return defaults, so
        // the app finds a MIDI service at launch.
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, ReflectionHelpers.createNullProxy(IMidiManager.class));
        plugin = new PluginStandIn();
        ui = new Ui();
        usb = new UsbMidiStandIn(plugin);
    }

    @After public void down() {
        ui.close();
        usb.close();
        plugin.close();
    }

    /**
     * True only when both panels are connected and both use the given transport name.
     */
    private boolean served(String transport) {
        return ui.panel(0).isConnected() && ui.panel(1).isConnected()
                && ui.panel(0).getTransport().equals(transport) && ui.panel(1).getTransport().equals(transport);
    }

    /**
     * Sums the open Wi-Fi clients over all plugin instances, so zero means no panel also holds a
     * Wi-Fi link.
     */
    private int wifiClients() {
        int count = 0;
        for (PluginStandIn.Instance instance : plugin.instances) count += instance.wifiClients();
        return count;
    }

    @Test public void usbInstancesConnectTakeFadersAndWinOverWifi() {
        // USB must win over Wi-Fi: both panels end on USB and no Wi-Fi client is left.
        assertTrue(Ui.await(10_000, () -> served("USB") && wifiClients() == 0));
        ui.activity.onConnectionRequested();
        assertTrue(Ui.texts(Ui.sheet().content).contains("Connected via USB"));
        Ui.sheet().dismiss();
        Ui.run(50);
        RemoteModel panel = ui.panel(0);
        PluginStandIn.Instance instance = plugin.instance(panel.getInstanceId());
        ui.touch(0, MotionEvent.ACTION_DOWN, ControllerGeometry.FADERS[0], 979);
        ui.touch(0, MotionEvent.ACTION_MOVE, ControllerGeometry.FADERS[0], 900);
        ui.touch(0, MotionEvent.ACTION_UP, ControllerGeometry.FADERS[0], 900);
        // The display follows 0.2 + value × 29.8 seconds, so a value of 0.5 shows "15.10 s". The
        // end of the gesture arrives at the plugin as "end decay".
        assertTrue(Ui.await(3_000, () -> instance.value("decay") > 0.3 && panel.getDisplayValue(panel.getSpec("decay"))
                .equals(String.format(Locale.US, "%.2f s", 0.2 + instance.value("decay") * 29.8))));
        assertTrue(Ui.await(3_000, () -> instance.received.contains("end decay")));
    }

    /**
     * item is the position in the Connection Mode list; the test uses 1 and 2.
     */
    private void chooseMode(int item) {
        ui.activity.onConnectionRequested();
        Ui.tap("Connection Mode");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        Ui.run(50);
    }

    @Test public void modesCloseWhatTheyExcludeAndAreSaved() {
        assertTrue(Ui.await(10_000, () -> served("USB")));
        chooseMode(1);
        // Item 1 saves "USB" under connection.mode and leaves no Wi-Fi clients.
        assertEquals("USB", ui.activity.getSharedPreferences("forest_remote", Context.MODE_PRIVATE).getString("connection.mode", ""));
        assertTrue(Ui.await(3_000, () -> served("USB") && wifiClients() == 0));
        int requests = plugin.discoveryRequests.get();
        // Over 3.5 s in USB mode, no discovery request reaches the plugin.
        Ui.run(3_500);
        assertEquals(requests, plugin.discoveryRequests.get());
        chooseMode(2);
        // Item 2 moves both panels to Wi-Fi and ends every USB session. After a relaunch, the
        // saved mode reads "WLAN".
        assertTrue(Ui.await(8_000, () -> served("Wi-Fi") && usb.sessionCount() == 0));
        ui.close();
        ui = new Ui();
        assertEquals("WLAN", ui.coordinator().connectionMode());
    }
}
