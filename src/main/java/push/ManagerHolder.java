/*
 * Holds one eagerly created PushManager, shared through getInstance.
 */
package push;

public final class ManagerHolder {
    public static final PushManager instance = new PushManager(null);

    public static PushManager getInstance() {
        return instance;
    }
}
