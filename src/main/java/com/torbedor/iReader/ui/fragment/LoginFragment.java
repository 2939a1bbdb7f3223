/*
 * Collects a user name and password and checks them against the account server, or hands off to a
 * third-party sign-in. The submit button and the three platform entries all go through
 * mLoginCallback, which routes by LoginType to login or loginThirdParty. login checks the fields
 * and disables the button. It then posts a URL-encoded form through a fresh HttpChannel and moves
 * the answer onto the current handler, where onAnswer parses the JSON. On success onAnswer stores
 * the user in Account and sends a login-finished Intent through ActionManager. release cancels the
 * pending channel and is what both back and navigation do.
 */
package com.torbedor.iReader.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.model.LoginBroadReceiver;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.net.HttpChannel;
import com.vellelor.cata.akmh.R;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import callbacks.LoginCallback;
import http.HttpEvent;
import http.HttpEventListener;
import thirdlogin.ThirdPartyLogin;

/**
 * The login form: the user name and password go to the account server; a sign-in is kept in
 * Account and told on the in-app bus (MSG_NOTIFIY_LOGIN_FINISH), which closes the login page. A
 * refusal shows the server's message and keeps the form. The third-party entries go through
 * ThirdPartyLogin.
 */
public class LoginFragment extends BaseFragment {
    public EditText mName;
    public EditText mPassword;
    public Button mSubmit;
    public TextView mMessage;
    public HttpChannel mChannel;

    /** Where the form's entries are sent: the name and password, or a third-party platform. */
    public LoginCallback mLoginCallback = new LoginCallback() {
        @Override
        public void onResult(LoginType type, String key, String field) {
            // Only the own-account type carries the name and password; the platform entries pass
            // null for both, so they must stay on the third-party branch.
            if (type == LoginType.TorbedorId) {
                login(key, field);
            } else {
                loginThirdParty(type);
            }
        }
    };

    public static LoginFragment newInstance(Bundle bundle) {
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.account_login, container, false);
        mName = (EditText) root.findViewById(R.id.login_name);
        mPassword = (EditText) root.findViewById(R.id.login_password);
        // Forces masked input here, whatever the layout declares for this field.
        mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mMessage = (TextView) root.findViewById(R.id.login_message);
        mSubmit = (Button) root.findViewById(R.id.login_submit);
        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the name is trimmed; spaces around the password are sent as typed.
                mLoginCallback.onResult(LoginType.TorbedorId, mName.getText().toString().trim(), mPassword.getText().toString());
            }
        });
        bindThirdParty(root, R.id.login_weixin, LoginType.ThirdPlatformWeixin);
        bindThirdParty(root, R.id.login_qq, LoginType.ThirdPlatformQQ);
        bindThirdParty(root, R.id.login_weibo, LoginType.ThirdPlatformWeibo);
        return root;
    }

    private void bindThirdParty(View root, int id, final LoginType type) {
        root.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoginCallback.onResult(type, null, null);
            }
        });
    }

    public void login(final String name, String password) {
        // Stops before any request; the button stays enabled so the user can correct the fields
        // and submit again.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(password)) {
            mMessage.setText(R.string.login_empty_field);
            return;
        }
        // The button stays disabled until onAnswer re-enables it, so taps cannot start a second
        // request while one is out; each call replaces mChannel with a new channel.
        mSubmit.setEnabled(false);
        mMessage.setText("");
        mChannel = new HttpChannel();
        mChannel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int what, final Object data) {
                // Error events are passed on too; their data need not be a String, in which case
                // null reaches onAnswer and the network-error text is shown.
                if (what == HttpChannel.EVENT_STRING || what == HttpChannel.EVENT_ERROR) {
                    // Moves the answer onto the current handler's thread before onAnswer touches
                    // any view.
                    APP.getCurrHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            onAnswer(name, data instanceof String ? (String) data : null);
                        }
                    });
                }
            }
        });
        // Builds a form body with both values encoded, e.g. name "a b" and password "x&y" give
        // "user_name=a+b&password=x%26y", so a stray & cannot split the fields.
        mChannel.postData(URL.URL_ACCOUNT_LOGIN, ("user_name=" + encode(name) + "&password=" + encode(password)).getBytes());
    }

    private void onAnswer(String name, String text) {
        // The page may have been removed while the request ran; its views and resources no longer
        // apply, so the answer is dropped.
        if (!isAdded()) {
            return;
        }
        mSubmit.setEnabled(true);
        JSONObject json = null;
        try {
            // A null text from an error event and an unparseable body both end as null and show
            // the network error.
            json = text == null ? null : new JSONObject(text);
        } catch (Exception e) {
            json = null;
        }
        if (json == null) {
            mMessage.setText(R.string.tip_net_error);
            return;
        }
        JSONObject body = json.optJSONObject("body");
        // Success needs code exactly 0 and a body object; a missing code reads as -1. On failure
        // the server's msg is shown, or an empty string if it sent none.
        if (json.optInt("code", -1) != 0 || body == null) {
            mMessage.setText(json.optString("msg"));
            return;
        }
        Account.getInstance().setPhone(body.optString("phone"));
        // When the body has no userName, the name the user typed is stored instead.
        Account.getInstance().onLogin(body.optString("userName", name), body.optString("session"),
                body.optString("userId"), body.optString("nick"), body.optString("avatar"));
        Intent intent = new Intent(LoginBroadReceiver.ACTION_LOGIN_FINISH);
        intent.putExtra(LoginBroadReceiver.KEY_LOGIN_SUCCESS, true);
        // The button was re-enabled above; the flag set on the Intent is true only on this path.
        ActionManager.sendBroadcast(intent);
    }

    public void loginThirdParty(LoginType type) {
        ThirdPartyLogin login = new ThirdPartyLogin();
        // The platform is identified by the enum's name and ordinal; the remaining three
        // parameters are left empty.
        login.setParams(type.name(), type.ordinal(), "", "", "");
        login.login(new thirdlogin.LoginCallback() {
            @Override
            public void onLoginResult(boolean isSuccess, int code) {
                // Only a failure is reported, and only while the page is attached; success and the
                // other two callbacks change nothing here.
                if (!isSuccess && isAdded()) {
                    mMessage.setText(R.string.login_third_party_failed);
                }
            }

            @Override
            public void onAlipayRequired() {
            }

            @Override
            public void onLoginSkipped() {
            }
        });
    }

    /**
     * UTF-8 must be supported on every Java platform, so the raw-value fallback is not expected to
     * run.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /** The page is going: no answer is waited for any longer. */
    public void release() {
        // mChannel is null until the first submit.
        if (mChannel != null) {
            mChannel.cancel();
        }
    }

    /**
     * Back only cancels a pending request; it does not close the page itself.
     */
    public void handleBackPressed() {
        release();
    }

    public void onNavigationClick(View v) {
        release();
    }
}
