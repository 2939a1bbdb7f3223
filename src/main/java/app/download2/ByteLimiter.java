/*
 * Contract for choosing a buffer size from a measured transfer speed.
 */
package app.download2;

public interface ByteLimiter {
    int computeBufferSize(long speed);
}
