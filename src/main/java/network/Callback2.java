package network;

/**
 * Ties requests to the screen that made them: once released, their results are dropped.
 */
public class Callback2 {
    public volatile boolean released;

    public void release() {
        released = true;
    }

    public boolean isReleased() {
        return released;
    }
}
