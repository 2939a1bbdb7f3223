/*
 * Callback that receives the gift and its bitmap once the image has loaded.
 */
package gift;

import android.graphics.Bitmap;

/**
 * 返回Bitmap数据
 */
public interface IdeaRequest {

	void onBitmapLoaded(GiftInfo mGiftInfo, Bitmap bitmap);

}
