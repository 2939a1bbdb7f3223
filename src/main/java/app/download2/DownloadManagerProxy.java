/*
 * Provides a process-wide DownloadManagerBase singleton and the entry points that set up
 * DownloadComponentManager, either lazily from a Context or from an InitConfig.
 */
package app.download2;

import android.content.Context;

public class DownloadManagerProxy extends DownloadManagerBase {
    static {
        // Registers the component factory when the class loads, before any instance exists.
        DownloadComponentManager.setIndependentServiceCreator(new DownloadComponentFactory());
    }

    public static volatile DownloadManagerProxy instance = null;

    public DownloadManagerProxy() {
        super();
    }

    public DownloadManagerProxy(InitConfig config) {
        DownloadComponentManager.init(config);
    }

    public static DownloadManagerProxy getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadManagerProxy.class) {
                if (instance == null) {
                    DownloadComponentManager.initContext(context);
                    instance = new DownloadManagerProxy();
                }
            }
        }
        return instance;
    }

    public static synchronized void init(InitConfig config) {
        initDownloader(config, false);
    }

    public static synchronized void initDownloader(InitConfig config, boolean force) {
        if (config == null) {
            return;
        }
        // The first call builds the instance from the config. Later calls initialise the
        // components only if they are not yet initialised, and reapply the config only when force
        // is set.
        if (instance == null) {
            instance = config.build();
            return;
        }
        if (!DownloadComponentManager.isComponentInitialized()) {
            DownloadComponentManager.init(config);
        } else if (force) {
            DownloadComponentManager.initWithConfig(config);
        }
    }
}
