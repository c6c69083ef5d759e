/*
 * Checks RemoteModel, which holds the pages of fader assignments for one remote together with the
 * values of their parameters. The tests cover how editing a built-in page creates a custom copy,
 * and how savePages and restorePages round-trip pages while refusing broken input. They cover how
 * applyPluginState replaces built-in pages with the plugin's default pages while keeping custom
 * ones. They also cover how applyMessage updates only known parameters, with hold and release
 * pinning a value, and how plugin values and instance names are formatted.
 */
package com.ixderix.forestreverbremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RemoteModel: pages kept and restored, plugin default pages, messages and value formatting. */
@RunWith(RobolectricTestRunner.class)
public class RemoteModelTest {
    @Test public void editedPagesSaveAndRestoreWithTheirHiddenDefaults() throws JSONException {
        // The model is built without a listener or context, so only its data logic runs.
        RemoteModel model = new RemoteModel(null);
        int pages = model.getPages().size();
        model.renamePage("Mine");
        assertEquals("editing a default page appends a custom copy", pages + 1, model.getPages().size());
        assertEquals("Main", model.getPages().get(0).title);
        assertTrue(model.getCurrentPage().custom);
        model.setCurrentPage(1);
        // Deleting the copy at index 1 brings the page count back to the start. The saved text
        // must then restore to exactly the same saved form.
        model.deletePage();
        String saved = model.savePages();
        RemoteModel restored = new RemoteModel(null);
        assertTrue(restored.restorePages(saved));
        assertEquals(saved, restored.savePages());
        assertEquals(pages, restored.getPages().size());
        JSONArray broken = new JSONArray(saved);
        // Adding a seventh slot to a page makes the text invalid. A refused restore keeps the
        // pages that were already loaded, and an empty list is also refused.
        broken.getJSONObject(0).getJSONArray("parameters").put("extra");
        assertFalse(restored.restorePages(broken.toString()));
        assertEquals(saved, restored.savePages());
        assertFalse(restored.restorePages("[]"));
        JSONObject renamed = MidiStateCacheTest.state("a", 1);
        renamed.getJSONArray("parameters").getJSONObject(0).put("name", "Blend");
        // Renaming mix in the host state must relabel slot 5 of the built-in first page.
        restored.applyPluginState(renamed);
        assertEquals("built-in pages take the host's spec", "Blend", restored.getPages().get(0).parameters.get(5).label);
    }

    @Test public void pluginDefaultPagesReplaceTheBuiltInOnesAndKeepCustomPages() throws JSONException {
        RemoteModel model = new RemoteModel(null);
        // The custom page added here is current before the plugin state arrives.
        model.addPage();
        JSONArray slots = new JSONArray().put("mix").put("-").put("-").put("-").put("-").put("-");
        JSONObject state = MidiStateCacheTest.state("a", 1)
                .put("defaultPages", new JSONArray().put(new JSONObject().put("name", "Plugin").put("parameters", slots)));
        model.applyPluginState(state);
        // The plugin's single page replaces every built-in page, so only it and the custom page
        // remain. The current index moves to 1 because it follows the page, not the position.
        assertEquals(2, model.getPages().size());
        assertEquals("Plugin", model.getPages().get(0).title);
        assertEquals("Mix", model.getPages().get(0).labels.get(0));
        // An empty slot is labelled with an em dash.
        assertEquals("—", model.getPages().get(0).labels.get(1));
        assertTrue(model.getPages().get(1).custom);
        assertEquals("selection follows the page id", 1, model.getCurrentPageIndex());
        // Only parameters present in the plugin state count as available.
        assertTrue(model.isAvailable("mix"));
        assertFalse(model.isAvailable("decay"));
    }

    @Test public void messagesMoveKnownParametersOnly() throws JSONException {
        RemoteModel model = new RemoteModel(null);
        model.setConnectionState(RemoteModel.ConnectionState.CONNECTED, "Connected");
        // This message format keys parameters by id with normalised and display fields. A
        // parameter can be marked unavailable.
        model.applyMessage(new JSONObject().put("type", "state_snapshot").put("instance", new JSONObject().put("id", "x"))
                .put("parameters", new JSONObject().put("mix", new JSONObject().put("normalised", 0.5).put("display", "50 %"))
                        .put("size", new JSONObject().put("available", false))));
        assertTrue(model.isAvailable("mix"));
        assertFalse(model.isAvailable("size"));
        assertEquals("50 %", model.getDisplayValue(model.getSpec("mix")));
        // A change for an unknown id creates no spec.
        model.applyMessage(new JSONObject().put("type", "parameter_changed").put("id", "nothing").put("normalised", 1));
        assertEquals(null, model.getSpec("nothing"));
        // While held, mix stays at 0.9 even though the plugin reports 0.1. On release the last
        // reported 0.1 takes effect.
        model.hold("mix", 0.9f);
        model.applyMessage(new JSONObject().put("type", "parameter_changed").put("id", "mix").put("normalised", 0.1));
        assertEquals(0.9f, model.getNormalised("mix"), 0);
        model.release("mix");
        assertEquals(0.1f, model.getNormalised("mix"), 1e-6);
        // A wet meter level of 3 is capped at 1.
        model.applyMessage(new JSONObject().put("type", "meters").put("wet", 3));
        assertEquals(1f, model.getWetLevel(), 0);
    }

    /**
     * Formats plugin text in the given unit with an empty choice list.
     */
    private static String format(String text, String unit) throws JSONException {
        return RemoteModel.formatPluginValue(new JSONObject().put("text", text).put("unit", unit).put("choices", new JSONArray()));
    }

    @Test public void pluginValuesAreFormattedByUnit() throws JSONException {
        // 15000 Hz becomes 15.0 kHz, 2.5 % rounds to 3, seconds show two decimals, and dB shows
        // one.
        assertEquals("15.0 kHz", format("15000", "Hz"));
        assertEquals("440 Hz", format("440", "Hz"));
        assertEquals("3 %", format("2.5", "%"));
        assertEquals("3.80 s", format("3.8", "s"));
        assertEquals("-3.0 dB", format("-3", "dB"));
        // Text that is not a number, in an unknown unit, is shown as it is with the unit appended.
        assertEquals("Hall x", format("Hall", "x"));
        // Text that appears in the choice list is kept as it is, with the unit added.
        assertEquals("7 q", RemoteModel.formatPluginValue(new JSONObject().put("text", "7").put("unit", "q")
                .put("choices", new JSONArray().put("7"))));
        // A custom name comes before the track name, joined by a middle dot. Without one, only the
        // track is shown.
        RemoteModel.InstanceInfo info = new RemoteModel.InstanceInfo("i", "Forest", "Track 3", "", "", "Vox Verb", 0);
        assertEquals("Vox Verb · Track 3", info.displayName());
        assertEquals("Track 3", new RemoteModel.InstanceInfo("i", "Forest", "Track 3", "", "").displayName());
    }
}
