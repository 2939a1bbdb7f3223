package com.vellelor.cata.akmh.online;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.fileDownload.UI.ActivitySkin;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.vellelor.cata.akmh.AppHost;
import com.vellelor.cata.akmh.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import server.StandInServer;

import static com.vellelor.cata.akmh.online.Backend.await;
import static com.vellelor.cata.akmh.online.Backend.write;
import static com.vellelor.cata.akmh.online.Backend.writeBytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tools that talk to the stand-in server: the theme manager (from the Mine page).
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsOnlineTest {
    private final AppHost host = new AppHost();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
    }

    @AfterClass
    public static void stopBackend() {
        Backend.stop();
    }

    private static String[] names(ActivitySkin skin) {
        RecyclerView list = skin.recyclerView;
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        String[] names = new String[list.getAdapter().getItemCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.theme_item_name)).getText().toString();
        }
        return names;
    }

    private static void tapTheme(ActivitySkin skin, int position) {
        names(skin);
        skin.recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void themesFromTheMinePageDownloadAndApply() throws Exception {
        write("themes.json", "[{'id':7,'name':'Ocean','file':'ocean.skin','version':'2','applyVer':'16000003','category':'Blue','preview':['ocean1.png']}]");
        byte[] theme = new byte[8 << 20];
        Arrays.fill(theme, (byte) 7);
        writeBytes("files/ocean.skin", theme);
        writeBytes("theme/default_preview_1.jpg", new byte[]{1});
        host.start(host.launcherIntent());
        host.tap(true);
        host.run(3000);
        ActivityBookShelf home = (ActivityBookShelf) host.current();
        home.mTabBar.getChildAt(MainTabConfig.TAB_NORMAL_MINE_INDEX).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.mine_theme_entry).performClick();
        host.run(100);
        final ActivitySkin skin = (ActivitySkin) host.current();

        // No skin was recorded: the default is applied. Then the stand-in's list comes.
        assertEquals("Default", ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
        await(() -> skin.themeAdapter.getItemCount() == 2);
        assertEquals(Arrays.asList("Default", "Ocean"), Arrays.asList(names(skin)));

        tapTheme(skin, 0);
        assertEquals(3, ((ViewGroup) skin.detailFragment.getView().findViewById(R.id.theme_detail_previews)).getChildCount());
        await(() -> server.hits("/theme/default_preview_1.jpg") == 1);
        skin.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        tapTheme(skin, 1);
        final TextView button = (TextView) skin.detailFragment.getView().findViewById(R.id.theme_detail_button);
        assertEquals("Download", button.getText().toString());
        button.performClick();
        final TextView progress = (TextView) skin.detailFragment.getView().findViewById(R.id.theme_detail_progress);
        // The screen's messages one at a time, to see the progress on the way.
        boolean sawProgress = false;
        for (long end = System.currentTimeMillis() + 10000; !"Use this theme".equals(button.getText().toString())
                && System.currentTimeMillis() < end; ) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(2);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            sawProgress |= progress.getText().toString().matches("Downloading \\d+%");
        }
        assertTrue(sawProgress);
        button.performClick();
        assertEquals("Ocean", ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
        assertEquals("In use", button.getText().toString());
        assertFalse(button.isEnabled());

        // Later, with the server down, the downloaded theme still shows.
        skin.finish();
        URL.setHost("127.0.0.1:1");
        try {
            final ActivitySkin again = (ActivitySkin) host.start(new Intent(host.app, ActivitySkin.class));
            await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().equals(again.getString(R.string.tip_net_error)));
            assertEquals(Arrays.asList("Default", "Ocean"), Arrays.asList(names(again)));
            assertEquals("Ocean", ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
        } finally {
            URL.setHost("127.0.0.1:" + server.getPort());
        }
    }
}
