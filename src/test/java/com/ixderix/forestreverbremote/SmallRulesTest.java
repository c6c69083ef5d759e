/*
 * Checks three small parsers directly. RemoteUpdateChecker.parse gets hand-built feeds and either
 * returns an offer, returns null for a release it should not offer, or throws for a feed it
 * refuses. MainActivity's private parseHostPort is reached by reflection on an activity that is
 * built but never set up. RemoteConnection.BoundedLines reads from a StringReader.
 */
package com.ixderix.forestreverbremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The update feed's rules, the manual address parsing and the bounded line reader. */
@RunWith(RobolectricTestRunner.class)
public class SmallRulesTest {
    private static String feed(String pkg, int code, String name, int minSdk) {
        return "{\"schema\":1,\"android\":{\"package\":\"" + pkg + "\",\"versionCode\":" + code
                + ",\"versionName\":\"" + name + "\",\"minSdk\":" + minSdk + "}}";
    }

    /**
     * The catch takes only Exception, so the AssertionError from fail passes through and the test
     * fails whenever parse accepts the feed.
     */
    private static void refused(String json) {
        try {
            RemoteUpdateChecker.parse(json, 14, 30, 0);
            fail("refused: " + json);
        } catch (Exception expected) {}
    }

    @Test public void feedOffersOnlyANewerCompatibleUnskippedRelease() throws Exception {
        String app = RemoteUpdateChecker.PACKAGE;
        // Code 15 is above the installed 14 and minSdk 26 is at most 30, so it is offered. The
        // nulls below come from the same code 14, minSdk 31 above 30, code 15 given as skipped,
        // and an android entry of null.
        assertEquals(15, RemoteUpdateChecker.parse(feed(app, 15, "2.10.3", 26), 14, 30, 0).code);
        assertNull(RemoteUpdateChecker.parse(feed(app, 14, "1.0", 26), 14, 30, 0));
        assertNull(RemoteUpdateChecker.parse(feed(app, 15, "1.0", 31), 14, 30, 0));
        assertNull(RemoteUpdateChecker.parse(feed(app, 15, "1.0", 26), 14, 30, 15));
        assertNull(RemoteUpdateChecker.parse("{\"schema\":1,\"android\":null}", 14, 30, 0));
        // These feeds are refused with an exception rather than ignored: another package, a
        // five-part version name, a non-numeric part, schema 2 and a missing android key.
        refused(feed("com.example.other", 15, "1.0", 26));
        refused(feed(app, 15, "1.0.0.0.1", 26));
        refused(feed(app, 15, "1.x", 26));
        refused("{\"schema\":2,\"android\":null}");
        refused("{\"schema\":1}");
    }

    @Test public void manualAddressesAreParsed() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        Method parse = MainActivity.class.getDeclaredMethod("parseHostPort", String.class);
        parse.setAccessible(true);
        MainActivity.HostPort bracketed = (MainActivity.HostPort) parse.invoke(activity, " tcp://[fe80::1]:48400 ");
        assertEquals("fe80::1", bracketed.host);
        assertEquals(48400, bracketed.port);
        // Each of these forms lacks a host or a port, has a port outside 1 to 65535, puts a space
        // or slash in the host, or has a non-numeric port.
        for (String bad : new String[] {"host", ":80", "host:", "host:0", "host:65536", "a b:80", "a/b:80", "host:x"}) {
            assertNull(bad, parse.invoke(activity, bad));
        }
    }

    @Test public void boundedLinesSplitKeepCarriageReturnsAndStopAtTheLimit() throws IOException {
        StringBuilder text = new StringBuilder("one\r\n");
        for (int i = 0; i < 10_000; i++) text.append('x');
        RemoteConnection.BoundedLines lines = new RemoteConnection.BoundedLines(new StringReader(text.append("\nlast").toString()));
        // Lines split only at \n, so the \r of a CRLF stays on the first line.
        assertEquals("one\r", lines.readLine());
        assertEquals(10_000, lines.readLine().length());
        assertEquals("last", lines.readLine());
        assertNull(lines.readLine());
        // 262,145 characters with no newline go past the limit, so the read throws instead of
        // returning.
        RemoteConnection.BoundedLines huge = new RemoteConnection.BoundedLines(new StringReader("y".repeat(262_145)));
        try {
            huge.readLine();
            fail();
        } catch (IOException expected) {
            assertEquals("Plugin response too large", expected.getMessage());
        }
    }
}
