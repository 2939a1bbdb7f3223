package com.torbedor.iReader.local.filelocal;

import android.support.v4.app.Fragment;

/**
 * The local-books page. The scanner opens it by name (with IS_FROM_WIFISENDBOOK and
 * WIFI_SERVER_URL) to take books over WiFi; its list and the transfer come with the local-files
 * work.
 */
public class LocalBookFragment extends Fragment {
}
