/*
 * Holds the state of up to three remote panels and ten named snapshot slots, and mirrors all of it
 * into SharedPreferences under "workspace.*" and page keys. Each panel pairs a RemoteModel of
 * pages with an optional Target naming the instance it drives. The constructor loads and bounds
 * everything, and it drops targets or sets that fail to parse or validate. refresh rebinds targets
 * to live instances. store and recall move a whole layout into or out of a slot. Mutators persist
 * at once and then call listener.changed(); recall and setCount call beforeLayoutChange() before
 * they change anything.
 */
package com.ixderix.forestreverbremote;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RemoteWorkspace {
    /**
     * Number of snapshot slots; it sizes the sets and names arrays here and the slot bank in the
     * view.
     */
    static final int SLOTS = 10;

    private final SharedPreferences prefs;
    private final Listener listener;
    /**
     * All three panels always exist, even when count is 2; refresh and available only look at the
     * first count of them.
     */
    final RemoteModel[] panels = new RemoteModel[3];
    final Target[] targets = new Target[3];
    private final JSONObject[] sets = new JSONObject[SLOTS];
    private final String[] names = new String[SLOTS];
    private int count;
    private int active;
    /**
     * Slot whose snapshot matches the current state, or -1. store and recall set it; assign,
     * setCount, savePages and a paste over the selected slot clear it.
     */
    private int selected = -1;
    /**
     * Filled through cloneJson on copy and again on paste, so a slot and the clipboard never share
     * one JSONObject.
     */
    private JSONObject clipboard;
    private String clipboardName;
    /**
     * Re-entrancy guard: a refresh call that arrives while one is already running returns at once.
     */
    private boolean refreshing;

    public interface Listener {
        void beforeLayoutChange();

        void changed();
    }

    /**
     * An instance's id plus the name, track and alias that refresh uses to find it again when the
     * id no longer matches.
     */
    public static final class Target {
        final String id;
        final String name;
        final String track;
        final String alias;

        public Target(String id, String name, String track, String alias) {
            this.id = id;
            this.name = name;
            this.track = track;
            this.alias = alias;
        }

        public Target(RemoteModel.InstanceInfo info) {
            this(info.id, info.name, info.hostContext, info.customName);
        }

        public JSONObject json() throws JSONException {
            return new JSONObject().put("id", id).put("name", name)
                    .put("track", track).put("alias", alias);
        }

        /**
         * A null object means no target. A missing id, an empty id or one over 1024 chars throws.
         * The other fields default to an empty string through optString.
         */
        public static Target parse(JSONObject object) throws JSONException {
            if (object == null) return null;
            String id = object.getString("id");
            if (id.isEmpty() || id.length() > 1024) throw new JSONException("Invalid target");
            return new Target(id, object.optString("name"), object.optString("track"),
                    object.optString("alias"));
        }
    }

    public RemoteWorkspace(SharedPreferences prefs, Listener listener) {
        this.prefs = prefs;
        this.listener = listener;
        // Any stored value other than 3 gives 2 panels.
        count = prefs.getInt("workspace.count", 2) == 3 ? 3 : 2;
        // Clamped to 0..count-1; for example, a stored 5 with count 2 becomes 1.
        active = Math.max(0, Math.min(count - 1, prefs.getInt("workspace.active", 0)));
        for (int i = 0; i < 3; i++) {
            panels[i] = new RemoteModel(null);
            panels[i].restorePages(prefs.getString(pageKey(i), ""));
            panels[i].setCurrentPage(prefs.getInt("workspace.pageIndex." + i, 0));
            try {
                // The "{}" default has no "id", so getString throws, the catch swallows it, and
                // the target stays null.
                targets[i] = Target.parse(new JSONObject(prefs.getString("workspace.target." + i, "{}")));
            } catch (JSONException ignored) {
            }
        }
        for (int i = 0; i < SLOTS; i++) {
            // Names are trimmed and cut to 40 code points. A name that ends up blank falls back to
            // "Set N", with N from 1 to 10.
            names[i] = cleanName(prefs.getString("workspace.slotName." + i, "Set " + (i + 1)));
            if (names[i].isEmpty()) names[i] = "Set " + (i + 1);
            String json = prefs.getString("workspace.set." + i, "");
            // Oversized strings are skipped before parsing. The missing-value default fails to
            // parse, and any set failing validSet is dropped, so the slot stays empty.
            if (json.length() < 2_000_000) {
                try {
                    JSONObject set = new JSONObject(json);
                    if (validSet(set)) sets[i] = set;
                } catch (JSONException ignored) {
                }
            }
        }
    }

    /**
     * Panel 0 reads and writes "controller.pages.v1"; panels 1 and 2 use
     * "controller.pages.panel.N".
     */
    public static String pageKey(int panel) {
        return panel == 0 ? "controller.pages.v1" : "controller.pages.panel." + panel;
    }

    public int count() {
        return count;
    }

    public int active() {
        return active;
    }

    public int selected() {
        return selected;
    }

    public String name(int slot) {
        return names[slot];
    }

    public boolean occupied(int slot) {
        return sets[slot] != null;
    }

    public boolean canPaste() {
        return clipboard != null;
    }

    /**
     * null becomes "". Truncation counts code points, not chars, so a surrogate pair is never
     * split at the 40 limit.
     */
    private static String cleanName(String value) {
        String name = value == null ? "" : value.trim();
        int characters = Math.min(40, name.codePointCount(0, name.length()));
        return name.substring(0, name.offsetByCodePoints(0, characters));
    }

    /**
     * For each active panel, the target is matched against instances in this order: exact id, then
     * a unique track+alias match, then, if the panel has no target, the first connected free
     * instance. Every active panel is then synced with its id, or "" when it has none.
     */
    public void refresh(RemoteCoordinator coordinator, List<RemoteModel.InstanceInfo> instances) {
        if (refreshing) return;
        refreshing = true;
        try {
        HashSet<String> seen = new HashSet<>();
        for (int panel = 0; panel < count; panel++) {
            // If two panels hold the same id, the later one loses its target and the clear is
            // persisted; panels 0 and 1 both on "a" leave panel 1 empty.
            if (targets[panel] != null && !seen.add(targets[panel].id)) {
                targets[panel] = null;
                persistTarget(panel);
            }
            Target old = targets[panel];
            RemoteModel.InstanceInfo match = null;
            if (old != null) {
                for (RemoteModel.InstanceInfo info : instances) {
                    if (info.id.equals(old.id)) {
                        match = info;
                        break;
                    }
                }
                // This fallback runs only when the id is gone and track or alias is non-empty. It
                // needs exactly one instance whose hostContext and customName both match; two
                // candidates give no match.
                if (match == null && (!old.track.isEmpty() || !old.alias.isEmpty())) {
                    int candidates = 0;
                    for (RemoteModel.InstanceInfo info : instances) {
                        if (info.hostContext.equals(old.track)
                                && info.customName.equals(old.alias)) {
                            match = info;
                            candidates++;
                        }
                    }
                    if (candidates != 1) match = null;
                }
            } else {
                for (RemoteModel.InstanceInfo info : instances) {
                    if (coordinator.connected(info.id) && available(info.id, panel)) {
                        match = info;
                        break;
                    }
                }
            }
            // available is checked again because a fallback match may already belong to another
            // panel. Prefs are written only when some field differs.
            if (match != null && available(match.id, panel)) {
                Target updated = new Target(match);
                if (old == null || !updated.id.equals(old.id) || !updated.name.equals(old.name)
                        || !updated.track.equals(old.track) || !updated.alias.equals(old.alias)) {
                    targets[panel] = updated;
                    persistTarget(panel);
                }
            }
            coordinator.syncPanel(panels[panel], targets[panel] == null ? "" : targets[panel].id);
        }
        } finally {
            refreshing = false;
        }
    }

    /**
     * Returns false without changes when another active panel already holds the id. Otherwise it
     * persists the target, clears the selection and brings the panel to the front.
     */
    public boolean assign(int panel, RemoteModel.InstanceInfo info) {
        if (!available(info.id, panel)) return false;
        targets[panel] = new Target(info);
        persistTarget(panel);
        selected = -1;
        activate(panel);
        listener.changed();
        return true;
    }

    /**
     * Only the first count panels can block an id, so a hidden third panel's target does not block
     * it. The panel passed as ignored may keep its own id.
     */
    public boolean available(String id, int ignored) {
        for (int i = 0; i < count; i++) {
            if (i != ignored && targets[i] != null && targets[i].id.equals(id)) return false;
        }
        return true;
    }

    /**
     * An out-of-range or already active panel is ignored, and then no listener call fires.
     */
    public void activate(int panel) {
        if (panel < 0 || panel >= count || active == panel) return;
        active = panel;
        prefs.edit().putInt("workspace.active", active).apply();
        listener.changed();
    }

    /**
     * Only 2 or 3 are accepted. active is clamped, so active 2 becomes 1 when going to two panels.
     * Panel 2's target is kept.
     */
    public void setCount(int next) {
        if (next < 2 || next > 3 || count == next) return;
        listener.beforeLayoutChange();
        count = next;
        active = Math.min(active, count - 1);
        selected = -1;
        persistLayout();
        listener.changed();
    }

    /**
     * A name that is blank after trimming is rejected and the old name stays.
     */
    public void rename(int slot, String value) {
        String name = cleanName(value);
        if (name.isEmpty()) return;
        names[slot] = name;
        persistSlot(slot);
        listener.changed();
    }

    public void copy(int slot) {
        if (sets[slot] == null) return;
        clipboard = cloneJson(sets[slot]);
        clipboardName = names[slot];
    }

    /**
     * Both the set and its name are copied. If the target slot was selected, the selection is
     * cleared because the slot no longer matches the current state.
     */
    public void paste(int slot) {
        if (clipboard == null) return;
        sets[slot] = cloneJson(clipboard);
        names[slot] = clipboardName;
        if (selected == slot) selected = -1;
        persistSlot(slot);
        listener.changed();
    }

    /**
     * The set is validated again before use. An empty or invalid slot returns false and nothing is
     * touched. All three panels are restored, including a hidden one, and each panel's pages and
     * page index are written straight to prefs.
     */
    public boolean recall(int slot) {
        JSONObject set = sets[slot];
        if (set == null || !validSet(set)) return false;
        listener.beforeLayoutChange();
        try {
            count = set.getInt("count");
            active = set.getInt("active");
            JSONArray panelSets = set.getJSONArray("panels");
            for (int panel = 0; panel < 3; panel++) {
                JSONObject item = panelSets.getJSONObject(panel);
                targets[panel] = Target.parse(item.optJSONObject("target"));
                panels[panel].clearSession();
                panels[panel].restorePages(item.getJSONArray("pages").toString());
                panels[panel].setCurrentPage(item.getInt("page"));
                persistTarget(panel);
                prefs.edit().putString(pageKey(panel), panels[panel].savePages())
                        .putInt("workspace.pageIndex." + panel,
                                panels[panel].getCurrentPageIndex()).apply();
            }
            selected = slot;
            persistLayout();
            listener.changed();
            return true;
        } catch (JSONException error) {
            // validSet has already passed, so a JSONException here is wrapped as an unchecked
            // error rather than returned as false.
            throw new IllegalStateException(error);
        }
    }

    /**
     * Snapshots all three panels under schema 1. If the result fails validSet, for example because
     * of a duplicate active target or an out-of-range page, the slot is left as it was and nothing
     * is reported.
     */
    public void store(int slot) {
        if (slot < 0 || slot >= SLOTS) return;
        try {
            JSONArray items = new JSONArray();
            for (int panel = 0; panel < 3; panel++) {
                // A missing target is written as JSONObject.NULL. On recall, optJSONObject then
                // yields null, which parse turns back into no target.
                items.put(new JSONObject().put("target", targets[panel] == null
                                ? JSONObject.NULL : targets[panel].json())
                        .put("pages", new JSONArray(panels[panel].savePages()))
                        .put("page", panels[panel].getCurrentPageIndex()));
            }
            JSONObject set = new JSONObject().put("schema", 1).put("count", count)
                    .put("active", active).put("panels", items);
            if (!validSet(set)) return;
            sets[slot] = set;
            selected = slot;
            persistSlot(slot);
            listener.changed();
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Persists the pages and also clears the selection, because edited pages no longer match any
     * slot. persistPages alone leaves the selection alone.
     */
    public void savePages(int panel) {
        persistPages(panel);
        selected = -1;
        listener.changed();
    }

    public void persistPages(int panel) {
        prefs.edit().putString(pageKey(panel), panels[panel].savePages())
                .putInt("workspace.pageIndex." + panel, panels[panel].getCurrentPageIndex())
                .apply();
    }

    private void persistLayout() {
        prefs.edit().putInt("workspace.count", count).putInt("workspace.active", active).apply();
    }

    private void persistTarget(int panel) {
        SharedPreferences.Editor editor = prefs.edit();
        try {
            if (targets[panel] == null) editor.remove("workspace.target." + panel);
            else editor.putString("workspace.target." + panel, targets[panel].json().toString());
            editor.apply();
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * The slot name is always written. The set key is written only when the slot holds a set.
     */
    private void persistSlot(int slot) {
        SharedPreferences.Editor editor = prefs.edit().putString("workspace.slotName." + slot, names[slot]);
        if (sets[slot] != null) editor.putString("workspace.set." + slot, sets[slot].toString());
        editor.apply();
    }

    private static JSONObject cloneJson(JSONObject object) {
        try {
            return new JSONObject(object.toString());
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Rules: schema 1, count 2 or 3, active below count, exactly three panel entries, no duplicate
     * target id among the first count panels, pages that a throwaway RemoteModel restores, and a
     * page index inside that page list. Any JSON or runtime error yields false.
     */
    public static boolean validSet(JSONObject object) {
        try {
            if (object.getInt("schema") != 1) return false;
            int setCount = object.getInt("count");
            int setActive = object.getInt("active");
            if (setCount < 2 || setCount > 3 || setActive < 0 || setActive >= setCount) return false;
            JSONArray sets = object.getJSONArray("panels");
            if (sets.length() != 3) return false;
            HashSet<String> targets = new HashSet<>();
            for (int i = 0; i < 3; i++) {
                JSONObject item = sets.getJSONObject(i);
                Target target = Target.parse(item.optJSONObject("target"));
                // Duplicates only matter among active panels; with count 2, panels 0 and 2 may
                // share an id.
                if (i < setCount && target != null && !targets.add(target.id)) return false;
                RemoteModel model = new RemoteModel(null);
                if (!model.restorePages(item.getJSONArray("pages").toString())) return false;
                int page = item.getInt("page");
                if (page < 0 || page >= model.getPages().size()) return false;
            }
            return true;
        } catch (JSONException | RuntimeException ignored) {
            return false;
        }
    }
}
