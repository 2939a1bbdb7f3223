/*
 * Robolectric tests that drive the app through AppHost against a StandInServer, which Backend
 * starts before each test with the device set on Wi-Fi, and check four things: the socket push,
 * vendor push registration, pushed messages that become notifications, and the daily notices. The
 * NewProcess application resets the push singletons before the app attaches, so each test begins
 * like a fresh process. VendorDevice and OldVendorDevice also install a vendor push app. Tests
 * open the app with start(), which taps through dialogs until the welcome screen is left, then
 * poll with await(), which keeps running the main looper and any started services. After each test
 * the socket and its threads are stopped, and the backend is stopped once after the class.
 */
package com.vellelor.cata.akmh.online;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.tools.Util;
import com.umeng.message.MessageChannel;
import com.umeng.message.entity.UMessage;
import com.vellelor.cata.akmh.AppHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import app.alarm.AlarmLooper;
import app.conn.ConfigManager;
import app.conn.ConnectionKeeper;
import app.conn.ConnectivityTracker;
import app.conn.NetworkProxy;
import app.conn.NocketConnection;
import app.conn.SocketThreadManager;
import app.core.ActivityTracker;
import app.push.MessageIdHistory;
import app.push.PushPacket;
import push.PushManager;
import push2.VendorPushCallback;
import server.StandInServer;
import service.notice.CartoonFloatMessages;
import service.notice.NoticeManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push from the app's start: the socket push against the stand-in push server, vendor push
 * registration, pushed messages to notifications that open the app at their target, and the
 * daily notices on the alarm loop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PushTest.NewProcess.class)
public class PushTest {
    /**
     * Built in setUp after NocketConnection's host and port point at the server, so the app it
     * drives connects there.
     */
    private AppHost host;
    /**
     * Comes from Backend.start in every setUp; the tests read its push state (devices,
     * connections, logins, acks), its cidBinds list and its per-path hit counts.
     */
    private StandInServer server;

    /** The app as a new process starts it: the push's process-wide parts are new. */
    public static class NewProcess extends IreaderApplication {
        /**
         * Static state can outlive a test inside the runner, so it is replaced here, before
         * super.attachBaseContext lets the app's startup reach it; otherwise an earlier test's
         * connection, device id or registration would carry into this one.
         */
        @Override
        protected void attachBaseContext(Context base) {
            NetworkProxy.instance = new NetworkProxy();
            NocketConnection.InstanceHolder.INSTANCE = new NocketConnection();
            SocketThreadManager.InstanceHolder.INSTANCE = new SocketThreadManager();
            ConnectivityTracker.instance = null;
            MessageIdHistory.INSTANCE = new MessageIdHistory();
            ActivityTracker.instance = null;
            CartoonFloatMessages.instance = null;
            // PushManager's instance is kept but its fields are cleared one by one, including its
            // static cached package and receiver flag.
            PushManager manager = PushManager.getInstance();
            manager.appContext = null;
            manager.appKey = null;
            manager.appSecret = null;
            manager.pushCallback = null;
            manager.registerId = null;
            PushManager.cachedPushPackage = null;
            PushManager.foundReceiverService = false;
            super.attachBaseContext(base);
        }
    }

    /** A device with the vendor's push app (a system app) of the given version. */
    public static class VendorDevice extends NewProcess {
        /**
         * onCreate reads this field, and a subclass's instance initializer runs before onCreate,
         * which is how OldVendorDevice installs a different version.
         */
        int versionCode = 1012;

