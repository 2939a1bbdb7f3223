package com.torbedor.iReader.ui.activity;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.LOG;
import com.vellelor.cata.akmh.R;

import java.io.IOException;

import app.privetro.WifiSendPresenter;
import app.wifi.http.HttpServer;

/**
 * The WiFi-transfer screen: runs the app's transfer server while it shows, names the address to
 * open in a browser on the same network, and lists the books received.
 */
public class WifiSendActivity extends ActivityBase {
    public final HttpServer server = new HttpServer();
    public WifiSendPresenter mPresenter;
    public TextView mAddressView;
    public LinearLayout mReceivedList;
    public int mPort;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.wifi_send_title);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mAddressView = new TextView(this);
        mReceivedList = new LinearLayout(this);
        mReceivedList.setOrientation(LinearLayout.VERTICAL);
        layout.addView(mAddressView);
        layout.addView(mReceivedList);
        setContentView(layout);
        mPresenter = new WifiSendPresenter(this);
        mPresenter.onCreate(savedInstanceState);
        try {
            mPort = server.start(0);
            mAddressView.setText(getString(R.string.wifi_send_address, getAddress()));
        } catch (IOException e) {
            LOG.e(e);
            mAddressView.setText(R.string.wifi_send_failed);
        }
    }

    /** The address of the server on the WiFi network (this machine's own when it has none). */
    public String getAddress() {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifi == null || wifi.getConnectionInfo() == null ? 0 : wifi.getConnectionInfo().getIpAddress();
        String host = ip == 0 ? "127.0.0.1"
                : (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF) + "." + (ip >> 24 & 0xFF);
        return "http://" + host + ":" + mPort;
    }

    /** A book came in: it is named in the list. */
    public void onFileReceived(String fileName) {
        TextView item = new TextView(this);
        item.setText(getString(R.string.wifi_send_received, fileName));
        mReceivedList.addView(item);
        APP.showToast(getString(R.string.wifi_send_received, fileName));
    }

    @Override
    protected void onDestroy() {
        server.stop();
        mPresenter.onDestroy();
        super.onDestroy();
    }
}
