/*
 * Runnable that, when run, passes its stored position, offset and force flag to
 * TWSManager.updateTwsPosition. It does nothing if the weakly held manager has already been
 * collected.
 */
package reader.tws;

import com.torbedor.iReader.read.Tws.TWSManager;

import java.lang.ref.WeakReference;

/**
 * 文件名: TwsUpdateTask
 *
 * 描述  异步更新定位位置
 */
public class TwsUpdateTask implements Runnable
{
    public WeakReference<TWSManager> manager;
    public int position;
    public int offset;
    public boolean force;

    public TwsUpdateTask(int position, int offset, boolean force, TWSManager manager){
        this.position = position;
        this.offset = offset;
        this.force = force;
        this.manager = new WeakReference<>(manager);
    }

    @Override
    public void run()
    {
        TWSManager target = manager != null ? manager.get() : null;
        if(target != null){
            target.updateTwsPosition(position, offset, force);
        }
    }
}
