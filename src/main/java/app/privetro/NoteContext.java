/*
 * Asks the NoteEngine for a notebook page's image at the screen width and hands the result to the
 * row's callback on the main thread. Code 1048833 is passed on as PAGE_LOADED; other codes pass
 * through unchanged.
 */
package app.privetro;

import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.handwrite.engine.NotePage;

import notes.NotePageLoader;
import notes.engine.NoteCallback;
import notes.engine.NoteEngine;

/**
 * What a notebook page's row asks of the notebook screen: its page's image, made by the
 * NoteEngine (code 1048833, handed on as 110202 on the main thread), and its recycling.
 */
public class NoteContext {
    public static final int PAGE_LOADED = 110202;
    public final NoteEngine engine;
    public final int sceWidth;
    /**
     * Bound to the main looper, so the callback runs on the main thread whichever thread the
     * engine answers on.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public NoteContext(NoteEngine engine, int sceWidth) {
        this.engine = engine;
        this.sceWidth = sceWidth;
    }

    public void loadPage(NotePage page, final NotePageLoader.PageLoadCallback callback) {
        engine.requestPage(page, sceWidth, new NoteCallback() {
            @Override
            public void onResult(final int code, final Object data) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        NotePage loaded = (NotePage) data;
                        // Only then does the base picture become the page's image data; other
                        // results reach the callback without it.
                        if (code == 1048833) {
                            loaded.setImageData(loaded.getBasePic());
                        }
                        callback.onLoadResult(code == 1048833 ? PAGE_LOADED : code, loaded);
                    }
                });
            }
        });
    }

    public void recyclePage(NotePage page) {
        page.setBasePic(null);
    }
}
