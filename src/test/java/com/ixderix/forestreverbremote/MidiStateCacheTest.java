/*
 * Checks how MidiStateCache keeps one plugin state from full "state" messages, "update" deltas and
 * "alive" pings. A message it cannot apply makes it throw a JSONException whose message is
 * "resync". The test first shows that a delta is refused before any full state arrives. It then
 * applies one good delta and sends a series of bad messages, each of which must be refused. A
 * final good delta shows that none of the refused messages moved the stored revision.
 */
package com.ixderix.forestreverbremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** MidiStateCache: full states, deltas, alive and the resync cases. */
public class MidiStateCacheTest {
    /**
     * Builds a full state for the given instance and revision, with a single "mix" parameter at
     * 0.25, no choices and empty engine and preset lists; other tests reuse it as a valid
     * baseline.
     */
    static JSONObject state(String instance, long revision) throws JSONException {
        JSONArray parameters = new JSONArray().put(new JSONObject().put("id", "mix").put("name", "Mix").put("text", "25")
                .put("unit", "%").put("value", 0.25).put("defaultValue", 0.25).put("available", true).put("choices", new JSONArray()));
        return new JSONObject().put("type", "state").put("version", 1).put("instance", instance).put("revision", revision)
                .put("parameters", parameters).put("engines", new JSONArray()).put("presets", new JSONArray());
    }

    /**
     * Builds a delta for instance "a" that moves "mix" to the given value. Callers vary base,
     * revision and value, or edit the result, to create one mismatch at a time.
     */
    static JSONObject update(long base, long revision, Object value) throws JSONException {
        return new JSONObject().put("type", "update").put("instance", "a").put("base", base).put("revision", revision)
                .put("changes", new JSONArray().put(new JSONObject().put("id", "mix").put("value", value).put("text", "80")));
    }

    /**
     * A normal return from accept counts as a failure, so each call here proves the cache refused
     * the message and asked for a full state again.
     */
    private static void resync(MidiStateCache cache, JSONObject message) {
        try {
            cache.accept(message);
            fail("resync expected for " + message);
        } catch (JSONException expected) {
            assertEquals("resync", expected.getMessage());
        }
    }

    @Test public void deltasApplyInOrderAndMismatchesAskForResync() throws JSONException {
        MidiStateCache cache = new MidiStateCache();
        // With no full state stored there is no revision to match base 7 against, so even a
        // well-formed delta is refused.
        resync(cache, update(7, 8, 0.8));
        cache.accept(state("a", 7));
        // Base 7 equals the stored revision, so the delta applies and accept returns the whole
        // merged state, now at revision 8.
        JSONObject next = cache.accept(update(7, 8, 0.8));
        assertEquals(0.8, next.getJSONArray("parameters").getJSONObject(0).getDouble("value"), 0);
        assertEquals(8, next.getLong("revision"));
        // An alive at the current revision carries nothing new, so accept returns null instead of
        // a state.
        assertNull(cache.accept(new JSONObject().put("type", "alive").put("instance", "a").put("revision", 8)));
        // An alive at 7 while the cache holds 8 shows the cache is out of step.
        resync(cache, new JSONObject().put("type", "alive").put("instance", "a").put("revision", 7));
        resync(cache, update(7, 8, 0.5));
        // Base 8 matches, but a jump to revision 10 skips a revision and is refused.
        resync(cache, update(8, 10, 0.5));
        // A value of 1.5 lies outside the normalised range 0 to 1.
        resync(cache, update(8, 9, 1.5));
        resync(cache, update(8, 9, 0.5).put("instance", "b"));
        // The same id appears twice in one delta, first at 0.5 and then at 0.1, and this is
        // refused.
        JSONObject twice = update(8, 9, 0.5);
        twice.getJSONArray("changes").put(new JSONObject().put("id", "mix").put("value", 0.1).put("text", "10"));
        resync(cache, twice);
        JSONObject unknown = update(8, 9, 0.5);
        unknown.getJSONArray("changes").getJSONObject(0).put("id", "size");
        resync(cache, unknown);
        // Base 8 still matches here, so the refused messages above left the stored revision at 8.
        assertEquals(0.3, cache.accept(update(8, 9, 0.3)).getJSONArray("parameters").getJSONObject(0).getDouble("value"), 0);
        // After reset the cache behaves as new, so the next delta needs a full state first.
        cache.reset();
        resync(cache, update(9, 10, 0.5));
    }
}
