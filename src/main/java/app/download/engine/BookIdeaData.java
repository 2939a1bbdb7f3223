package app.download.engine;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import app.download.impl.DownloadManagerImpl;
import app.download2.DownloadManager2;

/**
 * The downloads of the other process side. Asking for it binds that side's download service;
 * calls that return nothing wait for the binding and then go over it, calls that answer something
 * answer as an empty side (nothing known, nothing started) until it is bound.
 */
public class BookIdeaData implements InvocationHandler {
    public static volatile BookIdeaData instance;
    public volatile DownloadManager2 remote;
    public boolean binding;
    public final List<Object[]> waiting = new ArrayList<>();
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

    /** The other side's manager for true (its service bound first), this process's for false. */
    public static DownloadManager2 getProcessProxy(boolean independent) {
        if (!independent) {
            return DownloadManagerImpl.getInstance();
        }
        BookIdeaData data = getInstance(true);
        data.start();
        return data.proxy;
    }

    /** Binds the other side's download service. */
    public void start() {
        RemoteDownloadManager.bind(this);
    }

    /** Bound: the calls that waited go over the binder, in order. */
    public void onConnected(DownloadManager2 remote) {
        List<Object[]> calls;
        synchronized (waiting) {
            this.remote = remote;
            calls = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Object[] call : calls) {
            try {
                ((Method) call[0]).invoke(remote, (Object[]) call[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if ("hasStarted".equals(method.getName())) {
            return remote != null;
        }
        DownloadManager2 target;
        synchronized (waiting) {
            target = remote;
            if (target == null) {
                Class<?> type = method.getReturnType();
                if (type == void.class) {
                    waiting.add(new Object[]{method, args});
                    return null;
                }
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
        }
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
