/*
 * Holds, in one process-wide instance, the ServiceListener objects registered with it.
 */
package app.download.rule.applyOrientation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners set-up registers once it is ready.
 */
public class ServiceHub {
    private static final ServiceHub INSTANCE = new ServiceHub();
    /**
     * Copy-on-write so the list can be read while another thread registers; registering the same
     * listener twice keeps both entries.
     */
    public final List<ServiceListener> listeners = new CopyOnWriteArrayList<>();

    public static ServiceHub getInstance() {
        return INSTANCE;
    }

    public void register(ServiceListener listener) {
        listeners.add(listener);
    }

    public interface ServiceListener {
    }
}
