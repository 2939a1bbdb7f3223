package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.vellelor.cata.akmh.R;

/**
 * The "mine" tab: the user's own page, headed by the signed-in user's name (or "not logged in").
 */
public class MineFragment extends BaseFragment {
    public TextView mUserName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundResource(R.color.page_background);
        mUserName = new TextView(inflater.getContext());
        mUserName.setId(R.id.mine_user_name);
        mUserName.setTextSize(18);
        mUserName.setGravity(Gravity.CENTER);
        root.addView(mUserName, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView theme = new TextView(inflater.getContext());
        theme.setId(R.id.mine_theme_entry);
        theme.setText(R.string.mine_theme);
        theme.setTextSize(16);
        theme.setPadding(32, 32, 32, 32);
        theme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new android.content.Intent(getActivity(), com.torbedor.iReader.fileDownload.UI.ActivitySkin.class));
            }
        });
        root.addView(theme, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        showUserInfo();
    }

    public void showUserInfo() {
        if (mUserName == null) {
            return;
        }
        Account account = Account.getInstance();
        mUserName.setText(account.isLogin() ? account.getUserName() : getString(R.string.mine_not_login));
    }
}
