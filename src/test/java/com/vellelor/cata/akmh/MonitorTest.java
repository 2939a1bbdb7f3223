/*
 * Checks the crash handler's ANR capture and its device-id fallback. With ANR capture on, starting
 * the handler installs LooperMonitor's printer as the main looper's message logger. A dispatch is
 * simulated by printing the looper's start and finish lines to that printer while the background
 * looper and the fake clock are advanced. Static state is reset after each test so the next test
 * starts from defaults.
 */
package com.vellelor.cata.akmh;

import android.os.Looper;
import android.util.Printer;

import com.torbedor.iReader.crashcollect.CrashHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;

import app.monitor.common.DeviceInfo;
import app.monitor.core.BackgroundThreads;
import app.monitor.core.DeviceIdStore;
import app.monitor.core.LooperMonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The crash monitor that the application starts: ANR capture and the device id. */
@RunWith(RobolectricTestRunner.class)
public class MonitorTest {

    @After
    public void tearDown() {
        CrashHandler.getInstance().config.anrEnabled = false;
        CrashHandler.lastCustomCrash = null;
        LooperMonitor.instance = null;
        Looper.getMainLooper().setMessageLogging(null);
    }

    /**
     * Reads Looper's private mLogging field by reflection to see which printer is installed.
     */
    private static Printer mainLogging() throws Exception {
        Field field = Looper.class.getDeclaredField("mLogging");
        field.setAccessible(true);
        return (Printer) field.get(Looper.getMainLooper());
    }

    /** One main-thread dispatch as the looper prints it, lasting the given time. */
    private static void dispatch(long millis) throws Exception {
        Looper background = BackgroundThreads.getThread().getLooper();
        // This is the line Looper prints before a dispatch; idling the background looper after it
        // lets the monitor act on it.
        mainLogging().println(">>>>> Dispatching to Handler (test) {1}: 0");
        shadowOf(background).idle();
        // Advancing the fake clock between the start and finish lines makes the measured dispatch
        // last exactly this long.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        shadowOf(background).idle();
        mainLogging().println("<<<<< Finished to Handler (test) {1}");
        shadowOf(background).idle();
    }

    @Test
    public void anrCaptureReportsOnlyLongDispatches() throws Exception {
        CrashHandler.getInstance().config.anrEnabled = true;
        CrashHandler.getInstance().start(RuntimeEnvironment.getApplication());
        assertSame(LooperMonitor.getDispatchPrinter(), mainLogging());

        dispatch(100);
        assertNull(CrashHandler.lastCustomCrash);

        // 100 ms past the timeout produces a reported crash whose message gives the limit as 5000
        // ms.
        dispatch(CrashHandler.ANR_TIMEOUT_MILLIS + 100);
        assertTrue(CrashHandler.lastCustomCrash.getMessage().startsWith("ANR: main thread dispatch over 5000 ms, main thread cpu "));
    }

    @Test
    public void anrCaptureOffInstallsNothing() throws Exception {
        // The application's start has run with the default settings.
        assertNull(LooperMonitor.instance);
        assertTrue(mainLogging() != LooperMonitor.getDispatchPrinter());
    }

    @Test
    public void deviceIdFallsBackToTheStoredOne() {
        DeviceIdStore store = CrashHandler.getInstance().deviceIdStore;
        store.setDeviceId("stored-id");
        // An id of "0" makes the store fall back to the stored id, while any other id from
        // DeviceInfo wins.
        DeviceInfo.getInstance().setDeviceId("0");
        assertEquals("stored-id", store.getDeviceId());
        DeviceInfo.getInstance().setDeviceId("device-id");
        assertEquals("device-id", store.getDeviceId());
        // Sets the id back to "0" so that later tests do not see device-id.
        DeviceInfo.getInstance().setDeviceId("0");
    }
}