        @Override
        public void onCreate() {
            // The system's own package, which every device has.
            PackageInfo system = new PackageInfo();
            system.packageName = "android";
            system.applicationInfo = new ApplicationInfo();
            system.applicationInfo.packageName = "android";
            system.applicationInfo.uid = 1000;
            shadowOf(getPackageManager()).installPackage(system);
            // The vendor app has the system flag, the supportOpenPush meta-data and a service that
            // answers ACTION_RECEIVE_SDK_MESSAGE; together these are the device the registration
            // tests expect to be found.
            PackageInfo vendor = new PackageInfo();
            vendor.packageName = "test.vendor.push";
            vendor.versionCode = versionCode;
            vendor.applicationInfo = new ApplicationInfo();
            vendor.applicationInfo.packageName = vendor.packageName;
            vendor.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
            vendor.applicationInfo.metaData = new Bundle();
            vendor.applicationInfo.metaData.putBoolean("supportOpenPush", true);
            shadowOf(getPackageManager()).installPackage(vendor);
            ComponentName service = new ComponentName(vendor.packageName, "test.vendor.push.PushService");
            shadowOf(getPackageManager()).addServiceIfNotPresent(service);
            shadowOf(getPackageManager()).addIntentFilterForService(service, new IntentFilter(PushManager.ACTION_RECEIVE_SDK_MESSAGE));
            // super.onCreate comes last so the packages already exist when the app's creation
            // sends the registration; the vendor tests find the register intent without ever
            // calling start().
            super.onCreate();
        }
    }

    /**
     * Version 1011 instead of 1012; anOlderVendorPushAppDoesNotSupportPush expects isPushSupported
     * to be false for it and no register intent.
     */
    public static class OldVendorDevice extends VendorDevice {
        {
            versionCode = 1011;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The server is started first because its port is only known afterwards, and
        // NocketConnection must hold that port before AppHost is built.
        server = Backend.start();
        NocketConnection.HOST = "127.0.0.1";
        NocketConnection.PORT = server.getPort();
        host = new AppHost();
        // The device is on Wi-Fi.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // ShadowNetworkInfo.newInstance takes no type name, so the name is written into the field
        // through reflection.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is set both as the active network and as the network for TYPE_WIFI, so a lookup
        // either way gives the same connected info.
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    }

    @After
    public void stopPush() {
        // The socket and its threads are stopped after every test so no connection or retry keeps
        // running into the next one.
        NocketConnection.getInstance().stop();
        SocketThreadManager.getInstance().stopThreads(true);
    }

    @AfterClass
    public static void stopBackend() {
        // Runs once after the whole class.
        Backend.stop();
    }

    /** Starts the app from its launcher (or the intent), agreeing to its dialogs, until it leaves the welcome screen. */
    private void start(Intent intent) {
        // Runs at most 100 steps of 200 ms of app time (20 s in all); each step taps the positive
        // button on any dialog and runs started services. It stops as soon as the current activity
        // is no longer the welcome one, and it does not fail if that never happens.
        Activity welcome = host.start(intent);
        for (int step = 0; step < 100 && host.current() == welcome; step++) {
            if (host.dialog() != null) {
                host.tap(true);
            }
            host.run(200);
            host.runServices();
        }
    }

    /** Runs the app, and the services it starts, until the condition holds. */
    private void await(Callable<Boolean> condition) throws Exception {
        // The limit is 10 s of wall-clock time, because the server answers on real threads; each
        // round sleeps 20 ms of real time, then runs 50 ms of app time and the started services
        // before checking again, and on timeout it throws an AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
            host.run(50);
            host.runServices();
        }
    }

    private long deviceId() {
        String id = NocketConnection.getInstance().getDeviceIdString();
        // Before the device has an id the string is empty and this returns 0, so lookups keyed by
        // it fail as assertions rather than throwing NumberFormatException.
        return id.isEmpty() ? 0 : Long.parseLong(id);
    }

    private static String des(String text, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // Only the first 8 characters of the key become the DES key, taken as UTF-8 bytes, so a
        // key shorter than 8 characters throws here. With PKCS5 padding a 3-byte text fills one
        // 8-byte block, which is 12 Base64 characters.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.substring(0, 8).getBytes("UTF-8"))));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
    }

    /** A push item as the push services send it: opens the address (action 2). */
    private String pushItem(String id, String url) throws Exception {
        // The item's id is the notification id the tests look up: item "31" is checked as
        // notification(31), and item "42" as notification(42).
        return new JSONObject().put("id", id).put("title", "New chapter").put("msg", "Read it now")
                .put("action", "2").put("data", new JSONObject().put("url", url)).toString();
    }

