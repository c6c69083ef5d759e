/*
 * Robolectric tests for finding plugin instances on the network and connecting to them.
 * PluginStandIn serves plugin instances, and Ui drives the activity and waits for conditions. One
 * test shows services advertised through NsdStandIn being resolved and connected, with their names
 * listed in the connection sheet. Another shows that when the nearby-devices permission is denied,
 * discovery stays off but a manually entered address still connects. A third fires network gained
 * and lost callbacks and checks that each restarts DNS-SD discovery with a new listener.
 */
package com.ixderix.forestreverbremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.nsd.NsdManager;

import com.ixderix.forestreverbremote.stubs.NsdStandIn;
import com.ixderix.forestreverbremote.stubs.PluginStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

/** DNS-SD, the local network permission and network changes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class NetworkJobsTest {
    private PluginStandIn plugin;
    private Ui ui;

    @After public void down() {
        if (ui != null) ui.close();
        plugin.close();
    }

    @Test public void dnsSdServicesOfBothTypesAreResolvedConnectedAndListed() throws Exception {
        plugin = new PluginStandIn(false);
        ui = new Ui();
        try (NsdStandIn nsd = new NsdStandIn(ui.activity, plugin)) {
            // Both panels must connect, and the plugin must have received at least one message
            // before the first one is read.
            assertTrue(Ui.await(10_000, () -> ui.panel(0).isConnected() && ui.panel(1).isConnected()
                    && plugin.testReceived.size() > 0));
            // The first message the app sends on a new connection is a client_hello.
            assertEquals("client_hello", plugin.testReceived.get(0).optString("type"));
            ui.activity.onConnectionRequested();
            String rows = Ui.texts(Ui.sheet().content);
            assertTrue(rows, rows.contains("Vocals") && rows.contains("Drums"));
        }
    }

    @Test public void deniedPermissionKeepsDiscoveryOffButManualConnects() throws Exception {
        plugin = new PluginStandIn();
        ui = new Ui(false);
        // Starting the activity must request NEARBY_WIFI_DEVICES as the first permission.
        assertEquals(Manifest.permission.NEARBY_WIFI_DEVICES, shadowOf(ui.activity).getLastRequestedPermission().requestedPermissions[0]);
        ui.activity.onRequestPermissionsResult(483, new String[] {Manifest.permission.NEARBY_WIFI_DEVICES},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Network discovery disabled"));
        // Runs the looper for 3.5 seconds so that any discovery that was going to start has had
        // time to reach the plugin.
        Ui.run(3_500);
        assertEquals(0, plugin.discoveryRequests.get());
        ui.activity.onConnectionRequested();
        Ui.tap("Connect Manually");
        // Enters a loopback address with the port of the drums-2 instance. Panel 0 must then show
        // that instance as connected, with no discovery involved.
        WifiJobsTest.fields().get(0).setText("127.0.0.1:" + plugin.instance("drums-2").port());
        Ui.tap("Connect");
        assertTrue(Ui.await(5_000, () -> "drums-2".equals(ui.panel(0).getInstanceId()) && ui.panel(0).isConnected()));
    }

    @Test public void aNetworkThatComesOrGoesSearchesAgain() throws Exception {
        plugin = new PluginStandIn();
        ui = new Ui();
        NsdManager nsd = ui.activity.getSystemService(NsdManager.class);
        ConnectivityManager connectivity = ui.activity.getSystemService(ConnectivityManager.class);
        // Runs once with a network gained and once with it lost. Both events must restart
        // discovery.
        for (boolean available : new boolean[] {true, false}) {
            // Captures the current discovery listener, so a restart shows up as a different object
            // afterwards.
            Object before = shadowOf(nsd).getDiscoveryListeners(PluginProtocol.SERVICE_TYPE).get(0);
            for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
                if (available) callback.onAvailable(ShadowNetwork.newInstance(1));
                else callback.onLost(ShadowNetwork.newInstance(1));
            }
            Ui.run(100);
            assertNotSame(before, shadowOf(nsd).getDiscoveryListeners(PluginProtocol.SERVICE_TYPE).get(0));
        }
        // After both restarts, discovery still leads panel 0 to a connected instance.
        assertTrue(Ui.await(5_000, () -> ui.panel(0).isConnected()));
    }
}
