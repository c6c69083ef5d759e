/*
 * Creates a PluginStandIn, a UsbMidiStandIn on it and an UpdateServerStandIn with a fixed feed,
 * puts that server's URL into the forest.update.feed system property, and attaches an NsdStandIn
 * to the activity held by Ui. After Ui.run(5_000), it draws the window into a bitmap, writes that
 * bitmap as PNG and prints one line per visible remote. Everything it created is closed at the
 * end.
 */
package com.ixderix.forestreverbremote;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import com.ixderix.forestreverbremote.stubs.NsdStandIn;
import com.ixderix.forestreverbremote.stubs.PluginStandIn;
import com.ixderix.forestreverbremote.stubs.UpdateServerStandIn;
import com.ixderix.forestreverbremote.stubs.UsbMidiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs MainActivity under Robolectric (the app's host here) with the stand-ins up, lets
 * it run a few seconds, writes target/forest-remote.png and prints what each remote shows. Not part
 * of the test run: mvn test -Dtest=RemoteLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteLauncher {
    @Test public void launch() throws Exception {
        PluginStandIn plugin = new PluginStandIn();
        UsbMidiStandIn usb = new UsbMidiStandIn(plugin);
        UpdateServerStandIn updates = new UpdateServerStandIn("{\"schema\":1,\"android\":{\"package\":"
                + "\"com.ixderix.forestreverbremote\",\"versionCode\":15,\"versionName\":\"0.5.0\",\"minSdk\":26}}");
        // The property is set before Ui is constructed.
        System.setProperty("forest.update.feed", updates.url());
        Ui ui = new Ui();
        NsdStandIn nsd = new NsdStandIn(ui.activity, plugin);
        Ui.run(5_000);
        View window = ui.activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size and receives that view's drawing.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File png = new File("target/forest-remote.png");
        try (FileOutputStream out = new FileOutputStream(png)) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Window written to " + png.getAbsolutePath());
        for (int i = 0; i < ui.workspace().remotes.length; i++) {
            // Hidden remote views are skipped; index i also selects the model through ui.panel(i).
            if (ui.workspace().remotes[i].getVisibility() != View.VISIBLE) continue;
            RemoteModel model = ui.panel(i);
            StringBuilder values = new StringBuilder();
            for (ParameterSpec spec : model.getCurrentPage().parameters) {
                // Each parameter of the current page adds "  label=value", with an em dash as the
                // value when the model marks it unavailable.
                values.append(String.format(Locale.US, "  %s=%s", spec.shortLabel,
                        model.isAvailable(spec.id) ? model.getDisplayValue(spec) : "—"));
            }
            // A connected remote shows its transport; any other remote shows its connection state
            // in lower case.
            System.out.println("Remote " + (i + 1) + ": " + model.getInstanceDisplayName() + " · "
                    + (model.isConnected() ? "connected via " + model.getTransport() : model.getConnectionState().name().toLowerCase(Locale.ROOT))
                    + values);
        }
        // The NSD and USB objects, built on the plugin, are closed before the plugin itself.
        nsd.close();
        ui.close();
        usb.close();
        updates.close();
        plugin.close();
    }
}
