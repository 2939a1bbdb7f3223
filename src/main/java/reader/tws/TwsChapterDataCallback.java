/*
 * Answers native requests for a chapter's sentence data by forwarding the chapter index to a
 * TWSManager. The manager is held only weakly, so this callback does not keep it alive.
 */
package reader.tws;

import com.torbedor.iReader.JNI.engine.JNITwsJsonData;
import com.torbedor.iReader.JNI.ui.JNIChapterTWSDataCallback;
import com.torbedor.iReader.read.Tws.TWSManager;
import com.torbedor.iReader.tools.LOG;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 文件名: TwsChapterDataCallback
 *
 * 描述 章节TWS数据加载回调
 */
public class TwsChapterDataCallback implements JNIChapterTWSDataCallback
{
    public WeakReference<TWSManager> manager;

    public TwsChapterDataCallback(TWSManager manager)
    {
        this.manager = new WeakReference<>(manager);
    }

    /**
     * so中到这里取章节文本数据
     * @param chapterIndex 章节序号
     */
    @Override
    public List<JNITwsJsonData> loadChapterTWSData(int chapterIndex)
    {
        WeakReference<TWSManager> ref = manager;
        // Returns null when the reference or the manager is gone, leaving the caller with no data
        // for that chapter.
        TWSManager twsManager = ref != null ? ref.get() : null;
        if(twsManager != null){
            LOG.D("TWSManager","loadChapterTWSData...");
            return twsManager.loadChapterTwsData(chapterIndex);
        }
        return null;
    }
}
