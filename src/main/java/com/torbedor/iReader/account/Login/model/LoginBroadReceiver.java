/*
 * Turns a login-finish broadcast into a call on a LoginResultListener, using two boolean extras
 * from the intent. The listener is given at construction and kept in a public field, and a null
 * listener makes every broadcast do nothing.
 */
package com.torbedor.iReader.account.Login.model;

import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.idea.ActionObservable;

public class LoginBroadReceiver extends ActionObservable.ActionReceiver {

	/** 登录完成广播消息 */
	public static final String ACTION_LOGIN_FINISH = "MSG_NOTIFIY_LOGIN_FINISH";
	/** 修改密码完成 */
	public static final String ACTION_CHANGE_PWD_SUCCESS = "MSG_NOTIFIY_CHANGE_PWD_SUCCESSS";
	/** 登录结果 值为 true/false */
	public static final String KEY_LOGIN_SUCCESS = "loginSuccess";

	/** 广播类型 KEY 值为 true/false */
	public static final String KEY_NEED_FINISH_ANIMATION = "needFinishAnimation";

	public LoginResultListener listener;

	public LoginBroadReceiver(LoginResultListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (listener != null) {
			// Both extras default to false when absent, so a bare intent reports a failed login
			// through onLoginResult rather than onFinish.
			boolean success = intent.getBooleanExtra(KEY_LOGIN_SUCCESS, false);
			boolean isFinishAnimation = intent.getBooleanExtra(KEY_NEED_FINISH_ANIMATION, false);
			if (isFinishAnimation) {
				listener.onFinish(success);
			} else {
				listener.onLoginResult(success);
			}
		}
	}

	public interface LoginResultListener {

		void onLoginResult(boolean success);

		/** 登录结束 需要隐藏登录页面 */
		void onFinish(boolean success);
	}
}
