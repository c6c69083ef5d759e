/*
 * Runs the update check against UpdateServerStandIn. The app reaches it through the
 * forest.update.feed system property, which is set before launch and cleared in finally so that
 * later tests do not inherit it. The chip appears for a newer release, and its dialog either opens
 * the release page or skips the version. The automatic-check switch stops requests, and a feed for
 * another package leaves the help sheet reporting the check as unavailable.
 */
package com.ixderix.forestreverbremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.ixderix.forestreverbremote.stubs.UpdateServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The update check against the update-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class UpdateJobTest {
    private static final String NEWER = "{\"schema\":1,\"android\":{\"package\":\"com.ixderix.forestreverbremote\","
            + "\"versionCode\":15,\"versionName\":\"0.5.0\",\"minSdk\":26}}";

    /**
     * The chip is virtual view 33 of remote 0; a null node or description means no chip is shown.
     */
    private static CharSequence chip(Ui ui) {
        android.view.accessibility.AccessibilityNodeInfo node = ui.workspace().remotes[0].getAccessibilityNodeProvider().createAccessibilityNodeInfo(33);
        return node == null ? null : node.getContentDescription();
    }

    /**
     * The About row sits on the sheet that onConnectionRequested opens.
     */
    private static void help(Ui ui) {
        ui.activity.onConnectionRequested();
        Ui.tap("About Forest Reverb Remote");
    }

    @Test public void newerReleaseShowsTheChipSkipInstallAndSwitchingOff() throws Exception {
        try (UpdateServerStandIn server = new UpdateServerStandIn(NEWER)) {
            System.setProperty("forest.update.feed", server.url());
            Ui ui = new Ui();
            assertTrue(Ui.await(8_000, () -> chip(ui) != null));
            assertEquals("Update available. Version 0.5.0", chip(ui).toString());
            // Tapping the chip's design position opens the update dialog. Its positive button
            // starts an activity whose data is the release page.
            ui.tap(0, 714, 470);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Ui.run(50);
            Intent page = shadowOf(ui.activity).getNextStartedActivity();
            assertEquals("https://www.audioworks.example/remote-android.html", page.getDataString());
            // The negative button skips version 15, after which the chip is gone.
            ui.tap(0, 714, 470);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            Ui.run(50);
            assertNull(chip(ui));

            help(ui);
            // With automatic checks switched off, a manual check sends no request within a second;
            // the later tap switches them back on.
            Ui.tap("Automatic update checks");
            int requests = server.requests.get();
            Ui.tap("Check for updates");
            Ui.run(1_000);
            assertEquals(requests, server.requests.get());
            Ui.tap("Automatic update checks");

            // parse refuses a feed naming another package, so the check ends as unavailable rather
            // than as no update.
            server.serve(NEWER.replace("com.ixderix.forestreverbremote", "com.example.other"));
            Ui.tap("Check for updates");
            assertTrue(Ui.await(8_000, () -> server.requests.get() == requests + 1));
            Ui.run(500);
            help(ui);
            assertTrue(Ui.texts(Ui.sheet().content).contains("Update check unavailable"));
            ui.close();
        } finally {
            System.clearProperty("forest.update.feed");
        }
    }
}
