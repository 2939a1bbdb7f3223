/*
 * Drives the MineFragment account page. It loads the signed-in user's data through two loaders,
 * posts the results to the view on the UI thread, and turns the view's taps into navigation and
 * analytics events. onCreate must run first: it stores the activity, builds both loaders and
 * registers the account and avatar-frame listeners, which onDestroy removes again. refreshUserInfo
 * is the central refresh path and is reached from onViewCreated, onResume, account changes and
 * message 910030. BookTaskLoader results replace the shared mineData field, which several open
 * methods read to build URLs and arguments.
 */
package app.privetro;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.plugin.MineRely;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MineFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import java.util.Map;

import mine.LoadCallback;
import mine.MineTaskLoader;
import login.LoginHelper;

import mineapi.Urls;
import mineapi.BookTaskLoader;

import minemodel.MineData;

import router.ActivityNavigator;
import vip.VipHelper;
import push2.RedPointManager;
import app.uploadicon.AvatarFrameInfo;
import app.uploadicon.AvatarFrameManager;

public class MinePresenter extends FragmentPresenter<MineFragment> {
    public static final String TAG = "MinePresenter";
    public Activity activity;
    public MineTaskLoader mineTaskLoader;
    public BookTaskLoader bookTaskLoader;
    /**
     * Only openMessages reads this: a non-empty value is saved under "me_red_point" and the field
     * is then set to null.
     */
    public String currentUserName;
    /**
     * Starts empty, so the first signed-in refresh whose user name differs from "" counts as a
     * user change.
     */
    public String lastUserName = "";
    /**
     * Starts as an empty MineData so open methods have an object to read before any load succeeds;
     * onSuccess replaces it wholesale.
     */
    public MineData mineData = new MineData();
    public ConfigChanger configChanger;
    /**
     * Only a successful result (state true) repaints the user info; onStart and failures do
     * nothing.
     */
    public LoadCallback mineDataListener = new LoadCallback() {

        @Override
        public void onStart() {
        }

        @Override
        public void onResult(boolean state, Bundle bundle) {
            if (state) {
                // The repaint is posted to the UI thread and is dropped if the view has detached
                // by the time it runs.
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (!isViewAttached()) {
                            return;
                        }
                        getView().showUserInfo();
                    }
                });
            }
        }
    };
    public BookTaskLoader.BookTaskCallback bookTaskCallback = new BookTaskLoader.BookTaskCallback() {

        @Override
        public void onError(final Exception e) {

            if (!isViewAttached()) {
                return;
            }

            //onError
            if (e instanceof JSONCodeException) {
                JSONCodeException jsonCodeException = (JSONCodeException) e;
                // Code 50000 signs the account out and asks the user to log in again; any other
                // JSON code shows the server's message, and exception types other than the two
                // checked here are ignored.
                if (jsonCodeException.mCode == 50000) {
                    Account.getInstance().logout();
                    APP.showToast("账号已下线，请重新登录");
                } else {
                    APP.showToast(e.getMessage());
                }
            } else if (e instanceof NetworkErrorException) {
                APP.showToast("您的网络状态不好");
            }

        }

        @Override
        public void onSuccess(final MineData data) {
            // Assigned before the UI post, so later open calls see the new data even if the view
            // has detached and the repaint is skipped.
            mineData = data;
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (!isViewAttached()) {
                        return;
                    }
                    getView().showMineData(mineData);
                }
            });

        }
    };

    /**
     * Only the after-change hook acts: it reruns refreshUserInfo when the view is attached; both
     * hooks return false.
     */
    public IAccountChangeCallback accountListener = new IAccountChangeCallback() {
        @Override
        public boolean onBeforeAccountChange(String oldUserName, String newUserName) {
            return false;
        }

        @Override
        public boolean onAfterAccountChange(String oldUserName, String newUserName) {
            if (!isViewAttached()) {
                return false;
            }
            refreshUserInfo();
            return false;
        }
    };

    public MinePresenter(MineFragment mineFragment) {
        super(mineFragment);
    }

    /**
     * Runs the action at once when signed in; otherwise the action and the activity are handed to
     * LoginHelper.login.
     */
    private void runIfLoggedIn(Runnable action) {
        if (Account.getInstance().isLoggedIn()) {
            action.run();
        } else {
            LoginHelper.login(activity, action);
        }
    }

    /**
     * Appends the unsigned URL parameters, then opens the page as a fragment, behind the sign-in
     * gate.
     */
    private void openUrl(String url) {
        runIfLoggedIn(new Runnable() {
            @Override
            public void run() {
                ActivityNavigator.startFragment(activity, URL.appendURLParamNoSign(url), null);
            }
        });
    }

    /**
     * Signed out, only the logged-out state is shown; signed in, it repaints the user, shows
     * reading time and starts both loaders, whose results arrive in mineDataListener and
     * bookTaskCallback.
     */
    public void refreshUserInfo() {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isViewAttached()) {
                    return;
                }
                if (!Account.getInstance().isLoggedIn()) {
                    getView().showLoggedOut();
                } else {
                    // lastUserName is updated only after the comparison. Example: last "" and user
                    // "a" calls onUserChanged and stores "a"; a later refresh as "a" skips the
                    // call.
                    if (!lastUserName.equals(Account.getInstance().getUserName())) {
                        getView().onUserChanged();
                    }
                    lastUserName = Account.getInstance().getUserName();
                    getView().showUserInfo();
                    // The view gets the reading time divided by 60; for example, 3600 arrives as
                    // 60.
                    getView().showTodayReadingTime(Util.getTodayReadingTime() / 60);
                    mineTaskLoader.load();

                    bookTaskLoader.load();
                }
            }
        });
    }

    /**
     * Passes false as the second argument, whereas toggleNightMode passes true after a user tap.
     */
    public void refreshNightMode() {
        if (isViewAttached()) {
            boolean enableNight = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
            getView().updateNightMode(enableNight, false);
        }
    }

    public void refreshMessageBadge() {
        if (isViewAttached()) {
            getView().showMessageBadge(RedPointManager.getInstance().getUnreadCount());
        }
    }

    /**
     * Creates the ConfigChanger on first use, applies the mode, queues message 910029 carrying the
     * new state on the view's handler, then logs two analytics events.
     */
    public void setNightMode(boolean enable) {
        //夜间模式切换
        if (configChanger == null) {
            configChanger = new ConfigChanger();
        }
        configChanger.enableNightMode(enable, false);

        Message message2 = getView().getHandler().obtainMessage();
        message2.what = 910029;
        message2.obj = enable;
        getView().getHandler().sendMessage(message2);

        ArrayMap<String, String> map = new ArrayMap<>();
        // "tg" is "0" when night mode is being enabled and "1" when it is being disabled.
        map.put("tg", enable ? "0" : "1");
        BEvent.event("msg_night", map);

        Map<String, String> mapStatistical = new ArrayMap<>();
        mapStatistical.put("bar", "my");
        mapStatistical.put("page_type", "mine");
        mapStatistical.put("cli_res_type", "switch_day_and_night");
        // The mode is read from the read config after the change has been applied.
        mapStatistical.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode");
        BEvent.clickEvent(mapStatistical, true, null);
    }

    public void toggleNightMode() {
        // The new state is the inverse of the general config's current flag, so each call flips
        // it. This also logs "msg_night" a second time, without the map that setNightMode sends.
        boolean enable = !ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        setNightMode(enable);
        getView().updateNightMode(enable, true);
        BEvent.event("msg_night");
    }

    public void openProperty() {
        // pinUrlParam adds the page-key and source parameters that tag this visit as coming from
        // the mine page.
        String url = Util.pinUrlParam(Urls.PROPERTY_URL, "pk=CLI_MyProperty&pca=mine");
        openUrl(url);
    }

    public void openGift() {
        // Signed out, the last loaded data may be an ended session's: the page opens for whoever signs in.
        MineData data = Account.getInstance().isLoggedIn() ? mineData : new MineData();
        String url = Util.pinUrlParam(data.gift.getUrl(), "pk=CLI_my_gift&pca=mine");
        openUrl(url);
    }

    /**
     * Opens the login page directly, without the sign-in gate.
     */
    public void openLogin() {
        ActivityNavigator.startFragment(activity, Urls.LOGIN_URL, null);
    }

    public void openCloud() {
        runIfLoggedIn(new Runnable() {
            @Override
            public void run() {
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("pos", "1");
                BEvent.event("sd04", map);
                ActivityNavigator.startFragment(activity, ActivityNavigator.getFragmentUrl("CloudFragment"), null);
            }
        });
    }

    /**
     * The avatar frame falls back to "" when no frame info is loaded, and both reading times come
     * from mineData, which is still the empty default if no load has succeeded.
     */
    public void openPersonal() {
        runIfLoggedIn(new Runnable() {
            @Override
            public void run() {
                BEvent.event("homepage");
                Bundle args = new Bundle();
                AvatarFrameInfo info = AvatarFrameManager.getInstance().getInfo();
                args.putString("userName", Account.getInstance().getUserName());
                args.putString("userIcon", Account.getInstance().getUserAvatar());
                args.putString("avatarFrame", info == null ? "" : info.avatarIcon);
                args.putLong("todayTime", mineData.readTime.todayTime);
                args.putLong("totalTime", mineData.readTime.totalTime);
                ActivityNavigator.startFragment(mView.getActivity(), "plugin://pluginwebdiff_bookdetail/PersonalFragment", args);
            }
        });
    }

    /**
     * Opens the help center in ActivityWeb with the right icon hidden, needs no sign-in, and plays
     * a left-push transition.
     */
    public void openFeedback() {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("set", "2");
        BEvent.event("mu0801", map);
        String url = Util.pinUrlParam(URL.URL_HELPER_CENTER, "pk=CLI_myFeedback&pca=mine");
        Intent mIntent = new Intent(activity, ActivityWeb.class);
        mIntent.putExtra("url", url);
        mIntent.putExtra("hideRightIcon", true);
        activity.startActivity(mIntent);
        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
    }

    public void openMessages() {
        runIfLoggedIn(new Runnable() {
            @Override
            public void run() {
                if (!isViewAttached()) {
                    return;
                }
                // Queues 910031 on the view's handler; handleMessage in this class answers 910031
                // by refreshing the badge. The unread count is then reset to 0.
                Message message = getView().getHandler().obtainMessage();
                message.what = 910031;
                getView().getHandler().sendMessage(message);

                RedPointManager.getInstance().setUnreadCount(0);
                BEvent.event("msg_center");
                ActivityNavigator.startFragment(mView.getActivity(), ActivityNavigator.getFragmentUrl("MessageFragment"), null);
                if (!TextUtils.isEmpty(currentUserName)) {
                    SPHelper.getInstance().setString("me_red_point", currentUserName);
                    currentUserName = null;
                }
            }
        });
    }

    /**
     * Preferences and satisfaction pages open without the sign-in gate.
     */
    public void openPreferences() {
        String url = Util.pinUrlParam(Urls.PREFERENCE_URL, "pk=CLI_prefer_set&pca=mine");
        ActivityNavigator.startFragment(activity, url, null);
    }

    public void openSatisfaction() {
        String url = URL.appendURLParamNoSign(URL.URL_SATISFATION);
        ActivityNavigator.startFragment(activity, url, null);
    }

    public void openRecharge() {
        // Recharge and VIP build their URLs from the last loaded mineData, with no sign-in check.
        String url = Util.pinUrlParam(URL.appendURLParamNoSign(mineData.recharge.getUrl()), "pk=CLI_recharge&pca=mine");
        ActivityNavigator.startFragment(activity, url, null);
    }

    public void openSettings() {
        // The settings entry logs "mu05" and starts VipHelper with the activity, followed by the
        // left-push transition.
        BEvent.event("mu05");
        VipHelper.start(activity);
        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
    }

    public void openVip() {
        String url = Util.pinUrlParam(URL.appendURLParamNoSign(mineData.vip.getUrl()), "pk=CLI_my_vip&pca=mine");
        ActivityNavigator.startFragment(activity, url, null);
    }

    public void exitApp() {
        LoginHelper.exitApp(activity);
    }

    @Override
    public boolean handleMessage(Message msg) {

        // 910030 is consumed here after a scroll-to-top, a refresh and a click event, and returns
        // false without calling super if the view has detached; 910031 refreshes the badge and
        // then falls through to super.
        switch (msg.what) {
            case 910030: {
                if (!isViewAttached()) {
                    return false;
                }
                getView().scrollToTop();
                refreshUserInfo();
                Map<String, String> map = new ArrayMap<>();
                map.put("page_type", "tab_bar");
                map.put("cli_res_type", "fn_tab");
                map.put("cli_res_id", "3");
                map.put("act_type", "top");
                BEvent.clickEvent(map, true, null);
                return true;
            }
            case 910031: {
                refreshMessageBadge();
                break;
            }
        }
        return super.handleMessage(msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Captured once here; every method that navigates with the activity field depends on this
        // having run.
        activity = getView().getActivity();
        bookTaskLoader = new BookTaskLoader(bookTaskCallback);
        mineTaskLoader = new MineTaskLoader();
        mineTaskLoader.setListener(mineDataListener);
        // Paired with the removal in onDestroy, so a destroyed presenter stops receiving account
        // changes.
        Account.getInstance().addAccountChangeCallback(accountListener);
        //加载用户头像
        AvatarFrameManager.getInstance().setLoadListener(new MineRely.IRequestListener() {
            @Override
            public void onLoadComplete() {
                mView.refreshAvatarFrame();
            }
        });

    }

    @Override
    public void onDestroy() {
        AvatarFrameManager.getInstance().setLoadListener(null);
        Account.getInstance().removeAccountChangeCallback(accountListener);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Each resume repaints the user, night mode and badge from current state, asks
        // RedPointManager to refresh, and uploads pending tasks.
        refreshUserInfo();
        refreshNightMode();
        refreshMessageBadge();
        RedPointManager.getInstance().refresh();
        TaskMgr.getInstance().uploadTasks();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the superclass sets up the view, so refreshUserInfo finds it attached.
        refreshUserInfo();
    }
}
