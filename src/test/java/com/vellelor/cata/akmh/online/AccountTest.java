/*
 * Runs the account features against the server started by Backend: login through the form and the
 * Mine tab, outside apps asking for an auth code through AccountService, the Mine tab's user data,
 * night mode, gift page, avatar frame, picture upload and messages. Each test writes the server's
 * user and message files, drives the app through AppHost and waits with Backend.await for server
 * hits, screen text or activity changes. Helpers fill and submit the login form in front, sign in
 * through the login page, open the Mine tab, find its rows and send an outside app's request over
 * the service's binder with a chosen calling uid.
 */
package com.vellelor.cata.akmh.online;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountService;
import com.torbedor.iReader.account.Login.model.LoginBroadReceiver;
import com.torbedor.iReader.account.Login.ui.AuthorActivity;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.ui.fragment.MessageFragment;
import com.torbedor.iReader.ui.fragment.MineFragment;
import com.torbedor.iReader.uploadicon.ActivityUploadIcon;
import com.vellelor.cata.akmh.AppHost;
import com.vellelor.cata.akmh.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import executor.BackgroundExecutor;

import privacy.LoginFeatureSwitch;
import router.ActivityPageHost;
import server.StandInServer;
import subscribe.ui.MsgSubscribeHolder;

import static com.vellelor.cata.akmh.online.Backend.await;
import static com.vellelor.cata.akmh.online.Backend.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account: login, outside apps' authorisation, the Mine tab and its pages, on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final AppHost host = new AppHost();
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // A fresh server per test; alice has user id u1, and bob has an avatar frame whose
        // deadline is long past.
        server = Backend.start();
        write("users.json", "{'alice':{'password':'pw','nick':'Alice','userId':'u1'},"
                + "'bob':{'password':'pb','nick':'Bob','frame':{'deadline':1000,'avatarId':'old','isFree':0,'avatarIcon':'old-frame'}}}");
    }

    @AfterClass
    public static void stopServer() {
        Backend.stop();
    }

    /**
     * Clicks the Mine tab and drains the main looper so the tab's fragment is in place before it
     * is read.
     */
    private MineFragment openMine(ActivityBookShelf home) {
        home.mTabBar.getChildAt(MainTabConfig.TAB_NORMAL_MINE_INDEX).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (MineFragment) home.getCurrentFragment();
    }

    /** Fills the login form of the login page in front and submits it. */
    private LoginActivity submit(String name, String password) {
        // The cast fails unless the login page is the activity in front.
        LoginActivity login = (LoginActivity) host.current();
        login.loginFragment.mName.setText(name);
        login.loginFragment.mPassword.setText(password);
        login.loginFragment.mSubmit.performClick();
        return login;
    }

    /** Signs in through the app's login page, as a user would. */
    private void signIn(String name, String password) throws Exception {
        host.start(new Intent(host.app, LoginActivity.class));
        LoginActivity login = submit(name, password);
        // The login page finishes on success; destroyFinished then removes it so the host's
        // current activity is the one below.
        await(login::isFinishing);
        host.destroyFinished();
    }

    /**
     * The Mine tab's rows sit after four other children of the avatar's parent, so row n is child
     * 4 + n.
     */
    private View row(MineFragment mine, int row) {
        return ((ViewGroup) mine.mAvatar.getParent()).getChildAt(4 + row);
    }

    /**
     * Walks the app's sent broadcasts from newest to oldest and returns the latest with the
     * action, or null.
     */
    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void theMineHeaderOpensTheLoginPageAndAUserOfTheServerSignsIn() throws Exception {
        MineFragment mine = openMine(Backend.startHome(host));
        assertEquals(host.app.getString(R.string.mine_not_login), mine.mUserName.getText().toString());

        mine.mUserName.performClick();
        host.run(200);
        final List<Intent> heardBelow = new ArrayList<>();
        // Registered on the app's action bus after the login page is open.
        ActionManager.registerBroadcastReceiver(new ActionObservable.ActionReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heardBelow.add(intent);
            }
        }, new IntentFilter(LoginBroadReceiver.ACTION_LOGIN_FINISH));
        LoginActivity login = submit("alice", "pw");
        await(login::isFinishing);
        assertTrue("the login page, first on the bus, stops the broadcast", heardBelow.isEmpty());

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(lastBroadcast("action_login").getBooleanExtra("isLogin", false));
        assertTrue(Account.getInstance().isLogin());
        await(() -> "Alice".equals(mine.mUserName.getText().toString()));
    }

    @Test
    public void theFormKeepsARefusalSendsNothingEmptyAndThirdPartiesSignInNobody() throws Exception {
        LoginActivity login = (LoginActivity) host.start(new Intent(host.app, LoginActivity.class));
        // An empty password is caught by the form: the empty-field message shows and the server
        // sees no login request.
        submit("alice", "");
        assertEquals(host.app.getString(R.string.login_empty_field), login.loginFragment.mMessage.getText().toString());
        assertEquals(0, server.hits("/zyuc/api/login"));

        // A wrong password reaches the server once; the form shows the server's message and stays
        // open.
        submit("alice", "wrong");
        await(() -> server.hits("/zyuc/api/login") == 1 && login.loginFragment.mMessage.length() > 0);
        assertEquals("用户名或密码错误", login.loginFragment.mMessage.getText().toString());
        assertFalse(login.isFinishing());

        // The third-party login button only shows a failure and signs nobody in.
        login.findViewById(R.id.login_qq).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(host.app.getString(R.string.login_third_party_failed), login.loginFragment.mMessage.getText().toString());
        assertFalse(Account.getInstance().isLogin());

        // Leaving with Back returns RESULT_CANCELED.
        login.onBackPressed();
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
    }

    @Test
    public void withQuickLoginOnTheCarrierAnswerLeadsToTheForm() {
        // Quick login is switched on, yet the login page still adds its form fragment.
        SPHelperTemp.getInstance().setBoolean(LoginFeatureSwitch.KEY_QUICK_LOGIN, true);
        LoginActivity login = (LoginActivity) host.start(new Intent(host.app, LoginActivity.class));
        assertNotNull(login.loginFragment);
        assertTrue(login.loginFragment.isAdded());
    }

    private MessageFragment messagePage() {
        // The page host holds the message page as its first fragment.
        return (MessageFragment) ((ActivityPageHost) host.current()).getSupportFragmentManager().getFragments().get(0);
    }

    /**
     * A package the outside app's requests name; its label is what the authorisation page shows as
     * the app name.
     */
    private static PackageInfo outsideApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = "org.outside.reader";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Outside Reader";
        return info;
    }

    @Test
    public void anOutsideAppGetsAnAuthCodeThroughTheServiceOnceTheUserConfirms() throws Exception {
        signIn("alice", "pw");
        // Installed so AccountService and the authorisation page can find the asking package.
        shadowOf(host.app.getPackageManager()).installPackage(outsideApp());
        AccountService service = Robolectric.setupService(AccountService.class);
        final List<Bundle> replies = new ArrayList<>();
        askAuthorisation(service, "app7", "org.outside.reader", replies);

        await(() -> {
            host.run(50);
            return host.current() instanceof AuthorActivity;
        });
        AuthorActivity author = (AuthorActivity) host.current();
        assertEquals("Outside Reader", author.appNameView.getText().toString());
        assertEquals("Alice", author.accountNickView.getText().toString());
        // The auth code is fetched as soon as the page opens, but no reply goes out before the
        // user confirms.
        await(() -> server.hits("/zyuc/api/authcode") == 1);
        host.run(100);
        assertTrue("waits for the user", replies.isEmpty());

        author.submitButton.performClick();
        await(() -> !replies.isEmpty());
        assertTrue(replies.get(0).getBoolean("result"));
        // The test expects the code to start with the app id, and the reply to carry the signed-in
        // user's name.
        assertTrue(replies.get(0).getString("authCode").startsWith("ac_app7_"));
        assertEquals("alice", replies.get(0).getString("userName"));
        assertTrue(author.isFinishing());
    }

    @Test
    public void anAuthorisationThatTheServerFailsAnswersNoEvenOnceTheUserConfirms() throws Exception {
        signIn("alice", "pw");
        shadowOf(host.app.getPackageManager()).installPackage(outsideApp());
        AccountService service = Robolectric.setupService(AccountService.class);
        final List<Bundle> replies = new ArrayList<>();
        // Server stopped before the request, so the auth code fetch fails and the page records
        // error -1.
        Backend.stop();
        askAuthorisation(service, "app7", "org.outside.reader", replies);
        await(() -> {
            host.run(50);
            return host.current() instanceof AuthorActivity && ((AuthorActivity) host.current()).authToken.getErrorCode() == -1;
        });
        AuthorActivity author = (AuthorActivity) host.current();

        author.submitButton.performClick();
        await(() -> {
            host.run(50);
            return !replies.isEmpty();
        });
        // Confirming a failed fetch still replies, with result false and no code.
        assertFalse(replies.get(0).getBoolean("result"));
        assertNull(replies.get(0).getString("authCode"));
    }

    /**
     * Each request gets a new uid, starting at 20000, so earlier uid-to-package mappings do not
     * mix with later ones.
     */
    private static int nextOutsideUid = 20000;

    /** An outside app asks the bound service to sign its user in; the replies come to the list. */
    private static void askAuthorisation(AccountService service, String appId, String packageName, List<Bundle> replies) throws RemoteException {
        Message request = Message.obtain();
        // Replies from the service arrive on the main looper and their bundles are added to the
        // list.
        request.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(msg.getData());
            }
        });
        Bundle data = new Bundle();
        data.putString(AuthorActivity.KEY_APP_ID, appId);
        data.putString(AuthorActivity.KEY_PACKAGE_NAME, packageName);
        data.putString(AuthorActivity.KEY_PACKAGE_SIGN, "sig");
        request.setData(data);
        // It comes over the binder from the outside app, whose uid holds the package it names.
        int uid = nextOutsideUid++;
        // Maps the uid to the named package so the service sees the request coming from that
        // package.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(uid, packageName);
        ShadowBinder.setCallingUid(uid);
        try {
            new Messenger(service.onBind(new Intent())).send(request);
        } finally {
            // Restores the test's own uid even if send throws, so later binder calls are not taken
            // as the outside app's.
            ShadowBinder.setCallingUid(android.os.Process.myUid());
        }
    }

    @Test
    public void twoOutsideAppsAskingASecondApartGetEachTheirOwnAnswer() throws Exception {
        Backend.startHome(host);
        signIn("alice", "pw");
        shadowOf(host.app.getPackageManager()).installPackage(outsideApp());
        PackageInfo other = outsideApp();
        other.packageName = other.applicationInfo.packageName = "org.outside.comics";
        shadowOf(host.app.getPackageManager()).installPackage(other);
        AccountService service = Robolectric.setupService(AccountService.class);
        final List<Bundle> replies = new ArrayList<>();

        askAuthorisation(service, "app7", "org.outside.reader", replies);
        await(() -> {
            host.run(50);
            return host.current() instanceof AuthorActivity && server.hits("/zyuc/api/authcode") == 1;
        });
        AuthorActivity first = (AuthorActivity) host.current();
        first.submitButton.performClick();
        await(() -> replies.size() == 1);
        // Lets time pass after the first answer before the second app asks.
        host.run(1000);

        askAuthorisation(service, "app8", "org.outside.comics", replies);
        await(() -> {
            host.run(50);
            return host.current() != first && host.current() instanceof AuthorActivity && server.hits("/zyuc/api/authcode") == 2;
        });
        AuthorActivity second = (AuthorActivity) host.current();
        // Past the first page's timeout, before the second's: the second app still waits for its user.
        host.run(2500);
        second.submitButton.performClick();
        await(() -> replies.size() == 2);
        // The first reply carries the first app's code and the second reply the second app's, so
        // neither answer was swapped or dropped.
        assertTrue(replies.get(0).getString("authCode").startsWith("ac_app7_"));
        assertTrue(replies.get(1).getBoolean("result"));
        assertTrue(replies.get(1).getString("authCode").startsWith("ac_app8_"));
    }

    private AuthorActivity authorize(String sign, boolean showLogin) {
        Intent intent = new Intent(host.app, AuthorActivity.class)
                .putExtra(AuthorActivity.KEY_APP_ID, "app7").putExtra(AuthorActivity.KEY_PACKAGE_NAME, "org.outside.reader")
                .putExtra(AuthorActivity.KEY_PACKAGE_SIGN, sign).putExtra(AuthorActivity.KEY_SHOW_LOGIN, showLogin);
        return (AuthorActivity) host.start(intent);
    }

    @Test
    public void authorisationRefusesMissingSignaturesAndLoggedOutUsersAndAsksAStaleSessionToSignInAgain() throws Exception {
        shadowOf(host.app.getPackageManager()).installPackage(outsideApp());
        // No signature: the page finishes at once with error -104 and the service's result flag is
        // false.
        AuthorActivity noSign = authorize(null, true);
        assertTrue(noSign.isFinishing());
        assertEquals(-104, noSign.authToken.getErrorCode());
        assertFalse(AccountService.result);

        // Signed out with showLogin false: the page finishes with error -11 instead of asking for
        // a login.
        AuthorActivity loggedOut = authorize("sig", false);
        assertTrue(loggedOut.isFinishing());
        assertEquals(-11, loggedOut.authToken.getErrorCode());

        // A token the server does not hold; after the auth code call fails the page opens the
        // login page for a result and stays open.
        Account.getInstance().onLogin("alice", "stale");
        AuthorActivity stale = authorize("sig", true);
        await(() -> server.hits("/zyuc/api/authcode") == 1);
        await(() -> shadowOf(stale).peekNextStartedActivityForResult() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(stale).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertFalse(stale.isFinishing());

    }

    @Test
    public void theMineTabShowsTheUserAndTodaysTimeUploadsRecordsAndKeepsNightMode() throws Exception {
        signIn("alice", "pw");
        // A phone bound since the sign-in comes with the user info.
        write("users.json", "{'alice':{'password':'pw','nick':'Alice','phone':'13900000000'}}");
        // 600 seconds of reading, which the tab shows as 600 / 60 = 10 minutes today and the
        // server receives as a time of 600.
        TaskMgr.getInstance().addReadTask("1001", "", 600, "read");
        CountDownLatch written = new CountDownLatch(1);
        // Waits up to 5 s for a task queued on the background executor after the read task was
        // added.
        BackgroundExecutor.execute(written::countDown);
        assertTrue(written.await(5, TimeUnit.SECONDS));
        MineFragment mine = openMine(Backend.startHome(host));

        await(() -> "Alice".equals(mine.mUserName.getText().toString()) && mine.mTotalTime.length() > 0);
        await(() -> "13900000000".equals(Account.getInstance().phone));
        assertEquals(host.app.getString(R.string.mine_today_minutes, 10), mine.mTodayTime.getText().toString());
        await(() -> server.taskReports.containsKey("alice"));
        assertTrue(server.taskReports.get("alice").get(0).toString().contains("\"time\":600"));

        row(mine, MineFragment.ROW_NIGHT).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(host.app.getString(R.string.mine_night_on), mine.mNightRow.getText().toString());
        // Dropping the instance makes getInstance load the config again, so the check reads the
        // stored night setting.
        ConfigMgr.instance = null;
        assertTrue("kept", ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
    }

    @Test
    public void theGiftRowAsksALoggedOutUserToSignInFirstThenOpens() throws Exception {
        MineFragment mine = openMine(Backend.startHome(host));
        // Signed out, the gift row opens the login page first; after signing in, the web page with
        // the gift URL opens.
        row(mine, MineFragment.ROW_GIFT).performClick();
        host.run(200);
        LoginActivity login = submit("alice", "pw");
        await(() -> {
            host.run(50);
            return host.current() instanceof ActivityWeb;
        });
        assertTrue(login.isFinishing());
        assertTrue(host.current().getIntent().getStringExtra("url").contains("ca=Gift.Mine"));
    }

    @Test
    public void afterASessionEndsTheGiftRowOpensThePageOfTheUserWhoSignsIn() throws Exception {
        write("users.json", "{'carol':{'password':'pc','gift':'/zybook3/app/app.php?ca=Gift.Mine&who=carol'},'dave':{'password':'pd'}}");
        ActivityBookShelf home = Backend.startHome(host);
        MineFragment mine = openMine(home);
        signIn("carol", "pc");
        // Waits until the Mine data holds carol's gift URL.
        await(() -> mine.mPresenter.mineData.gift.getUrl().contains("who=carol"));
        // The server ends carol's session; back on the Mine tab the app finds it.
        server.sessions.clear();
        // Switching to the first tab and back makes the Mine tab query the server again, which
        // finds the ended session.
        home.mTabBar.getChildAt(0).performClick();
        openMine(home);
        await(() -> !Account.getInstance().isLogin());

        row(mine, MineFragment.ROW_GIFT).performClick();
        host.run(200);
        submit("dave", "pd");
        await(() -> {
            host.run(50);
            return host.current() instanceof ActivityWeb;
        });
        String url = host.current().getIntent().getStringExtra("url");
        // The gift URL is rebuilt for dave and keeps nothing of carol's.
        assertTrue(url, url.contains("ca=Gift.Mine") && url.contains("usr=dave") && !url.contains("carol"));
    }

    @Test
    public void aSessionTheServerEndedLogsOut() throws Exception {
        // A token the server does not know; opening the Mine tab brings the server's offline
        // message as a toast and logs out.
        Account.getInstance().onLogin("alice", "ended");
        MineFragment mine = openMine(Backend.startHome(host));
        await(() -> "账号已下线，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Account.getInstance().isLogin());
        await(() -> host.app.getString(R.string.mine_not_login).equals(mine.mUserName.getText().toString()));
    }

    @Test
    public void anAvatarFrameShowsBeforeItsDeadlineAndIsKeptPerUser() throws Exception {
        // Alice's frame ends a day after now (86400000 ms), so it shows; bob's ended at 1000 ms
        // past the epoch and is not free, so he gets none.
        write("users.json", "{'alice':{'password':'pw','frame':{'deadline':" + (System.currentTimeMillis() + 86400000L)
                + ",'avatarId':'f1','isFree':0,'avatarIcon':'gold'}},"
                + "'bob':{'password':'pb','frame':{'deadline':1000,'avatarId':'old','isFree':0,'avatarIcon':'old-frame'}}}");
        signIn("alice", "pw");
        MineFragment mine = openMine(Backend.startHome(host));
        await(() -> mine.mAvatar.frameUrl != null);
        assertEquals("gold", mine.mAvatar.frameUrl);

        Account.getInstance().logout();
        signIn("bob", "pb");
        // Two frame requests, one per signed-in user.
        await(() -> server.hits("/zyuc/api/avatarframe") == 2);
        host.run(300);
        assertNull("expired and not free", mine.mAvatar.frameUrl);
        // The stored key joins the frame key, the user name and the hash of the package name.
        assertTrue("alice's frame is kept for her", SPHelperTemp.getInstance().getString(app.uploadicon.AvatarFrameInfoParser.FRAME_INFO_KEY
                + "alice" + host.app.getPackageName().hashCode(), "").contains("gold"));
    }

    /**
     * Writes an 8 by 8 PNG of one colour, creating its folders.
     */
    private static void png(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void theAlbumPickerKeepsThePickedPictureAsTheHeadPicture() throws Exception {
        File root = android.os.Environment.getExternalStorageDirectory();
        // Two pictures in one Camera folder and one in Pictures make two albums, with Camera
        // holding two pictures.
        png(new File(root, "DCIM/Camera/a.png"), 0xFFFF0000);
        png(new File(root, "DCIM/Camera/b.png"), 0xFF00FF00);
        png(new File(root, "Pictures/c.png"), 0xFF0000FF);
        signIn("alice", "pw");
        MineFragment mine = openMine(Backend.startHome(host));

        mine.mAvatar.performClick();
        host.run(200);
        ActivityUploadIcon picker = (ActivityUploadIcon) host.current();
        ListView albums = picker.albumList;
        assertEquals(2, albums.getAdapter().getCount());
        View camera = albums.getAdapter().getView(0, null, albums);
        assertEquals("Camera", ((TextView) camera.findViewById(R.id.upload_icon_item_text)).getText().toString());
        assertEquals("2" + host.app.getString(R.string.upload_icon_album_sheet),
                ((TextView) camera.findViewById(R.id.upload_icon_item_text2)).getText().toString());
        // The laid-out row must be tall enough for the whole text of its count line.
        TextView count = albums.getChildAt(0).findViewById(R.id.upload_icon_item_text2);
        assertTrue("the row holds its count line", count.getHeight() >= count.getLayout().getHeight());

        camera.findViewById(R.id.upload_icon_item_rl).performClick();
        host.run(200);
        GridView images = picker.imageGrid;
        assertEquals(View.VISIBLE, images.getVisibility());
        assertEquals(2, images.getAdapter().getCount());
        // The test expects the second cell to be b.png, whose bytes must become the head picture
        // of alice, user id u1.
        images.getAdapter().getView(1, null, images).findViewById(R.id.upload_icon_item_rl).performClick();
        host.run(200);

        assertTrue(picker.isFinishing());
        assertArrayEquals(Files.readAllBytes(new File(root, "DCIM/Camera/b.png").toPath()),
                Files.readAllBytes(new File(PATH.getUsrHeadPicPath("u1")).toPath()));
    }

    @Test
    public void messagesShowTheirSenderAndUnreadDotsATapReadsOneAndDeleteRemovesIt() throws Exception {
        // Three messages for alice: one from an author with a link, one from a non-author, and one
        // with no sender details.
        write("messages.json", "{'alice':["
                + "{'id':'m1','title':'New chapter','content':'Chapter 9 is out','url':'http://127.0.0.1:1/book','ext':{'nick':'Writer','source':'Far Coast','isAuthor':true}},"
                + "{'id':'m2','title':'Sale','content':'Half price','ext':{'nick':'Store','source':'Shop','isAuthor':false}},"
                + "{'id':'m3','title':'Hello','content':'Welcome'}]}");
        signIn("alice", "pw");
        MineFragment mine = openMine(Backend.startHome(host));
        await(() -> {
            host.run(50);
            return mine.mMessageBadge.getVisibility() == View.VISIBLE;
        });
        assertEquals("3", mine.mMessageBadge.getText().toString());

        row(mine, MineFragment.ROW_MESSAGES).performClick();
        await(() -> {
            host.run(50);
            // Waits until the message page is in front and its list has laid out all three rows.
            return host.current() instanceof ActivityPageHost && messagePage().mList.getChildCount() == 3;
        });
        host.run(100);
        MessageFragment messages = messagePage();
        MsgSubscribeHolder first = (MsgSubscribeHolder) messages.mList.findViewHolderForAdapterPosition(0);
        assertEquals("Writer", first.rootView.nickText.getText().toString());
        assertEquals("Far Coast", first.rootView.sourceText.getText().toString());
        assertEquals(View.VISIBLE, first.rootView.authorTag.getVisibility());
        assertEquals(View.GONE, ((MsgSubscribeHolder) messages.mList.findViewHolderForAdapterPosition(1)).rootView.authorTag.getVisibility());
        for (int i = 0; i < 3; i++) {
            assertEquals(View.VISIBLE, ((MsgSubscribeHolder) messages.mList.findViewHolderForAdapterPosition(i)).rootView.unreadDot.getVisibility());
        }

        // Tapping the first message marks it read on the server, opens its link and drops the
        // unread count from 3 to 2.
        first.rootView.performClick();
        await(() -> {
            host.run(50);
            return messages.mPresenter.getUnreadCount() == 2;
        });
        host.run(100);
        assertTrue(server.readMessages.contains("m1"));
        assertEquals("its link opens", "http://127.0.0.1:1/book", host.current().getIntent().getStringExtra("url"));
        // The test expects the read message to sit at position 2 afterwards, with its unread dot
        // hidden.
        assertEquals(View.GONE, ((MsgSubscribeHolder) messages.mList.findViewHolderForAdapterPosition(2)).rootView.unreadDot.getVisibility());
        assertEquals(2, push2.RedPointManager.getInstance().getUnreadCount());

        ((MsgSubscribeHolder) messages.mList.findViewHolderForAdapterPosition(0)).rootView.performLongClick();
        host.tap(true);
        await(() -> {
            host.run(50);
            return messages.mItems.size() == 2;
        });
        assertTrue(server.deletedMessages.contains("m2"));
    }
}
