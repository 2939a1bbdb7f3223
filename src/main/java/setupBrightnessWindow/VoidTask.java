package setupBrightnessWindow;

/**
 * Work done on a signal.
 */
public interface VoidTask {
    void execute();
}
