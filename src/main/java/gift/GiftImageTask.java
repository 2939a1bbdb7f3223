/*
 * Runnable that starts the gift image download when run. It caches the image at gift.imagePath and
 * reports back through GiftImageListener.
 */
package gift;

import android.graphics.Bitmap;

import com.torbedor.iReader.cache.VolleyLoader;

public final class GiftImageTask implements Runnable {

	public final GiftInfo gift;
	public final IdeaRequest callback;

	public GiftImageTask(GiftInfo gift, IdeaRequest callback) {
		this.gift = gift;
		this.callback = callback;
	}

	@Override
	public void run() {
		VolleyLoader.getInstance().get(gift.imgUrl, gift.imagePath, new GiftImageListener(this), Bitmap.Config.ARGB_8888);
	}

}
