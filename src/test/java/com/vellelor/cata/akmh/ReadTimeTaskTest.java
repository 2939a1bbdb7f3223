/*
 * Checks that reading seconds handed to TaskMgr.addReadTask are added up per user, book and day in
 * the read-time store, and show up in the JSON that ReadTimeUtil.buildPostJson builds. Each test
 * signs a user in or leaves none signed in, adds sessions, and then drains the background executor
 * before it reads anything back.
 */
package com.vellelor.cata.akmh;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.readtime.ReadTimeDbAdapter;
import executor.BackgroundExecutor;
import readtask.ReadTask;
import readtask.ReadTimeUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Reading time kept in task.db through TaskMgr, as the readers hand it their sessions. */
@RunWith(RobolectricTestRunner.class)
public class ReadTimeTaskTest {
    private final AppHost host = new AppHost();

    /**
     * The name is stored under Account.KEY_USER_NAME before Account.init runs, so the account is
     * set up once the name is in place.
     */
    private void signIn(String user) {
        SPHelper.getInstance().setString(Account.KEY_USER_NAME, user);
        Account.getInstance().init(host.app, null);
    }

    /** TaskMgr writes on the background executor; its tasks run in order. */
    private void drain() throws InterruptedException {
        // The latch task is queued behind the addReadTask writes, so the writes have run by the
        // time it counts down. The 5 second limit fails the test instead of letting it hang.
        CountDownLatch done = new CountDownLatch(1);
        BackgroundExecutor.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void sessionsOfOneBookAddUpAndReadBackForTheUpload() throws Exception {
        signIn("reader1");
        // book id, format, seconds, resource type ("read", as ReadDuration names it)
        TaskMgr.getInstance().addReadTask("1001", "", 20, "read");
        TaskMgr.getInstance().addReadTask("1001", "", 15, "read");
        drain();

        ReadTimeDbAdapter db = ReadTimeDbAdapter.getInstance();
        // Two sessions of 20 and 15 seconds, with the same user, book and day, give a single total
        // of 35.
        assertEquals(35, db.getReadTimeSeconds(new ReadTask(new Date(), "reader1", "1001", "read", "", 0)));
        String today = Util.getTimeFormatStr(new Date(), "yyyy-MM-dd");
        assertEquals(35, db.getAccumulateDuration("reader1", today));
        // The upload JSON is keyed by the day string and then by "d1". Its first entry carries the
        // book id as a number and the summed seconds, so the two sessions form one row.
        JSONObject row = new JSONObject(ReadTimeUtil.buildPostJson("reader1"))
                .getJSONObject(today).getJSONArray("d1").getJSONObject(0);
        assertEquals(1001, row.getInt("bid"));
        assertEquals(35, row.getInt("time"));
    }

    @Test
    public void nothingIsKeptWithoutASignedInUser() throws Exception {
        TaskMgr.getInstance().addReadTask("1001", "", 20, "read");
        drain();
        // No user name is stored here, so buildPostJson for the empty user gives an empty string
        // and the session is not kept for upload.
        assertEquals("", ReadTimeUtil.buildPostJson(""));
    }
}
