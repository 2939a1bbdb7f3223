/*
 * Declares one boolean verify over a start, an end and a VoidTask.
 */
package setupBrightnessWindow;

/**
 * BinaryCheck
 */
public interface BinaryCheck {
    boolean verify(long start, long end, VoidTask cancelListener);
}
