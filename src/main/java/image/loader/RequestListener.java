/*
 * Callback pair for a load: either an error code with a message, or a response.
 */
package image.loader;

import android.support.annotation.Nullable;

/**
 * 加载资源可能会失败或成功，定义回调
 */
public interface RequestListener<T> {

    void onError(int errorCode, String errorMessage, @Nullable Throwable error);

    void onSuccess(ImageResponse<T> response);
}
