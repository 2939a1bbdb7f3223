package com.vellelor.cata.akmh.online;

import android.os.Looper;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.vellelor.cata.akmh.AppHost;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's server for the online tests: the process's stand-in (started once, on its default
 * port when free) with the URL host setting pointed at it, its data folder emptied for each test;
 * stopped after each test class, so that the pages of other tests reach no server.
 */
public class Backend {
    public static StandInServer server;
    public static File dir;
    /** The port of the last server, which the app's static addresses keep. */
    public static int lastPort;

    public static StandInServer start() throws IOException {
        if (server == null) {
            File folder = Files.createTempDirectory("standin").toFile();
            if (lastPort > 0) {
                // Back on the port that the app's addresses already name, while it is free.
                try {
                    StandInServer again = new StandInServer(folder);
                    again.start(lastPort);
                    StandInServer.shared = again;
                } catch (IOException taken) {
                }
            }
            server = StandInServer.startShared(folder);
            lastPort = server.getPort();
            dir = server.dir;
            URL.setHost("127.0.0.1:" + server.getPort());
        }
        server.reset();
        clear(dir);
        return server;
    }

    public static void stop() {
        if (server != null) {
            server.stop();
            StandInServer.shared = null;
            server = null;
        }
    }

    /** Writes a data file into the server's folder (JSON with ' for "). */
    public static void write(String name, String json) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    public static void writeBytes(String name, byte[] data) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    /** As await, the main looper's clock going on (for delayed deliveries such as batched images). */
    public static void awaitTimed(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Runs the main looper until the condition holds, while the app's HTTP threads work. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app from its launcher, agrees to the privacy dialog if it shows, and awaits the home screen. */
    public static ActivityBookShelf startHome(AppHost host) throws Exception {
        host.start(host.launcherIntent());
        if (host.dialog() != null) {
            host.tap(true);
        }
        await(() -> {
            host.run(200);
            return host.current() instanceof ActivityBookShelf;
        });
        return (ActivityBookShelf) host.current();
    }

    private static void clear(File folder) {
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) {
                clear(file);
            }
            file.delete();
        }
    }
}
