package app.event;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners how many shelf categories are selected now.
 */
public class ClassSelectNotifier {
    public static final ClassSelectNotifier instance = new ClassSelectNotifier();
    public final CopyOnWriteArrayList<OnCountChangedListener> listeners = new CopyOnWriteArrayList<>();

    public static ClassSelectNotifier getInstance() {
        return instance;
    }

    public void addListener(OnCountChangedListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(OnCountChangedListener listener) {
        listeners.remove(listener);
    }

    public void notifyCountChanged(int count) {
        for (OnCountChangedListener listener : listeners) {
            listener.onCountChanged(count);
        }
    }

    public interface OnCountChangedListener {
        void onCountChanged(int count);
    }
}
