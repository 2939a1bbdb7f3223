package app.download.engine;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import app.download.impl.DownloadManagerImpl;
import app.download2.DownloadManager2;

/**
 * The downloads of the other process side. Calls go to that side's manager once its service is
 * bound; before that they answer as an empty side (nothing known, nothing started).
 */
public class BookIdeaData implements InvocationHandler {
    public static volatile BookIdeaData instance;
    public volatile DownloadManager2 remote;
    public final DownloadManager2 proxy = (DownloadManager2) Proxy.newProxyInstance(
            DownloadManager2.class.getClassLoader(), new Class<?>[]{DownloadManager2.class}, this);

    public static BookIdeaData getInstance(boolean independent) {
        if (instance == null) {
            synchronized (BookIdeaData.class) {
                if (instance == null) {
                    instance = new BookIdeaData();
                }
            }
        }
        return instance;
    }

    /** The other side's manager for true, this process's for false. */
    public static DownloadManager2 getProcessProxy(boolean independent) {
        return independent ? getInstance(true).proxy : DownloadManagerImpl.getInstance();
    }

    /** Binds the other side's download service. */
    public void start() {
        RemoteDownloadManager.bind(this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        DownloadManager2 target = remote;
        if ("hasStarted".equals(method.getName())) {
            return target != null;
        }
        if (target == null) {
            Class<?> type = method.getReturnType();
            if (type == boolean.class) {
                return false;
            }
            if (type == int.class) {
                return "getTaskStatus".equals(method.getName()) ? -1 : 0;
            }
            if (type == long.class) {
                return 0L;
            }
            return null;
        }
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
