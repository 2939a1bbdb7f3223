/*
 * Image listener that forwards a loaded bitmap, with its gift, to the task's IdeaRequest. Errors
 * are only logged, so the callback never runs on failure.
 */
package gift;

import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.LOG;

public class GiftImageListener implements ImageListener {

	public final GiftImageTask task;

	public GiftImageListener(GiftImageTask task) {
		this.task = task;
	}

	@Override
	public void onErrorResponse(ErrorVolley error) {
		LOG.e("user gift download error");
	}

	@Override
	public void onResponse(ImageContainer response, boolean isImmediate) {
		// A response with a null bitmap returns silently; the callback fires only when a bitmap
		// exists.
		if (response.getBitmap() == null) {
			return;
		}

		if (task.callback != null) {
			task.callback.onBitmapLoaded(task.gift, response.getBitmap());
		}
	}

}
