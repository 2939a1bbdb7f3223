package danmu;

import com.torbedor.iReader.cartoon.CartoonPaintHead;

import app.danmu.DanmuManager;

/**
 * The reader's danmu: it sends the editor's text for the page shown through the danmu manager
 * (which needs text, and the server a logged-in user), and stops or pauses the lanes as the
 * screen goes back, turns or switches danmu off.
 */
public class DanmuController {
    public final DanmuManager manager;
    /** The page shown, whose danmu are sent and drawn. */
    public CartoonPaintHead.CartoonPaintPage page;
    public boolean enabled = true;

    public DanmuController(DanmuManager manager) {
        this.manager = manager;
    }

    public void sendDanmu(String text) {
        if (enabled) {
            manager.sendDanmu(text, page);
        }
    }

    /** Leaving the page: a send still under way is dropped. */
    public void onBackPressed() {
        manager.cancelLoad();
    }

    /** The lanes are laid out again for the new size; until then they pause. */
    public void onConfigurationChanged() {
        manager.pause();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            manager.resume();
        } else {
            manager.pause();
        }
    }

    /** The reader closes: the lanes stop and nothing more is sent for the adapters' pages. */
    public void release(reader.CartoonDownloadManager listAdapter, com.torbedor.iReader.cartoon.ui.CartoonPagerAdaper pagerAdapter) {
        manager.cancelLoad();
        manager.pause();
        page = null;
    }
}
