/*
 * Gives VideoPreloader.PreloadListener an empty onProgress, so subclasses need only handle status
 * and error callbacks.
 */
package app.preload;

import video.VideoItem;

/**
 * PreloadListener的默认实现，进度回调为空
 *
 */
public abstract class PreloadListenerAdapter implements VideoPreloader.PreloadListener {

    @Override
    public void onProgress(VideoItem item, int progress) {
    }
}
