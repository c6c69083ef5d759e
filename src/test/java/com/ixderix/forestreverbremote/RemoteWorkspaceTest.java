/*
 * Checks RemoteWorkspace on its own, built over a separate preferences file with a listener that
 * ignores every callback. One test writes stored keys directly and then resolves panel targets
 * against lists of RemoteModel.InstanceInfo through refresh. The other stores a set in slot 4,
 * edits copies of its JSON to probe validSet, then changes live state and recalls the slot. A
 * second RemoteWorkspace over the same preferences rereads the name, so rename must write through.
 */
package com.ixderix.forestreverbremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** RemoteWorkspace: targets, matching, stored layout and the validation of sets. */
@RunWith(RobolectricTestRunner.class)
public class RemoteWorkspaceTest {
    private static final RemoteWorkspace.Listener QUIET = new RemoteWorkspace.Listener() {
        @Override public void beforeLayoutChange() {}
        @Override public void changed() {}
    };

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("workspace-test", Context.MODE_PRIVATE);
    }

    private static RemoteCoordinator coordinator() {
        return new RemoteCoordinator(RuntimeEnvironment.getApplication(), new RemoteModel(null), new RemoteCoordinator.Listener() {
            @Override public void beforeTargetChange() {}
            @Override public void changed() {}
        });
    }

    /**
     * A stored count of 7 loads as 2 and a stored active panel of 5 loads as 1, the last of the
     * two panels.
     */
    @Test public void storedLayoutIsClampedAndTargetsMatchByIdOrUniqueTrackAndAlias() throws JSONException {
        prefs().edit().putInt("workspace.count", 7).putInt("workspace.active", 5)
                .putString("workspace.target.0", new RemoteWorkspace.Target("old", "Forest", "Bus", "Verb").json().toString())
                .putString("workspace.target.1", new RemoteWorkspace.Target("old", "Forest", "", "").json().toString()).commit();
        RemoteWorkspace workspace = new RemoteWorkspace(prefs(), QUIET);
        assertEquals(2, workspace.count());
        assertEquals(1, workspace.active());
        RemoteModel.InstanceInfo moved = new RemoteModel.InstanceInfo("new", "Forest", "Bus", "", "", "Verb", 0);
        // No instance has the stored id "old", so target 0 is resolved by its other fields to
        // "new". Target 1 would reach the same instance, and as the later panel it is the one
        // cleared.
        workspace.refresh(coordinator(), Arrays.asList(moved));
        assertEquals("new", workspace.targets[0].id);
        assertNull("a duplicate target is cleared on the later panel", workspace.targets[1]);
        // assign refuses an instance that panel 0 already holds.
        assertFalse(workspace.assign(1, moved));
        RemoteModel.InstanceInfo twin = new RemoteModel.InstanceInfo("twin", "Forest", "Bus", "", "", "Verb", 0);
        workspace.targets[0] = new RemoteWorkspace.Target("gone", "Forest", "Bus", "Verb");
        // "moved" and "twin" share every matched field, so the match is no longer unique and the
        // stale id stays.
        workspace.refresh(coordinator(), Arrays.asList(moved, twin));
        assertEquals("two candidates match none", "gone", workspace.targets[0].id);
    }

    @Test public void setsAreValidatedStoredAndRecalled() throws JSONException {
        RemoteWorkspace workspace = new RemoteWorkspace(prefs(), QUIET);
        workspace.store(4);
        JSONObject set = new JSONObject(prefs().getString("workspace.set.4", ""));
        assertTrue(RemoteWorkspace.validSet(set));
        // A copy with active 2 is refused while the stored count is 2, and schema 2 is refused
        // below.
        assertFalse(RemoteWorkspace.validSet(new JSONObject(set.toString()).put("active", 2)));
        assertFalse(RemoteWorkspace.validSet(new JSONObject(set.toString()).put("schema", 2)));
        JSONObject shared = new JSONObject(set.toString());
        JSONObject target = new RemoteWorkspace.Target("same", "", "", "").json();
        // Panels 0 to 2 share one target, which validSet refuses.
        for (int i = 0; i < 3; i++) shared.getJSONArray("panels").getJSONObject(i).put("target", target);
        assertFalse(RemoteWorkspace.validSet(shared));
        // With count 2 only panels 0 and 1 are in use, so a duplicate on panels 1 and 2 reaches
        // past the count and is accepted.
        JSONObject hidden = new JSONObject(set.toString()).put("count", 2);
        hidden.getJSONArray("panels").getJSONObject(1).put("target", target);
        hidden.getJSONArray("panels").getJSONObject(2).put("target", target);
        assertTrue("duplicates beyond count are allowed", RemoteWorkspace.validSet(hidden));
        // Page 3 and a count of 3 differ from the stored set, so recall must put back count 2 and
        // page index 0.
        workspace.panels[0].setCurrentPage(3);
        workspace.setCount(3);
        assertTrue(workspace.recall(4));
        assertEquals(2, workspace.count());
        assertEquals(0, workspace.panels[0].getCurrentPageIndex());
        // A blank name falls back to "Set 5", which is the slot index plus one. A 50-character
        // name is cut to 40.
        workspace.rename(4, "   ");
        assertEquals("Set 5", workspace.name(4));
        workspace.rename(4, "x".repeat(50));
        assertEquals(40, workspace.name(4).length());
        assertEquals(workspace.name(4), new RemoteWorkspace(prefs(), QUIET).name(4));
    }
}