    private Notification notification(int id) {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when no notification with that id is posted, and that is what the
        // assertNull checks depend on.
        return shadowOf(manager).getNotification(id);
    }

    private int notificationCount() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).size();
    }

    // Socket push

    @Test
    public void aNewUsersStartGetsADeviceIdAndConnectsWithoutCidBindOrLogin() throws Exception {
        start(host.launcherIntent());
        await(() -> NocketConnection.getInstance().isConnected());
        // The extra 500 ms gives a bind or login that would follow the connection time to reach
        // the server before the test asserts that none came.
        host.run(500);

        assertTrue(server.push.devices.contains(deviceId()));
        assertTrue(server.push.connections.containsKey(deviceId()));
        assertTrue(server.cidBinds.isEmpty());
        assertTrue(server.push.logins.isEmpty());
    }

    @Test
    public void aLoggedInUsersStartBindsTheCidAndLogsIn() throws Exception {
        // The login happens before the start, so the start already has a user to bind and log in
        // with.
        Account.getInstance().onLogin("reader1", "session1");
        start(host.launcherIntent());
        await(() -> !server.cidBinds.isEmpty() && server.push.logins.containsKey(deviceId()));

        JSONObject bind = server.cidBinds.get(0);
        // The bind carries the service id, the device id as cid, and the user; pf and pid are
        // fixed values the test compares as they are.
        assertEquals(NocketConnection.SERVICE_ID, bind.getString("aid"));
        assertEquals(String.valueOf(deviceId()), bind.getString("cid"));
        assertEquals("8", bind.getString("pf"));
        assertEquals("3", bind.getString("pid"));
        assertEquals("reader1", bind.getString("usr"));
        assertEquals("reader1", server.push.logins.get(deviceId()));
    }

    @Test
    public void aHeldMessageIsAckedAndShowsAsANotification() throws Exception {
        // The device got its id on an earlier start.
        NetworkProxy.getInstance().setContext(host.app);
        ConfigManager.getInstance().putString("key_nocket_socket_token", "{\"device_id\":77}");
        NocketConnection.InstanceHolder.INSTANCE = new NocketConnection();
        SocketThreadManager.InstanceHolder.INSTANCE = new SocketThreadManager();
        long now = System.currentTimeMillis();
        // The packet is valid now: its expiry runs from one minute ago to one hour ahead.
        String packet = new JSONObject().put("action", 1)
                .put("body", new JSONObject().put("type", 1).put("data", new JSONObject(pushItem("31", "http://example.test/page"))))
                .put("expire", new JSONObject().put("start_time", now - 60000).put("end_time", now + 3600000)).toString();
        // The server holds message 5 for device 77; its content is the packet encrypted with
        // PushPacket.DES_KEY by des().
        Backend.write("push.json", new JSONObject().put("77", new org.json.JSONArray().put(new JSONObject()
                .put("id", 5).put("type", 1).put("job_id", 9).put("tag", "").put("title", "t")
                .put("content", des(packet, PushPacket.DES_KEY)).put("create_ts", now).put("expire_ts", now + 3600000))).toString());

        start(host.launcherIntent());
        // Both must happen: the server records the ack of message 5, and item 31 appears as a
        // notification.
        await(() -> server.push.acked(77).contains(5L) && notification(31) != null);

        assertEquals("New chapter", shadowOf(notification(31)).getContentTitle().toString());
    }

    @Test
    public void withTheServerStoppedTheKeeperRetriesAndTheStartGoesOn() throws Exception {
        // With the server down, the connection attempt fails; the start must still reach the
        // bookshelf.
        Backend.stop();
        start(host.launcherIntent());
        // The write thread is the ConnectionKeeper whose fail count and reconnect message are
        // checked.
        ConnectionKeeper keeper = SocketThreadManager.getInstance().getWriteThread();
        // The keeper's thread counts the failure before it schedules the retry.
        await(() -> keeper.failCount >= 1 && keeper.getHandler().hasMessages(ConnectionKeeper.MSG_RECONNECT));

        assertFalse(NocketConnection.getInstance().isConnected());
        assertTrue(host.current() instanceof ActivityBookShelf);
    }

    @Test
    public void withThePushSwitchedOffNothingConnects() throws Exception {
        // With nocket_switch off, the start must not even ask the server for a device id.
        SPHelperTemp.getInstance().setBoolean("nocket_switch", false);
        start(host.launcherIntent());
        host.run(1000);
        host.runServices();

        assertTrue(host.current() instanceof ActivityBookShelf);
        assertEquals(0, server.hits("/api/id/device"));
        assertFalse(NocketConnection.getInstance().isSocketConnected());
    }

    @Test
    public void eightSecondsInTheBackgroundCloseTheSocket() throws Exception {
        start(host.launcherIntent());
        await(() -> NocketConnection.getInstance().isConnected() && server.push.connections.containsKey(deviceId()));

        // The socket is still open after 7 s in the background and closed after 8.5 s, so the
        // cutoff lies between the two.
        host.background();
        host.run(7000);
        host.runServices();
        assertTrue(NocketConnection.getInstance().isSocketConnected());
        host.run(1500);
        host.runServices();

        assertFalse(NocketConnection.getInstance().isSocketConnected());
        // The server also sees the connection go.
        await(() -> server.push.connections.isEmpty());
    }

    // A pushed message

    private UMessage customMessage(String id, String url) throws Exception {
        // The custom field holds the item encrypted with the push key; extra carries the message
        // text.
        return new UMessage(new JSONObject().put("custom", des(pushItem(id, url), "<push_des_key>"))
                .put("extra", new JSONObject().put("msg", "Read it now")));
    }

    @Test
    public void aPushedMessageShowsAndItsTapOpensTheWebPageAndClearsIt() throws Exception {
        start(host.launcherIntent());
        // The address points at the test server so the web page that opens can load.
        String url = "http://127.0.0.1:" + server.getPort() + "/zybook3/app/app.php?ca=Detail.Index&bid=7";
        MessageChannel.deliver(customMessage("42", url));
        // Work posted by the delivery runs only when the main looper idles, so the notification is
        // looked up after that.
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = notification(42);
        assertNotNull(shown);

        // The tap is simulated by starting the intent saved in the notification's PendingIntent.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        host.start(tap);
        await(() -> host.current() instanceof ActivityWeb);

        // The address already has a query, so the push source is appended with
        // "&pk=client_push_umeng".
        assertEquals(url + "&pk=client_push_umeng", host.current().getIntent().getStringExtra("url"));
        assertNull(notification(42));
    }

    @Test
    public void withAnotherPushPlatformAPushedMessageShowsNothing() throws Exception {
        // A push platform other than this one is enabled, so the same kind of message must produce
        // no notification; the app is not started here.
        SPHelper.getInstance().setString("EnablePlatformPush", "yunba");
        MessageChannel.deliver(customMessage("43", "http://example.test/"));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(notification(43));
    }

    // Vendor push

    private List<Intent> registerIntents() {
        // This drains every started service and keeps only those of type 12289. Because of the
        // drain, a later getNextStartedService returns only services started afterwards.
        List<Intent> found = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(host.app).getNextStartedService()) != null) {
            if (intent.getIntExtra(PushManager.KEY_TYPE, 0) == 12289) {
                found.add(intent);
            }
        }
        return found;
    }

    @Test
    public void withoutTheVendorPushAppTheRegistrationSendsNothingAndKeepsItsCallback() {
        // On the default device there is no vendor app, so no register intent is sent and appKey
        // stays null.
        assertTrue(registerIntents().isEmpty());
        assertNull(PushManager.getInstance().appKey);
        // The callback is kept, so that it hears the registration fail.
        assertTrue(PushManager.getInstance().getCallback() instanceof VendorPushCallback);
    }

    @Test
    @Config(application = VendorDevice.class)
    public void theRegisterIntentReachesTheSystemVendorPushApp() {
        List<Intent> sent = registerIntents();
        assertEquals(1, sent.size());
        Intent register = sent.get(0);
        assertEquals("test.vendor.push", register.getPackage());
        assertEquals(PushManager.ACTION_RECEIVE_SDK_MESSAGE, register.getAction());
        assertEquals("ireader_mcs_key", register.getStringExtra("appKey"));
        assertEquals("ireader_mcs_secret", register.getStringExtra("appSecret"));
        assertEquals(host.app.getPackageName(), register.getStringExtra(PushManager.KEY_APP_PACKAGE));
        assertEquals("2.0.2", register.getStringExtra("sdkVersion"));

        // The push app answers with the registration id, which the app keeps.
        PushManager.getInstance().getCallback().onRegister(PushManager.CODE_SUCCESS, "reg-1");
        assertEquals("reg-1", PushManager.getInstance().getRegisterId());

        // Setting tags sends the set-tags command (the one whose failure is onSetTags).
        PushManager.getInstance().setTags(java.util.Arrays.asList("t1", "t2"));
        Intent tags = shadowOf(host.app).getNextStartedService();
        assertEquals(12295, tags.getIntExtra(PushManager.KEY_TYPE, 0));
        assertEquals("t1,t2", tags.getStringExtra("params"));
        assertEquals("reg-1", tags.getStringExtra("registerID"));
    }

    @Test
    @Config(application = OldVendorDevice.class)
    public void anOlderVendorPushAppDoesNotSupportPush() {
        assertFalse(PushManager.isPushSupported(host.app));
        assertTrue(registerIntents().isEmpty());
    }

    // Daily notices

    private void tick() {
        // Sends the alarm loop's broadcast and idles the main looper, which gives one loop step
        // without waiting for a real alarm.
        host.app.sendBroadcast(new Intent(AlarmLooper.ACTION_ALARM_LOOPER));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The day's fetch time (a time of day) lies behind. */
    private void fetchTimePassed() {
        SPHelperTemp.getInstance().setInt(NoticeManager.randDateKey, 11);
    }

    private void writeNotices() throws Exception {
        // There are two SysAdvice notices, one Operating notice and three Person notices, two of
        // them for reader1, the user startAndFetchNotices logs in, and one for another user.
        Backend.write("notices.json", "{'SysAdvice':[{'msg':'Welcome','title':'Hello','action':2,'actionUrl':'http://example.test/a','id':'1','readFlg':'0'},"
                + "{'msg':'Second','title':'Again','action':2,'actionUrl':'http://example.test/b','id':'2','readFlg':'0'}],"
                + "'Operating':[{'msg':'Sale','title':'Weekend','action':3,'actionUrl':'http://example.test/c','id':'3','readFlg':'0'}],"
                + "'Person':[{'usr':'reader1','msg':'Ch 9','action':5,'actionUrl':'local://x','id':'4','readFlg':'0','bookId':'7','bookName':'River'},"
                + "{'usr':'reader1','msg':'Ch 3','action':5,'actionUrl':'local://y','id':'5','readFlg':'0','bookId':'8','bookName':'Hill'},"
                + "{'usr':'other','msg':'Ch 1','action':5,'actionUrl':'local://z','id':'6','readFlg':'0','bookId':'9','bookName':'Sea'}]}");
    }

    private void startAndFetchNotices() throws Exception {
        // The login comes before the fetch so the Person notices have a user; the socket push is
        // switched off so its connection plays no part.
        Account.getInstance().onLogin("reader1", "session1");
        writeNotices();
        SPHelperTemp.getInstance().setBoolean("nocket_switch", false);
        start(host.launcherIntent());
        // The first tick after the fetch time fetches the notices; the tests then need a second
        // tick to show them.
        fetchTimePassed();
        tick();
        // Operating notices are the last kind that the fetch stores.
        await(() -> CartoonFloatMessages.getInstance().getNotice(3) != null);
    }

    @Test
    public void aTickAfterTheDaysTimeFetchesTheNoticesAndTheNextShowsThem() throws Exception {
        startAndFetchNotices();
        tick();

        // The Operating notice shows as notification 3, an update notice counting 2 books as
        // notification 2, and the first SysAdvice notice as notification 1.
        assertEquals("Weekend", shadowOf(notification(3)).getContentTitle().toString());
        assertEquals(String.format(host.app.getString(com.vellelor.cata.akmh.R.string.hava_update_book), 2),
                shadowOf(notification(2)).getContentTitle().toString());
        assertEquals("Hello", shadowOf(notification(1)).getContentTitle().toString());

        // Another tick within the hour shows nothing, though a notice still waits.
        ((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        tick();
        assertTrue(CartoonFloatMessages.getInstance().hasNotices());
        assertEquals(0, notificationCount());
    }

    @Test
    public void anAppDownloadNoticesTapFetchesTheFile() throws Exception {
        byte[] apk = "an app package".getBytes("UTF-8");
        Backend.writeBytes("files/app.apk", apk);
        // The notice's address points at the file served by the test server, and it is saved under
        // the download directory with the notice's file name.
        Backend.write("notices.json", "{'AppDown':[{'msg':'Get it','title':'New app','fileName':'app.apk','packageName':'test.app',"
                + "'actionUrl':'http://127.0.0.1:" + server.getPort() + "/files/app.apk'}]}");
        SPHelperTemp.getInstance().setBoolean("nocket_switch", false);
        start(host.launcherIntent());
        fetchTimePassed();
        tick();
        await(() -> CartoonFloatMessages.getInstance().hasNotices());
        // One tick fetches and a second one shows; the tap on notification 1 then starts the
        // download.
        tick();

        start(shadowOf(notification(1).contentIntent).getSavedIntent());
        File file = new File(PATH.getDownloadDir(), "app.apk");
        await(() -> file.isFile());
        // The downloaded file must equal the served bytes byte for byte.
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void theNinthNoticeOfADayIsRefused() throws Exception {
        startAndFetchNotices();
        // The day's count is stored as today's date followed by "-7". Seven notices have already
        // been shown, so notice 3 passes as the eighth and notices 2 and 1 are refused.
        SPHelperTemp.getInstance().setString("push_num_max_day", Util.getCurrDate() + "-7");
        tick();

        assertNotNull(notification(3));
        assertNull(notification(2));
        assertNull(notification(1));
    }

    @Test
    public void aStatusOtherThanOkMakesTheNextTickFetchAgain() throws Exception {
        // A reply without an OK status stores 0 as the fetch date, so the next tick after the
        // fetch time sends a second request.
        Backend.write("notices.json", "{'status':'busy'}");
        SPHelperTemp.getInstance().setBoolean("nocket_switch", false);
        start(host.launcherIntent());
        fetchTimePassed();
        tick();
        await(() -> server.hits("/zybk/api/service/notice") == 1);
        await(() -> SPHelperTemp.getInstance().getInt(NoticeManager.dateKey, -1) == 0);

        fetchTimePassed();
        tick();
        await(() -> server.hits("/zybk/api/service/notice") == 2);
    }

    @Test
    public void aReplyThatNamesDaysToWaitFetchesAgainOnceTheyHavePassed() throws Exception {
        // NextLoginTime 2 stores today as the fetch date; the date is then moved to one long past,
        // so that the two days have gone by and the next tick fetches again.
        Backend.write("notices.json", "{'NextLoginTime':2}");
        SPHelperTemp.getInstance().setBoolean("nocket_switch", false);
        start(host.launcherIntent());
        fetchTimePassed();
        tick();
        await(() -> server.hits("/zybk/api/service/notice") == 1);
        await(() -> SPHelperTemp.getInstance().getInt(NoticeManager.dateKey, -1) == Util.getCurrDate());

        // The last fetch was long before the two days.
        SPHelperTemp.getInstance().setInt(NoticeManager.dateKey, 20200101);
        fetchTimePassed();
        tick();
        await(() -> server.hits("/zybk/api/service/notice") == 2);
    }
}
