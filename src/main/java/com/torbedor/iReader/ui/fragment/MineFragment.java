/*
 * Builds the user's page entirely in code inside a ScrollView: the avatar, name, today and total
 * reading time, one row per R.array.mine_rows entry, then a theme entry. A row's index in that
 * array is its ROW_* id, so onRowClick and the badge and night-mode cases depend on the array's
 * order. MinePresenter receives the lifecycle, is offered each message first, and opens most
 * destinations. It calls the show*, update* and refresh* methods to fill the views. Several of
 * those methods check for missing views, because a view may not be built yet or, for a short
 * array, may never exist.
 */
package com.torbedor.iReader.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.uploadicon.ActivityUploadIcon;
import com.torbedor.iReader.uploadicon.AvatartFrameView;
import com.vellelor.cata.akmh.R;

import app.privetro.MinePresenter;
import app.uploadicon.AvatarFrameInfo;
import app.uploadicon.AvatarFrameManager;
import minemodel.MineData;
import router.ActivityNavigator;

/**
 * The "mine" tab: the user's own page. Its header shows the signed-in user (a tap signs one in, a
 * tap on the picture picks a new one), today's reading time, then one row per entry of
 * R.array.mine_rows. MinePresenter does the work; the page forwards its lifecycle and messages.
 */
