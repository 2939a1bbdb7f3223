package notes;

import com.torbedor.iReader.handwrite.engine.NotePage;

/** Loading a notebook page's image. */
public class NotePageLoader {
    /** 110202 when the page's image is ready, another code when it failed. */
    public interface PageLoadCallback {
        void onLoadResult(int id, NotePage page);
    }
}
