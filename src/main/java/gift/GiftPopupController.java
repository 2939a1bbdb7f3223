/*
 * Bookshelf popup for the gift dialog, overriding the FragmentPopup hooks tryShow, isShowable,
 * show and dismiss. setGift must supply the gift and bitmap before show, because the dialog is
 * built lazily from them. The action button logs the user in first when needed, then opens the
 * gift URL after a 500 ms delay. dismiss clears the dialog, gift and bitmap, so a later show
 * builds a new dialog.
 */
package gift;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;

import web.WebLauncher;

import login.LoginHelper;

import popup.FragmentPopup;

import common.StringUtil;

/**
 * 书架页弹窗-用户领取礼物弹窗
 */
public class GiftPopupController extends FragmentPopup<BookShelfFragment> implements DialogInterface.OnDismissListener {

	public GiftDialog dialog;

	public GiftInfo gift;
	public boolean loginPending = false;
	public Bitmap bitmap;

	public GiftPopupController(BookShelfFragment fragment) {
		super(fragment);
	}

	/**
	 * This requires a non-null gift, a non-empty imgUrl, no closed flag for the current user, and
	 * an image file already downloaded.
	 */
	public static boolean canShowGift(GiftInfo giftInfo) {
		if (giftInfo == null) {
			return false;
		}
		if (TextUtils.isEmpty(giftInfo.imgUrl)) {
			return false;
		}
		return GiftParser.shouldShowGift(giftInfo, Account.getInstance().getUserName());
	}

	public boolean hasGiftUrl() {
		return this.gift != null && !TextUtils.isEmpty(gift.goUrl);
	}

	public void fetchGift(IdeaRequest ideaRequest) {
		GiftManager.fetchGift(ideaRequest);
	}

	public String getGiftUrl() {
		return this.gift.getGiftUrl();
	}

	public boolean isLoginPending() {
		return this.loginPending;
	}

	public void setGift(GiftInfo gift, Bitmap bitmap) {
		this.bitmap = bitmap;
		this.gift = gift;
	}

	@Override
	public void dismiss() {
		// The dialog is dismissed only while it is showing, but the references below are cleared
		// in every case.
		if (isShowing()) {
			dialog.dismiss();
		}

		// 释放对象
		dialog = null;
		gift = null;
		bitmap = null;
	}

	@Override
	public boolean isShowing() {
		return dialog != null && dialog.isShowing();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		notifyHidden();
	}

	@Override
	public void show() {
		Fragment fragment = getFragment();
		if (fragment == null) {
			return;
		}

		if (dialog == null) {
			FragmentActivity activity = fragment.getActivity();
			// The gift and bitmap are captured at construction, so a later setGift does not change
			// a dialog that already exists.
			dialog = new GiftDialog(activity, gift, bitmap, clickListener);
			// Any dismissal of the dialog reaches onDismiss, which calls notifyHidden.
			dialog.setOnDismissListener(this);
		}

		if (dialog != null) {
			dialog.show();
		}
	}

	@Override
	public void notifyHidden() {
		super.notifyHidden();
	}

	@Override
	public void tryShow() {
		if (isShowing()) {
			return;
		}
		// The base tryShow runs only with a gift set that passes canShowGift.
		if (gift != null && canShowGift(gift)) {
			super.tryShow();
		}
	}

	@Override
	public boolean isShowable() {
		if (gift == null) {
			return false;
		}
		if (dialog != null && dialog.isShowing()) {
			return false;
		}
		return true;
	}

	@Override
	public int getPriority() {
		return 1;
	}

	public View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Without an account, or when not logged in, the user goes through LoginHelper.login
			// with openGiftUrl as its runnable; otherwise the URL opens directly.
			if (!Account.getInstance().hasAccount() || !Account.getInstance().isLoggedIn()) {
				Fragment fragment = getFragment();
				if (fragment == null) {
					return;
				}
				// This is set before login starts and is exposed through isLoginPending.
				loginPending = true;
				LoginHelper.login(fragment.getActivity(), new Runnable() {

					@Override
					public void run() {
						openGiftUrl();
					}

				});
			} else {
				openGiftUrl();
			}
		}

	};

	private void openGiftUrl() {
		if (gift == null || StringUtil.isEmpty(gift.goUrl)) {
			return;
		}

		// openGiftUrl runs after a 500 ms delay. gift is checked again inside the runnable because
		// dismiss can set it to null during the wait.
		IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (gift == null) {
					return;
				}
				WebLauncher.open(URL.appendURLParam(gift.getGiftUrl()));

				BEvent.event("get_gift");
				notifyHidden();
			}
		}, 500);
	}

}
