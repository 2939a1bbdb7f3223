package com.vellelor.cata.akmh;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.torbedor.iReader.app.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import server.StandInServer;

/**
 * The README's start command: starts the app from its launcher as a new user would (who agrees to
 * the dialogs and allows the permissions), runs it until it has moved on from the welcome screen,
 * prints the screen and writes target/screen.png. -Dstart.data=URI and -Dstart.extras=k=v,k=v give
 * the launch a link and extras, as a file or link would open the app. The stand-in server for the
 * app's backend starts first, with its data files in -Dstart.server=DIR (default target/server).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        launch();
    }

    /** Runs the start and returns the host with the app as it then shows. */
    public static AppHost launch() throws Exception {
        // The stand-in for the app's backend, on this machine; its data files lie in start.server.
        StandInServer server = StandInServer.startShared(new File(System.getProperty("start.server", "target/server")));
        URL.setHost("127.0.0.1:" + server.getPort());
        AppHost host = new AppHost();
        Intent intent = host.launcherIntent();
        String data = System.getProperty("start.data", "");
        if (!data.isEmpty()) {
            intent.setData(Uri.parse(data));
        }
        for (String pair : System.getProperty("start.extras", "").split(",")) {
            if (pair.contains("=")) {
                intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        Activity welcome = host.start(intent);
        for (int step = 0; step < 100 && host.current() == welcome; step++) {
            if (host.dialog() != null) {
                System.out.println("dialog: " + host.texts());
                host.tap(true);
            }
            host.run(200);
        }
        host.run(1500);
        System.out.println("activity: " + host.current().getClass().getName());
        System.out.println("texts: " + host.texts());
        host.screenshot("target/screen.png");
        System.out.println("screenshot: target/screen.png");
        return host;
    }
}
