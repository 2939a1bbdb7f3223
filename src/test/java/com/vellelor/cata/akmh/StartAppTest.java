/*
 * Runs StartApp.launch, the start command, and checks that it ends on the shelf with a screenshot
 * written. The old target/screen.png is deleted first, so a non-empty file afterwards must come
 * from this run. The shared server that launch started is stopped and cleared before the asserts.
 */
package com.vellelor.cata.akmh;

import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import server.StandInServer;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void startCommandEndsOnTheShelfAndWritesTheScreenshot() throws Exception {
        File screen = new File("target/screen.png");
        screen.delete();

        AppHost host = StartApp.launch();
        // Other tests reach no server unless they start one.
        StandInServer.shared.stop();
        StandInServer.shared = null;

        assertTrue(host.current() instanceof ActivityBookShelf);
        assertTrue(screen.length() > 0);
    }
}
