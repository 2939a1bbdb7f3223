/*
 * Callback pair signalling when a data operation starts and finishes.
 */
package app.bookshelf;

public interface DataCallback
{
    void onStart();
    void onFinish();
}
