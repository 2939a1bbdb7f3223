/*
 * Runs an authorization screen for another app: it checks the requesting app's id, package name
 * and signature, makes sure a user is logged in, shows both apps and the account, and then obtains
 * an auth token. Two separate bits must both be set in authFlags before success: the code-done bit
 * comes from the submit button or a 3-second timeout, and the authorized bit comes from the auth
 * callback or the fetch thread. Each exit path written here calls finishAuth, which publishes the
 * result under AccountService.lock, notifies one waiter, caches the token on success and closes
 * the screen. Failure paths first record a negative error code in authToken.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountService;
import com.torbedor.iReader.account.AuthToken;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.uploadicon.AvatartFrameView;

import login.AuthCodeFetcher;
import login.AuthRequester;
import login.AuthResultCallback;

/**
 * 授权认证Activity
 *
 */
public class AuthorActivity extends ActivityBase {

    /**
     * Intent extra keys read in onCreate; all three must be non-empty, or the screen fails at once
     * with error -104.
     */
    public static final String KEY_APP_ID = "appId";
    public static final String KEY_PACKAGE_NAME = "packageName";
    public static final String KEY_PACKAGE_SIGN = "packageSign";

    public final static String EMPTY                 = "";
    public static final String KEY_AUTH_FLAG         = "authFlag";
    public static final String KEY_SHOW_LOGIN        = "showLogin";                        //是否显示登录页面
    public static final String TING_READER_PACKAGE   = "com.torbedor.tingreader";          //LTT包名
    /**
     * FLAG_LOGIN_DONE and FLAG_CODE_DONE share the value 1 but are used on different fields: the
     * first is tested against authFlag to choose the request path, and the second is set in
     * authFlags. FLAG_COMPLETE is 1 | 2 = 3.
     */
    public static final int    FLAG_NONE             = 0;
    public static final int    FLAG_LOGIN_DONE       = 1;                                  //登录标志位
    public static final int    FLAG_CODE_DONE        = 1;
    public static final int    FLAG_AUTHORIZED       = 1 << 1;                             //授权标志位
    public static final int    FLAG_COMPLETE         = FLAG_CODE_DONE | FLAG_AUTHORIZED;   //完成标志

    /**
     * Message id posted once by onCreate and removed by every exit; TIMEOUT_DELAY_MS gives 3000
     * ms.
     */
    public static final int MSG_TIMEOUT           = 196608;                           //超时消息
    /**
     * An auth failure with this error code sends the user to LoginActivity instead of ending the
     * flow.
     */
    public static final int ERROR_CODE_NEED_LOGIN = 6;                                //需要重新登录
    public static final int TIMEOUT_DELAY_MS      = 3 * 1000;

    public String                authorId;//合作方的id，以区分合作方。
    public String                packageSign;//签名，进行身份验证。
    public String                packageName;//授权方的包名，必填项。
    /**
     * Collects FLAG_CODE_DONE and FLAG_AUTHORIZED as steps finish; bits are only ever added with
     * |=, never cleared.
     */
    public int                   authFlags;// 标志位，标识每个步骤的状态。
    /**
     * Chooses the request path in requestAuthCode. It falls back to FLAG_CODE_DONE (1) when the
     * intent omits it, which selects AuthRequester.
     */
    public int                   authFlag; //授权方式标志
    public ImageView             appIconView;
    public AvatartFrameView      avatarView;
    public ImageView             ireaderIconView;
    public TextView              appNameView;
    public TextView              accountNickView;
    public Button                submitButton;
    public AuthToken             authToken;
    public boolean               infoLoaded;//信息预载完毕

    /**
     * The timeout does not fail the flow. After 3 s it sets the code-done bit exactly as the
     * submit button would, so if authorization already arrived (authFlags 2) it becomes 3 and the
     * screen completes; otherwise it waits for the authorized bit.
     */
    public Handler timeoutHandler = new Handler() {

        public void handleMessage(Message msg) {
            if (msg.what == MSG_TIMEOUT)
                updateAuthFlag(FLAG_CODE_DONE);
        }
    };