public class MineFragment extends BaseFragment {
    /**
     * Message id for the night background; handleMessage treats obj Boolean.TRUE as night and any
     * other value as day.
     */
    public static final int MSG_NIGHT_MODE = 910029;
    public TextView mUserName;
    public AvatartFrameView mAvatar;
    public TextView mTodayTime;
    public TextView mTotalTime;
    public TextView mMessageBadge;
    public TextView mNightRow;
    public ScrollView mScroll;
    public LinearLayout mRoot;
    public MinePresenter mPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new MinePresenter(this);
        mPresenter.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mScroll = new ScrollView(inflater.getContext());
        LinearLayout root = new LinearLayout(inflater.getContext());
        mRoot = root;
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundResource(R.color.page_background);
        mScroll.addView(root);
        // size is both the avatar's side and the base for row padding: with size 192 px, rows get
        // 64 px horizontal and 48 px vertical padding.
        int size = Util.dipToPixel(inflater.getContext(), 64);
        mAvatar = new AvatartFrameView(inflater.getContext());
        mAvatar.setId(R.id.mine_avatar);
        mAvatar.setImageResource(R.drawable.upload_icon_default);
        mAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A signed-in user picks a new picture; anyone else is sent to log in first.
                if (Account.getInstance().isLogin()) {
                    startActivity(new Intent(getActivity(), ActivityUploadIcon.class));
                } else {
                    mPresenter.openLogin();
                }
            }
        });
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(size, size);
        avatarParams.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(mAvatar, avatarParams);
        mUserName = addText(root, R.id.mine_user_name, 18);
        mUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name only acts while signed out; once signed in a tap does nothing.
                if (!Account.getInstance().isLogin()) {
                    mPresenter.openLogin();
                }
            }
        });
        mTodayTime = addText(root, R.id.mine_today_time, 14);
        mTotalTime = addText(root, R.id.mine_total_time, 14);
        String[] rows = getResources().getStringArray(R.array.mine_rows);
        // i is the row's ROW_* id, so reordering the array changes which action each row runs.
        // Entries past 13 do nothing, and an array too short to reach index 4 or 7 leaves
        // mMessageBadge or mNightRow null.
        for (int i = 0; i < rows.length; i++) {
            // Copied into a final local so each listener keeps its own index rather than the
            // loop's last value.
            final int row = i;
            LinearLayout item = new LinearLayout(inflater.getContext());
            item.setTag(rows[i]);
            TextView text = new TextView(inflater.getContext());
            text.setText(rows[i]);
            text.setTextSize(16);
            text.setPadding(size / 3, size / 4, size / 3, size / 4);
            // Zero width with weight 1 lets the label take the remaining space, leaving the badge
            // at the row's end.
            item.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRowClick(row);
                }
            });
            // Only the messages row gets a badge. It starts hidden until showMessageBadge receives
            // a positive count.
            if (row == ROW_MESSAGES) {
                mMessageBadge = new TextView(inflater.getContext());
                mMessageBadge.setId(R.id.mine_message_badge);
                mMessageBadge.setTextColor(0xFFFFFFFF);
                mMessageBadge.setBackgroundResource(R.color.mine_badge);
                mMessageBadge.setPadding(size / 8, 0, size / 8, 0);
                mMessageBadge.setVisibility(View.GONE);
                item.addView(mMessageBadge, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            } else if (row == ROW_NIGHT) {
                // The night row's label is kept so updateNightMode can rewrite it later.
                mNightRow = text;
            }
            root.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        TextView theme = new TextView(inflater.getContext());
        theme.setId(R.id.mine_theme_entry);
        theme.setText(R.string.mine_theme);
        theme.setTextSize(16);
        // A fixed 32 px padding, not scaled from size like the rows above.
        theme.setPadding(32, 32, 32, 32);
        theme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the skin screen directly rather than through the presenter.
                startActivity(new android.content.Intent(getActivity(), com.torbedor.iReader.fileDownload.UI.ActivitySkin.class));
            }
        });
        root.addView(theme, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return mScroll;
    }

    private TextView addText(LinearLayout root, int id, int sp) {
        TextView text = new TextView(root.getContext());
        text.setId(id);
        text.setTextSize(sp);
        text.setGravity(Gravity.CENTER);
        root.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return text;
    }

    public static final int ROW_GIFT = 0;
    public static final int ROW_RECHARGE = 1;
    public static final int ROW_VIP = 2;
    public static final int ROW_PROPERTY = 3;
    public static final int ROW_MESSAGES = 4;
    public static final int ROW_CLOUD = 5;
    public static final int ROW_PERSONAL = 6;
    public static final int ROW_NIGHT = 7;
    public static final int ROW_PREFERENCES = 8;
    public static final int ROW_FEEDBACK = 9;
    public static final int ROW_SATISFACTION = 10;
    public static final int ROW_NETWORK = 11;
    public static final int ROW_SETTINGS = 12;
    public static final int ROW_EXIT = 13;

    public void onRowClick(int row) {
        switch (row) {
            case ROW_GIFT: mPresenter.openGift(); break;
            case ROW_RECHARGE: mPresenter.openRecharge(); break;
            case ROW_VIP: mPresenter.openVip(); break;
            case ROW_PROPERTY: mPresenter.openProperty(); break;
            case ROW_MESSAGES: mPresenter.openMessages(); break;
            case ROW_CLOUD: mPresenter.openCloud(); break;
            case ROW_PERSONAL: mPresenter.openPersonal(); break;
            case ROW_NIGHT: mPresenter.toggleNightMode(); break;
            case ROW_PREFERENCES: mPresenter.openPreferences(); break;
            case ROW_FEEDBACK: mPresenter.openFeedback(); break;
            case ROW_SATISFACTION: mPresenter.openSatisfaction(); break;
            case ROW_NETWORK:
                // The network-diagnosis page is opened through the router by its fragment name,
                // with no arguments.
                ActivityNavigator.startFragment(getActivity(), ActivityNavigator.getFragmentUrl("NetworkDiagnoseFragment"), null);
                break;
            case ROW_SETTINGS: mPresenter.openSettings(); break;
            case ROW_EXIT: mPresenter.exitApp(); break;
            default: break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPresenter.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden tab does not forward onResume; onHiddenChanged does it when the tab is shown,
        // so the presenter may see onResume many times.
        if (!isHidden()) {
            mPresenter.onResume();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Forwards only when the tab becomes visible while the page is already resumed.
        if (!hidden && isResumed()) {
            mPresenter.onResume();
        }
    }

    @Override
    public void onDestroy() {
        // The presenter is released before the fragment's own teardown.
        mPresenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The presenter gets the first chance; the checks below run only for messages it declines.
        if (mPresenter.handleMessage(msg)) {
            return true;
        }
        if (msg.what == MSG_NIGHT_MODE && mRoot != null) {
            // Any obj other than Boolean.TRUE, including null, picks the normal background. The
            // check on mRoot skips messages that arrive before the view exists.
            mRoot.setBackgroundResource(Boolean.TRUE.equals(msg.obj) ? R.color.mine_night_background : R.color.page_background);
            return true;
        }
        // A message with what 910031 is reported as handled without any view change; every other
        // message is left to the caller.
        return msg.what == 910031;
    }

    public void showUserInfo() {
        // Before onCreateView there is nothing to fill.
        if (mUserName == null) {
            return;
        }
        Account account = Account.getInstance();
        mUserName.setText(account.isLogin() ? account.getNickName() : getString(R.string.mine_not_login));
        // The head picture is asked for only when signed in, at 128 by 128 from the user's path; a
        // null result falls back to the default image.
        Bitmap head = account.isLogin() ? VolleyLoader.getInstance().get(PATH.getUsrHeadPicPath(account.getUserId()), 128, 128) : null;
        if (head != null) {
            mAvatar.setImageBitmap(head);
        } else {
            mAvatar.setImageResource(R.drawable.upload_icon_default);
        }
    }

    public void showLoggedOut() {
        showUserInfo();
        // Clears both times and the frame; a count of 0 hides the badge.
        mTodayTime.setText("");
        mTotalTime.setText("");
        mAvatar.setFrame(null);
        showMessageBadge(0);
    }

    /** Another user shows: the last one's frame goes, this one's is asked for. */
    public void onUserChanged() {
        // The old user's info is cleared first, so the refresh shows no frame until the new one is
        // fetched.
        AvatarFrameManager.getInstance().clearInfo();
        refreshAvatarFrame();
        AvatarFrameManager.getInstance().fetchFromServer();
    }

    /** Shows the frame the user may wear (a free one, or one before its deadline); on the main thread. */
    public void refreshAvatarFrame() {
        // Runs later on the handler, so the view may be gone by then; hence the null check on
        // mAvatar.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                AvatarFrameInfo info = AvatarFrameManager.getInstance().getInfo();
                if (mAvatar != null) {
                    mAvatar.setFrame(info != null && info.isAvailable() ? info.avatarIcon : null);
                }
            }
        });
    }

    public void showTodayReadingTime(long minutes) {
        // minutes is passed as the argument of the format string.
        mTodayTime.setText(getString(R.string.mine_today_minutes, minutes));
    }

    public void showMineData(MineData data) {
        // totalTime is divided by 60 before filling the minutes string, so a value of 150 shows as
        // 2.
        mTotalTime.setText(getString(R.string.mine_total_minutes, data.readTime.totalTime / 60));
    }

    /**
     * animate is not used; the label changes only if the night row exists.
     */
    public void updateNightMode(boolean enable, boolean animate) {
        if (mNightRow != null) {
            mNightRow.setText(getString(enable ? R.string.mine_night_on : R.string.mine_night_off));
        }
    }

    public void showMessageBadge(int count) {
        if (mMessageBadge != null) {
            // The count is set even when it is hidden, and zero or negative counts hide the badge.
            mMessageBadge.setText(String.valueOf(count));
            mMessageBadge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public void scrollToTop() {
        if (mScroll != null) {
            // Jumps to the top with no animation; before onCreateView there is nothing to scroll.
            mScroll.scrollTo(0, 0);
        }
    }
}
