/*
 * Checks PluginProtocol.validateState against each limit on a plugin state. Also checks how
 * PluginProtocol.gesture builds gesture messages, and what PluginState reads from a state: names,
 * order, tempo, default pages and display text. Every case starts from the valid state built in
 * MidiStateCacheTest and changes one field.
 */
package com.ixderix.forestreverbremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PluginProtocol.validateState, gestures, and what PluginState reads from a state. */
@RunWith(RobolectricTestRunner.class)
public class PluginProtocolTest {
    private static JSONObject state() throws JSONException { return MidiStateCacheTest.state("a", 1); }

    private static JSONObject parameter(JSONObject state) throws JSONException {
        return state.getJSONArray("parameters").getJSONObject(0);
    }

    /**
     * The test passes only if validateState throws a JSONException.
     */
    private static void invalid(JSONObject state) {
        try {
            PluginProtocol.validateState(state);
            fail("invalid: " + state);
        } catch (JSONException expected) {}
    }

    @Test public void validationRejectsEachBrokenLimit() throws JSONException {
        PluginProtocol.validateState(state());
        // Each broken limit in turn: version 2, an empty instance, a value above 1, a default
        // below 0, a missing unit, and a duplicated parameter.
        invalid(state().put("version", 2));
        invalid(state().put("instance", ""));
        JSONObject value = state(); parameter(value).put("value", 1.01); invalid(value);
        JSONObject fallback = state(); parameter(fallback).put("defaultValue", -0.1); invalid(fallback);
        JSONObject noUnit = state(); parameter(noUnit).remove("unit"); invalid(noUnit);
        JSONObject twice = state(); twice.getJSONArray("parameters").put(new JSONObject(parameter(twice).toString())); invalid(twice);
        JSONObject many = state();
        // Adding 256 uniquely named copies makes 257 parameters, which is over the limit.
        for (int i = 0; i < 256; i++) many.getJSONArray("parameters").put(new JSONObject(parameter(many).toString()).put("id", "p" + i));
        invalid(many);
        // Negative engine ids and repeated preset ids are refused. The last call shows that an
        // engine and a preset may share id 1.
        invalid(state().put("engines", new JSONArray().put(new JSONObject().put("id", -1).put("name", "x"))));
        invalid(state().put("presets", new JSONArray().put(new JSONObject().put("id", 1).put("name", "x"))
                .put(new JSONObject().put("id", 1).put("name", "y"))));
        PluginProtocol.validateState(state().put("engines", new JSONArray().put(new JSONObject().put("id", 1).put("name", "x")))
                .put("presets", new JSONArray().put(new JSONObject().put("id", 1).put("name", "y"))));
    }

    @Test public void gesturesRenameChangeClampAndRefuseNonFiniteValues() throws JSONException {
        // A "change" gesture is sent with op "set", and 1.5 is clamped to 1.0. A "begin" gesture
        // carries no value, and NaN makes gesture throw.
        JSONObject set = PluginProtocol.gesture("mix", "change", 1.5f);
        assertEquals("set", set.getString("op"));
        assertEquals(1.0, set.getDouble("value"), 0);
        assertFalse(PluginProtocol.gesture("mix", "begin", 0.5f).has("value"));
        try {
            PluginProtocol.gesture("mix", "end", Float.NaN);
            fail();
        } catch (JSONException expected) {}
    }

    @Test public void pluginStateReadsNamesOrderTempoAndDefaultPages() throws JSONException {
        // The custom name is trimmed, and 12.0 is accepted as order 12. The bpm stays NaN until
        // bpmKnown is true.
        JSONObject o = state().put("customName", "  Vox Verb  ").put("remoteOrder", 12.0).put("bpm", 120);
        PluginState s = new PluginState(o);
        assertEquals("Vox Verb", s.customName);
        assertEquals(12, s.remoteOrder);
        assertTrue(Double.isNaN(s.bpm));
        assertEquals(120, new PluginState(o.put("bpmKnown", true)).bpm, 0);
        // A fractional or too large order gives 0, and a name of 49 characters gives an empty
        // name.
        assertEquals(0, new PluginState(state().put("remoteOrder", 2.5)).remoteOrder);
        assertEquals(0, new PluginState(state().put("remoteOrder", 1000)).remoteOrder);
        assertEquals("", new PluginState(state().put("customName", "x".repeat(49))).customName);
        // A page lists six slots, where "-" marks an empty one.
        JSONArray slots = new JSONArray().put("mix").put("-").put("-").put("-").put("-").put("-");
        JSONArray pages = new JSONArray().put(new JSONObject().put("name", "One").put("parameters", slots));
        assertEquals(1, new PluginState(state().put("defaultPages", pages)).defaultPages.size());
        pages.put(new JSONObject().put("name", "Two").put("parameters", new JSONArray(slots.toString()).put(0, "size")));
        // The second page names "size", which the state lacks, so all default pages are dropped,
        // not only that one.
        assertTrue("an unknown id drops every page", new PluginState(state().put("defaultPages", pages)).defaultPages.isEmpty());
        PluginState first = new PluginState(state());
        // Building from a previous PluginState reuses the same display string when nothing
        // changed. That display is the text "25" joined with the unit "%".
        assertSame(first.parameters.get(0).display, new PluginState(state(), first).parameters.get(0).display);
        assertEquals("25 %", first.parameters.get(0).display);
    }
}
