/*
 * Turns one plugin "state" JSON message into a read-only snapshot of the plugin: its parameters,
 * its engine and preset choice lists, and optional default pages of six parameter slots. The
 * constructor can take the previous snapshot. Each new Parameter then looks up the old one with
 * the same id and keeps its formatted display string when the text, unit and discreteness are
 * unchanged. The byId map is filled while parameters are parsed, and defaultPages reads it to
 * check page slots, so pages must be parsed after parameters. A bad page empties the whole page
 * list, while bad parameters or choices throw and fail the whole state.
 */
package com.ixderix.forestreverbremote;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PluginState {
    public static final class Parameter {
        final String id, name, unit, display, text;
        final float value, defaultValue;
        final int colour;
        final boolean semantic, available, discrete;

        /**
         * previous is the parameter with the same id from the prior snapshot, or null. A missing
         * id, name, unit, value, defaultValue, available, choices or text key throws
         * JSONException.
         */
        public Parameter(JSONObject o, Parameter previous) throws JSONException {
            id = o.getString("id");
            name = o.getString("name");
            unit = o.getString("unit");
            value = (float) o.getDouble("value");
            defaultValue = (float) o.getDouble("defaultValue");
            // semantic only records that the key is present, so a semanticColour that parseColor
            // rejects still gives semantic true with the fallback colour.
            semantic = o.has("semanticColour");
            int colour = 0xFF78CFE5;
            try {
                if (o.has("semanticColour")) colour = Color.parseColor(o.getString("semanticColour"));
            } catch (IllegalArgumentException ignored) {}
            this.colour = colour;
            available = o.getBoolean("available");
            // An empty choices array means continuous and a non-empty one means discrete; the
            // choices themselves are not kept.
            discrete = o.getJSONArray("choices").length() > 0;
            text = o.getString("text");
            // The old display string is reused only if text, unit and discreteness all match. For
            // example, text "2.5 s" twice in a row keeps the earlier display even if value moved
            // slightly; any difference calls formatPluginValue again.
            display = previous != null && text.equals(previous.text)
                    && unit.equals(previous.unit)
                    && discrete == previous.discrete
                    ? previous.display : RemoteModel.formatPluginValue(o);
        }
    }

    /**
     * One preset layout of six slots; parameters.get(i) and labels.get(i) describe the same slot
     * i.
     */
    public static final class DefaultPage {
        final String name;
        final List<String> parameters;
        final List<String> labels;
        public DefaultPage(String name, List<String> parameters, List<String> labels) {
            this.name = name;
            this.parameters = Collections.unmodifiableList(parameters);
            this.labels = Collections.unmodifiableList(labels);
        }
    }

    final JSONObject wire;
    final String instance, name, track, engineName, preset, customName;
    final int engine, remoteOrder;
    final double bpm;
    final List<Parameter> parameters;
    final List<RemoteModel.Choice> engines;
    final List<RemoteModel.Choice> presets;
    final List<DefaultPage> defaultPages;
    /**
     * Key is parameter id; with duplicate ids the later parameter wins here, but both stay in
     * parameters.
     */
    private final Map<String, Parameter> byId = new HashMap<>();

    public PluginState(JSONObject o) throws JSONException { this(o, null); }

    public PluginState(JSONObject o, PluginState previous) throws JSONException {
        PluginProtocol.validateState(o);
        wire = o;
        instance = o.getString("instance");
        name = o.optString("name", "Forest Reverb");
        track = o.optString("hostTrackName", "");
        engineName = o.optString("engineName", "");
        preset = o.optString("preset", "");
        Object rawCustom = o.opt("customName");
        Object rawOrder = o.opt("remoteOrder");
        // Non-string values become "". The name is trimmed, then a name longer than 48 code points
        // is dropped entirely rather than cut; counting code points lets a surrogate pair count as
        // one.
        String customName = rawCustom instanceof String ? ((String) rawCustom).trim() : "";
        this.customName = customName.codePointCount(0, customName.length()) <= 48 ? customName : "";
        double order = rawOrder instanceof Number ? ((Number) rawOrder).doubleValue() : 0;
        // Only whole numbers from 1 to 999 are kept, e.g. 3.0 gives 3, while 2.5, 0, 1000 or NaN
        // give 0.
        remoteOrder = Double.isInfinite(order) || Double.isNaN(order) || order < 1 || order > 999 || order != Math.rint(order) ? 0 : (int) order;
        engine = o.optInt("engine", -1);
        // bpm is NaN unless bpmKnown is true, and also NaN when bpmKnown is true but bpm is
        // absent.
        bpm = o.optBoolean("bpmKnown") ? o.optDouble("bpm", Double.NaN) : Double.NaN;
        ArrayList<Parameter> parsed = new ArrayList<>();
        JSONArray array = o.getJSONArray("parameters");
        for (int i = 0; i < array.length(); i++) {
            JSONObject parameter = array.getJSONObject(i);
            String id = parameter.getString("id");
            // The lookup is by id, not position, so display reuse survives parameters being
            // reordered between states.
            Parameter parsedParameter = new Parameter(parameter, previous == null ? null : previous.byId.get(id));
            parsed.add(parsedParameter);
            byId.put(id, parsedParameter);
        }
        parameters = Collections.unmodifiableList(parsed);
        engines = choices(o.getJSONArray("engines"));
        presets = choices(o.getJSONArray("presets"));
        // Must stay after the parameter loop because page validation checks ids against byId.
        defaultPages = defaultPages(o.optJSONArray("defaultPages"));
    }

    /**
     * Accepts 1 to 32 pages, each with a unique non-empty name of at most 128 chars, exactly six
     * ids, and labels either absent or six long. The first failure returns an empty list for every
     * page, never a partial list.
     */
    private List<DefaultPage> defaultPages(JSONArray pages) {
        if (pages == null
                || pages.length() < 1
                || pages.length() > 32) {
            return Collections.emptyList();
        }
        ArrayList<DefaultPage> parsed = new ArrayList<>();
        // add returns false for a name already seen, which rejects duplicate page names.
        HashSet<String> names = new HashSet<>();
        try {
            for (int i = 0; i < pages.length(); i++) {
                JSONObject page = pages.getJSONObject(i);
                String name = page.getString("name");
                JSONArray ids = page.getJSONArray("parameters");
                JSONArray labels = page.optJSONArray("labels");
                if (name.isEmpty()
                        || name.length() > 128
                        || !names.add(name)
                        || ids.length() != 6
                        || (labels != null && labels.length() != 6)) {
                    return Collections.emptyList();
                }
                ArrayList<String> parameterIds = new ArrayList<>();
                ArrayList<String> parameterLabels = new ArrayList<>();
                for (int slot = 0; slot < 6; slot++) {
                    String id = ids.getString(slot);
                    // "-" marks an unassigned slot.
                    if (!id.equals("-") && !byId.containsKey(id)) {
                        return Collections.emptyList();
                    }
                    // Without a labels array every slot gets an empty label.
                    String label = labels == null ? "" : labels.getString(slot);
                    if (label.length() > 128) return Collections.emptyList();
                    parameterIds.add(id);
                    parameterLabels.add(label);
                }
                parsed.add(new DefaultPage(name, parameterIds, parameterLabels));
            }
        } catch (JSONException ignored) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(parsed);
    }

    /**
     * Each entry needs an integer id and a string name; otherwise the JSONException propagates and
     * the whole state fails.
     */
    private static List<RemoteModel.Choice> choices(JSONArray array) throws JSONException {
        ArrayList<RemoteModel.Choice> parsed = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject choice = array.getJSONObject(i);
            parsed.add(new RemoteModel.Choice(choice.getInt("id"), choice.getString("name")));
        }
        return Collections.unmodifiableList(parsed);
    }

}
