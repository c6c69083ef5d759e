/*
 * Launches MainActivity in a landscape 1280 by 800 dp configuration and checks the first screen:
 * two remotes laid out, the semibold font loaded, the fader accessibility labels, and the tool
 * strip's remote count and ten set slots. A second launch, after workspace.count 3 is written into
 * the app's "forest_remote" preferences, checks that the saved count is used.
 */
package com.ixderix.forestreverbremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Launching MainActivity shows the workspace with its remotes and tool strip. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class StartTest {
    @Test public void startShowsRemotesWithFadersAndTheToolStrip() {
        Ui ui = new Ui();
        assertEquals("Forest Reverb Remote", ui.activity.getString(0x7f020000));
        assertEquals(2, visibleRemotes(ui));
        assertNotNull(ControllerFonts.semibold);
        ForestRemoteView remote = ui.workspace().remotes[0];
        for (int fader = 0; fader < 6; fader++) {
            // Virtual views 20 to 25 describe the six faders of the current page by their labels,
            // each marked unavailable.
            CharSequence label = remote.getAccessibilityNodeProvider().createAccessibilityNodeInfo(20 + fader).getContentDescription();
            assertEquals(ui.panel(0).getCurrentPage().labels.get(fader) + ", unavailable", label.toString());
        }
        String tools = Ui.texts(ui.workspace());
        assertTrue(tools, tools.contains("2 Remotes  ›"));
        // Slots are numbered with two digits, so slot 3 reads "03  Set 3".
        for (int slot = 1; slot <= 10; slot++) assertTrue(tools, tools.contains(String.format("%02d  Set %d", slot, slot)));
        ui.close();

        // The count of 3 must show on the next launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("forest_remote", Context.MODE_PRIVATE)
                .edit().putInt("workspace.count", 3).commit();
        Ui saved = new Ui();
        assertEquals(3, visibleRemotes(saved));
        saved.close();
    }

    /**
     * Counts only remotes that are visible and laid out with a nonzero width.
     */
    private static int visibleRemotes(Ui ui) {
        int shown = 0;
        for (ForestRemoteView remote : ui.workspace().remotes) if (remote.getVisibility() == View.VISIBLE && remote.getWidth() > 0) shown++;
        return shown;
    }
}
