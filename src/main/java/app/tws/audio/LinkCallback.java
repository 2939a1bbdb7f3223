package app.tws.audio;

/**
 * The answer to a chapter's audio link request (see LinkRequestListener).
 */
public interface LinkCallback {
    void onSuccess(ChapterRequest request, String downloadUrl);

    void onError(ChapterRequest request, int code, String message);
}