    public View.OnClickListener submitClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            updateAuthFlag(FLAG_CODE_DONE);
        }

    };

    /**
     * Only the left header position cancels; it records -10 and reports failure.
     */
    public OnUiHeaderClickListener headerClickListener = new OnUiHeaderClickListener() {

        @Override
        public void onHeaderClick(OnUiHeaderClickListener.Position mPosition) {
            if (mPosition == OnUiHeaderClickListener.Position.left) {
                timeoutHandler.removeMessages(MSG_TIMEOUT);
                authToken.setErrorCode(-10);
                finishAuth(false);
            }
        }

    };

    /**
     * On success the returned token replaces authToken and the authorized bit is set. On failure
     * with info loaded and Device.getNetType() not -1, the returned error code is copied, and code
     * 6 reopens login, whose result comes back through onActivityResult and reruns showAuthorInfo.
     * Every other failure copies the code when both tokens exist and ends with false.
     */
    public AuthResultCallback authCallback = new AuthResultCallback() {

        @Override
        public void onResult(boolean success, int errorCode, AuthToken authDoubift, String msg) {
            if (success) {
                authToken = authDoubift;
                updateAuthFlag(FLAG_AUTHORIZED);
            } else {
                if (!success && infoLoaded && -1 != Device.getNetType()) {
                    if (authDoubift != null && authToken != null) {
                        authToken.setErrorCode(authDoubift.getErrorCode());
                    }
                    if (null != authDoubift && authDoubift.getErrorCode() == ERROR_CODE_NEED_LOGIN) {
                        startLoginActivity();
                    } else {
                        finishAuth(false);
                    }
                } else {
                    if (authDoubift != null && authToken != null) {
                        authToken.setErrorCode(authDoubift.getErrorCode());
                    }
                    finishAuth(false);
                }
            }
        }

        @Override
        public void onStart() {
        }
    };

    /**
     * ORs in one step bit and reports success once both bits of FLAG_COMPLETE are present. For
     * example, 2 followed by 1 gives 3 and triggers finishAuth(true); the order of the two bits
     * does not matter.
     */
    private void updateAuthFlag(int flag) {
        authFlags |= flag;
        if ((authFlags & FLAG_COMPLETE) == FLAG_COMPLETE) {
            finishAuth(true);
        }
    }

    /**
     * The pending timeout is removed first so a queued MSG_TIMEOUT is not delivered after the
     * result is reported. Inside the lock it sets AccountService.result and wakes one thread
     * waiting on AccountService.lock. The token is cached under authorId only when the result is
     * true and the token is non-null.
     */
    private void finishAuth(boolean result) {
        timeoutHandler.removeMessages(MSG_TIMEOUT);
        synchronized (AccountService.lock) {
            AccountService.result = result;
            AccountService.lock.notify();
            if (result) {
                if (authToken != null) {
                    AccountService.tokenCache.put(authorId, authToken);
                }
            }
        }
        finish();
    }

    /**
     * Bit 1 of index selects AuthRequester, whose answer comes back through authCallback. Any
     * index without bit 1 reaches the second test, which holds for every value because x & 0 is 0.
     * That path fetches a code on a new thread named authCode: a null code fails the flow,
     * otherwise the code and current user name go into authToken and the authorized bit is set.
     */
    private void requestAuthCode(final String authorId, final String packageName, final String packageSign, int index) {
        if ((index & FLAG_LOGIN_DONE) == FLAG_LOGIN_DONE) {
            AuthRequester mAuthRequester = new AuthRequester();
            mAuthRequester.request(authorId, packageName, packageSign, authCallback);
        } else if ((index & FLAG_NONE) == FLAG_NONE) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AuthCodeFetcher mFetcher = new AuthCodeFetcher();
                    String authCode = mFetcher.fetchAuthCode(authorId, packageName, packageSign);
                    if (authCode == null) {
                        finishAuth(false);
                        return;
                    }
                    authToken.setAuthCode(authCode);
                    authToken.setUserName(Account.getInstance().getUserName());
                    updateAuthFlag(FLAG_AUTHORIZED);
                }

            }, "authCode").start();
        }
    }

    /**
     * Without package info for the requesting app, the flow fails with -104. Errors while loading
     * the icon or label are swallowed and leave those views unchanged, and the 48x48 avatar from
     * the user's head-picture path is shown only if the cache returns one. The submit listener is
     * attached and the auth request sent only after the views are filled.
     */
    private void showAuthorInfo() {
        PackageInfo mPackageInfo = Util.getPackageInfoByPackageName(this, packageName);
        if (null != mPackageInfo && mPackageInfo.applicationInfo != null) {
            String userId = Account.getInstance().getUserId();
            Bitmap avatar = VolleyLoader.getInstance().get(PATH.getUsrHeadPicPath(userId), 48, 48);
            Drawable icon = null;
            try {
                icon = mPackageInfo.applicationInfo.loadIcon(getPackageManager());
                appNameView.setText(mPackageInfo.applicationInfo.loadLabel(getPackageManager()));
            } catch (Exception e) {
            }
            ireaderIconView.setImageResource(R.mipmap.icon);
            accountNickView.setText(Account.getInstance().getNickName());
            if (null != avatar) {
                avatarView.setImageBitmap(avatar);
            }

            if (null != icon) {
                appIconView.setImageDrawable(icon);
            }

            submitButton.setOnClickListener(submitClickListener);
            infoLoaded = true;
            requestAuthCode(authorId, packageName, packageSign, authFlag);
        } else {
            authToken.setErrorCode(-104);
            finishAuth(false);
        }
    }


    /**
     * Request code 28672 must match the check in onActivityResult. KEY_LAUNCHER_BY tells
     * LoginActivity it was opened for authorization.
     */
    private void startLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra(LoginActivity.KEY_LAUNCHER_BY, LauncherByType.OpenAuthor);
        startActivityForResult(intent, 28672);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful login reruns showAuthorInfo, which sends the auth request again; any other
        // result code fails with -12.
        if (requestCode == 28672) {
            //直接拉取用户信息
            if (resultCode == RESULT_OK) {
                showAuthorInfo();
            } else {
                authToken.setErrorCode(-12);
                finishAuth(false);
            }
        }
    }

    /**
     * Unlike the header and navigation handlers, this path null-checks the handler and the token
     * before recording -10. finishAuth already calls finish, and an IllegalStateException from the
     * following super call is logged rather than thrown.
     */
    public void onBackPressed() {
        if (timeoutHandler != null) {
            timeoutHandler.removeMessages(MSG_TIMEOUT);
        }
        if (authToken != null) {
            authToken.setErrorCode(-10);
        }
        finishAuth(false);
        try {
            super.onBackPressed();
        } catch (IllegalStateException e) {
            LOG.e(e);
        }
    }

    @Override
    public void onNavigationClick(View v) {
        timeoutHandler.removeMessages(MSG_TIMEOUT);
        authToken.setErrorCode(-10);
        finishAuth(false);
    }

    /**
     * Fields are reset before the intent is read, so a missing intent leaves all three ids null
     * and fails the empty check below. The timeout is armed only after that check passes, so the
     * early failure leaves no pending message.
     */
    public void onCreate(Bundle aBundle) {
        super.onCreate(aBundle);
        authFlag = FLAG_NONE;
        authorId = null;
        packageSign = null;
        packageName = null;
        authToken = new AuthToken();
        boolean showLogin = true;
        Intent mIntent = getIntent();
        if (null != mIntent) {
            authorId = mIntent.getStringExtra(KEY_APP_ID);
            packageSign = mIntent.getStringExtra(KEY_PACKAGE_SIGN);
            packageName = mIntent.getStringExtra(KEY_PACKAGE_NAME);
            showLogin = mIntent.getBooleanExtra(KEY_SHOW_LOGIN, true);
            authFlag = mIntent.getIntExtra(KEY_AUTH_FLAG, FLAG_CODE_DONE);
        }

        setContentView(R.layout.account_author);
        appIconView = (ImageView) findViewById(R.id.icon_app);
        avatarView = (AvatartFrameView) findViewById(R.id.icon_avatar);
        ireaderIconView = (ImageView) findViewById(R.id.icon_ireader);
        appNameView = (TextView) findViewById(R.id.tex_author_app_name);
        accountNickView = (TextView) findViewById(R.id.tex_account_nick);
        submitButton = (Button) findViewById(R.id.btn_author_submit);

        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(authorId) || TextUtils.isEmpty(packageSign)) {
            authToken.setErrorCode(-104);
            finishAuth(false);
            return;
        }
        timeoutHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, TIMEOUT_DELAY_MS);
        // A logged-in user with a valid session goes straight to the info screen. Otherwise
        // showLogin, which defaults to true, decides between opening LoginActivity and failing
        // with -11.
        if (Account.getInstance().isLogin() && Account.getInstance().hasValidSession()) {
            showAuthorInfo();
        } else {
            if (showLogin) {
                startLoginActivity();
            } else {
                authToken.setErrorCode(-11);
                finishAuth(false);
            }
        }
    }

}
