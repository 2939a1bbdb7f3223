/*
 * Hosts the login flow: it either shows a LoginFragment or first tries a one-step quick login
 * through QuickLoginManager, and then reports the outcome to its caller. A completed login arrives
 * as an ACTION_LOGIN_FINISH broadcast, caught by a LoginBroadReceiver whose listener is this
 * activity, and both listener callbacks lead to finishWithResult. That method sets the activity
 * result from launcherBy, tells the shelf about an account change, notifies a pending share login
 * and broadcasts action_login with isLogin and feeKey. Exits that call finish directly send the
 * same broadcast using the current isLogin.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.LauncherForType;
import com.torbedor.iReader.account.Login.model.LoginBroadReceiver;
import com.torbedor.iReader.account.QuickLoginBean;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.LoginFragment;
import com.torbedor.iReader.ui.fragment.base.WrapNoSaveStateFrameLayout;

import java.io.Serializable;

import privacy.LoginFeatureSwitch;

import launch.CloudLoginHelper;

import app.share.ShareLoginListener;

import login.LoginHelper;

import quicklogin.QuickLoginManager;

import app.shelf.BookShelfManager;

import network.NetworkChecker;

import state.LoginStateManager;

public class LoginActivity extends ActivityBase implements LoginBroadReceiver.LoginResultListener {

	/**
	 * Registered at the end of onCreate and unregistered in onDestroy.
	 */
	public LoginBroadReceiver	loginReceiver;

	public static final String	KEY_LAUNCHER_BY         = "LauncherBy";
	public static final String	KEY_LOGIN_USER_NAME     = "LoginUserName";
	public static final String	KEY_LOGIN_PHONE_NUM     = "LoginPhoneNum";
	public static final String	KEY_LAUNCHER_FOR        = "LauncherFor";
	public static final String	KEY_DATA                = "data";
	/**
	 * Result code returned instead of RESULT_CANCELED when a login opened with
	 * LauncherByType.ORDER fails.
	 */
	public static final int     RESULT_ORDER            = 0x2;

	/**
	 * Copied from the launch extras and passed unchanged in every action_login broadcast.
	 */
	public String				feeKey;
	public String				launchData;
	public FrameLayout			rootLayout;
	public LauncherByType      launcherBy;
	public LauncherForType		launcherFor;
	/**
	 * Set only by finishWithResult. It stays false on exits that go through finish alone, so those
	 * broadcasts report no login.
	 */
	public boolean				isLogin;
	/**
	 * Captured in onCreate before any login and compared with the user name after success, to
	 * decide whether BookShelfManager is told the account changed.
	 */
	public String              initialUserName; //初始的用户名
	public LoginFragment       loginFragment;


	/**
	 * An exception from abortBroadcastImp is logged and the finish continues. On success, Cloud
	 * launches open CloudLoginHelper and set no result. Other launches return RESULT_OK carrying
	 * launcherBy and launchData, and SwitchUser also sets APP's switch-user flag.
	 */
	private void finishWithResult(boolean success, boolean needFinishAnimation) {
		try {
			loginReceiver.abortBroadcastImp();
		} catch (Exception aE) {
			LOG.e(aE);
		}

		if (success) {
		    if(loginFragment !=null) {
		        loginFragment.release();
            }
			if (launcherBy == LauncherByType.Cloud) {
				CloudLoginHelper.open(this);
			} else {
				if (launcherBy == LauncherByType.SwitchUser) {
					APP.setSwitchUser(true);
				}
				Intent intent = new Intent();
				intent.putExtra(KEY_LAUNCHER_BY, launcherBy);
				intent.putExtra(KEY_DATA, launchData);
				setResult(RESULT_OK, intent);
			}
			// A null initial name counts as a change, so a first login always notifies the shelf,
			// while logging into the same account again does not.
			if (initialUserName == null || !initialUserName.equals(Account.getInstance().getUserName())) {
				BookShelfManager.getInstance().onAccountChanged(launcherBy);
			}
		} else {
            if (launcherBy == LauncherByType.ORDER) {
                setResult(RESULT_ORDER);
            } else {
                setResult(RESULT_CANCELED);
            }
		}

        if (Share.getInstance().getmBase() != null && Share.getInstance().getmBase() instanceof ShareLoginListener) {
            ((ShareLoginListener) Share.getInstance().getmBase()).onLoginDone();
        }

        // Calls super.finish directly and so skips this class's finish override. The action_login
        // broadcast below is therefore sent once, with push_right_out used instead of
        // push_bottom_out.
        isLogin = success;
        super.finish();
        if (isLogin) {
            LoginStateManager.getInstance().onLoginFinished();
        }
        Util.overridePendingTransition(this, 0, R.anim.push_right_out);
        Intent intent = new Intent("action_login");
        intent.putExtra("isLogin", isLogin);
        intent.putExtra("feeKey", feeKey);
        sendBroadcast(intent);
        // Logs launchLogin.Result, with tg set to 1 on success and 0 otherwise.
        ArrayMap<String, String> arg = new ArrayMap<>();
        arg.put("tg", success ? "1" : "0");
        BEvent.event("launchLogin.Result", arg);
	}

	/**
	 * Called from onCreate before super.onCreate. A missing extra means LOGIN, and with no extras
	 * at all launcherFor stays null. Only the LOGIN case makes the window full-screen with a
	 * transparent status bar tint.
	 */
	private void readLauncherFor() {
		LauncherForType type = null;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			Serializable serializable = getIntent().getExtras().getSerializable(KEY_LAUNCHER_FOR);
			if (serializable == null) {
				type = LauncherForType.LOGIN;
			} else {
				type = (LauncherForType) serializable;
			}
			launcherFor = type;

			if (LauncherForType.LOGIN == launcherFor) {
				getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				SystemBarTintManager tintManager = SystemBarUtil.getSystemBar(this,false);
				SystemBarUtil.setSystemBarEnabled(tintManager,true);
				tintManager.setStatusBarTintResource(Color.parseColor("#00000000"));
				tintManager.setStatusBarTintColor(Color.parseColor("#00000000"));
			}
		}
	}


    /**
     * Passes the launch extras straight to the fragment and shows it inside rootLayout, so
     * rootLayout must already exist.
     */
    private void showLoginFragment(){
        loginFragment  =  LoginFragment.newInstance(getIntent().getExtras());

		getCoverFragmentManager().startFragment(loginFragment, rootLayout);
    }


    public void cancelQuickLogin() {
        QuickLoginManager.getInstance().cancel();
    }

    @Override
    public void onLoginResult(boolean success) {
        finishWithResult(success, false);
    }
	/**
	 * Exit used by the quick-login branches that leave directly. Unlike finishWithResult, it sets
	 * no result and uses the push_bottom_out animation.
	 */
	@Override
	public void finish() {
		super.finish();
		if (isLogin) {
			LoginStateManager.getInstance().onLoginFinished();
		}
		Intent intent = new Intent("action_login");
		intent.putExtra("isLogin", isLogin);
		intent.putExtra("feeKey", feeKey);
		sendBroadcast(intent);
		overridePendingTransition(0,R.anim.push_bottom_out);

	}

	@Override
	public void onBackPressed() {
		// The fragment sees the back press first, then it is passed to super in every case.
		if (loginFragment != null){
			loginFragment.handleBackPressed();
		}
		super.onBackPressed();
	}


	@Override
	public boolean isEnableGuesture() {
		return false;
	}

	@Override
    public void onCreate(Bundle aBundle) {
        readLauncherFor();
        super.onCreate(aBundle);
		// rootLayout is created before the extras are read because showLoginFragment and the
		// quick-login callback both attach to it.
		rootLayout = new WrapNoSaveStateFrameLayout(this);
		rootLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		setContentView(rootLayout);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            launchData = bundle.getString(KEY_DATA);
            Serializable serializable = bundle.getSerializable(KEY_LAUNCHER_BY);
            Serializable launcherSer = bundle.getSerializable(KEY_LAUNCHER_FOR);
            // Missing extras default to Unknow and LOGIN. Without any bundle, launcherBy stays
            // null and launcherFor keeps the value readLauncherFor left.
            launcherBy = (serializable == null ? LauncherByType.Unknow : (LauncherByType) serializable);
            launcherFor = (launcherSer == null ? LauncherForType.LOGIN : (LauncherForType) launcherSer);
			feeKey = bundle.getString("feeKey");
        }
		initialUserName = Account.getInstance().getUserName();
        // Reset on each launch; only the 700001 branch sets it to true.
        SPHelper.getInstance().setBoolean("is_fast_login_success", false);
        // The fragment is shown directly when quick login is switched off or the activity was
        // opened for something other than LOGIN. A null launcherFor also takes the quick-login
        // path.
        if (!LoginFeatureSwitch.isQuickLoginEnabled()) {//需要弹登录页
            showLoginFragment();
        } else {
            if (launcherFor != null && launcherFor != LauncherForType.LOGIN) {
                showLoginFragment();
            } else {
                QuickLoginManager.getInstance().init(APP.getAppContext());
                showProgressDialog("登录授权中,请稍候");
                // The callback branches on the code string. 600001 keeps the page and makes a tap
                // on the empty root close it while no fragment is shown. 600011 shows a network
                // toast when offline and otherwise falls back to the fragment. 600000 hands a
                // non-null token to loginWithToken. 700000 cancels and finishes, and 700001
                // records is_fast_login_success before showing the fragment. Any other code, or a
                // null bean, cancels and shows the fragment.
                QuickLoginManager.getInstance().requestQuickLogin(new QuickLoginManager.QuickLoginCallback() {
                    @Override
                    public void onResult(QuickLoginBean bean) {
                        hideProgressDialog();

                        if (bean != null) {
                            if ("600001".equals(bean.getCode())) {
                                if (rootLayout != null) {
                                    rootLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (loginFragment == null) { //隐藏背板
                                                LoginActivity.this.finish();
                                            }
                                        }
                                    });
                                }
                                return;
                            }
                            if ("600011".equals(bean.getCode())) {
                                if (!NetworkChecker.isNetworkAvailable()) {
                                    QuickLoginManager.getInstance().release();
                                    APP.showToast(R.string.tip_net_error);
                                } else {
                                    QuickLoginManager.getInstance().cancel();
                                    showLoginFragment();
                                }
                                return;
                            }
                            if ("600000".equals(bean.getCode())) {//一键登录成功
                                String mToken = bean.getToken();
                                if (mToken != null) {
                                    QuickLoginManager.getInstance().loginWithToken(mToken);
                                }
                                return;
                            }
                            if ("700000".equals(bean.getCode())) {
                                cancelQuickLogin();
                                finish();
                            } else if ("700001".equals(bean.getCode())) {
                                //跳转默认登录页
                                SPHelper.getInstance().setBoolean("is_fast_login_success", true);
                                showLoginFragment();
                                cancelQuickLogin();
                            } else {
                                //跳转默认登录页
                                cancelQuickLogin();
                                showLoginFragment();
                            }
                        } else {
                            cancelQuickLogin();
                            showLoginFragment();
                        }
                    }

                    @Override
                    public void onFailure() {
                        // A quick-login failure closes the activity through finish, so its
                        // broadcast carries the current isLogin.
                        LoginActivity.this.finish();
                    }
                });
            }
        }

		// Registered even when an earlier branch already finished the activity. Integer.MAX_VALUE
		// is the highest priority an IntentFilter allows for ACTION_LOGIN_FINISH.
		loginReceiver = new LoginBroadReceiver(this);
		IntentFilter filter = new IntentFilter(LoginBroadReceiver.ACTION_LOGIN_FINISH);
		filter.setPriority(Integer.MAX_VALUE);
		ActionManager.registerBroadcastReceiver(loginReceiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ActionManager.unregisterBroadcastReceiver(loginReceiver);
	}

	@Override
	public void onFinish(boolean success) {
		finishWithResult(success, true);
	}

		/**
		 * After the fragment and the base class handle the click, LoginHelper is told the login
		 * page is no longer visible.
		 */
		@Override
		public void onNavigationClick(View v) {
            //停掉登录页面业务
	        if (loginFragment  != null) {
	            loginFragment.onNavigationClick(v);
            }
			super.onNavigationClick(v);
            LoginHelper.setLoginVisible(false);
		}

}
