package com.torbedor.iReader.local.filelocal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.local.ui.ActivityLocalImage;
import com.torbedor.iReader.ui.activity.WifiSendActivity;

/**
 * The local-books page. The scanner opens it by name (with IS_FROM_WIFISENDBOOK and
 * WIFI_SERVER_URL) to take books over WiFi: it opens the transfer screen in its place, and else
 * the local files on the book folder.
 */
public class LocalBookFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        if (args.getBoolean("IS_FROM_WIFISENDBOOK")) {
            startActivity(new Intent(getActivity(), WifiSendActivity.class).putExtras(args));
        } else {
            startActivity(new Intent(getActivity(), ActivityLocalImage.class).putExtra("openPath", PATH.getBookDir()));
        }
        getActivity().finish();
    }
}
