/*
 * Contract exposing a save path, a file name and an integer type.
 */
package app.download2;

public interface ResourceInfoProvider {
    String getSavePath();

    String getFileName();

    int getType();
}
