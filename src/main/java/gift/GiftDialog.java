/*
 * Shows a centered gift dialog with the gift image, a close button and an action button. Touching
 * outside the dialog does not cancel it. The constructor inflates the layout and wires the
 * listeners at once, so the activity and bitmap must already be valid. Showing stores the current
 * time for the user under REQUEST_TIME_KEY. Closing instead stores a per-user closed flag, which
 * GiftParser reads to suppress later pops. In night mode the image is tinted with a color filter.
 */
package gift;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

public class GiftDialog extends Dialog {

	public View contentView;
	public ImageView closeButton;
	public ImageView giftImage;
	public TextView actionButton;
	public Activity activity;
	public GiftInfo gift;
	public Bitmap bitmap;
	public View.OnClickListener listener;

	public GiftDialog(Activity activity, GiftInfo gift, Bitmap bitmap, View.OnClickListener clickListener) {
		// 自定义样式
		super(activity, R.style.book_list__dialog_default);
		this.activity = activity;
		this.gift = gift;
		this.bitmap = bitmap;
		this.listener = clickListener;
		// initView must run before bindListeners, because the listeners attach to views that are
		// only found during inflation; reversing the order would hit null views.
		initView();
		bindListeners();
	}

	@SuppressLint("InflateParams")
	private void initView() {
		WindowManager.LayoutParams docParams = getWindow().getAttributes();
		docParams.windowAnimations = R.style.dialogWindowAnim;
		docParams.gravity = Gravity.CENTER;

		setCanceledOnTouchOutside(false);
		getWindow().setBackgroundDrawableResource(R.color.transparent);

		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated with a null parent, so the root's own layout params are replaced
		// by the MATCH_PARENT/WRAP_CONTENT params passed to setContentView below.
		contentView = layoutInflater.inflate(R.layout.dialog_user_gift, null);
		giftImage = (ImageView) contentView.findViewById(R.id.user_gift_img);
		actionButton = (TextView) contentView.findViewById(R.id.user_gift_btn);
		closeButton = (ImageView) contentView.findViewById(R.id.user_gift_close);
		setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// This must come after giftImage is looked up, since it sets the image on that view.
		applyNightMode();
	}

	private void applyNightMode() {
		if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
			// Wrapping the bitmap in a drawable lets the color filter tint what is displayed
			// without changing the bitmap's pixels.
			Drawable drawable = new BitmapDrawable(bitmap);
			drawable.setColorFilter(Util.getNightModeColorFilter());
			giftImage.setImageDrawable(drawable);
		} else {
			giftImage.setImageBitmap(bitmap);
		}
	}

	private void bindListeners() {
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				// The key is CLOSE_KEY_PREFIX plus the user name, e.g. user "u1" gives
				// "gift_close_u1". GiftParser.isGiftClosed reads this key, and
				// GiftManager.parseResponse resets it to false when the server reports isPop.
				SPHelper.getInstance().setBoolean(GiftInfo.CLOSE_KEY_PREFIX +  Account.getInstance().getUserName(), true);
				
				BEvent.event("close_pop_gift");
			}
		});

		// The action button uses the caller's listener directly, so this dialog does not dismiss
		// itself on that click.
		actionButton.setOnClickListener(listener);
	}

	@Override
	public void dismiss() {
		// Any Throwable from super.dismiss is discarded, so callers never see it.
		try {
			super.dismiss();
		} catch (Throwable e) {
		}
	}

	@Override
	public void show() {
		// If super.show throws, the timestamp and the event are skipped, because they follow it
		// inside the same try.
		try {
			super.show();
			APP.sendEmptyMessage(30 * 60 * 1000);

			/*
			 * 保存上次请求的时间戳
			 */
			SPHelper.getInstance().setLong(GiftInfo.REQUEST_TIME_KEY + Account.getInstance().getUserName(), System.currentTimeMillis());

			BEvent.event("auto_pop_gift");
		} catch (Throwable e) {
		}
	}

}
