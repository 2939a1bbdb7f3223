/*
 * Inflates the diagnosis layout, keeps each result row and the start button as public fields, and
 * hands every click to a NetworkDiagnosePresenter built around this fragment. Start disables
 * itself, shows the running text and calls startDiagnose. The public show methods write each
 * result into its row, and showDiagnoseFinished writes the summary and enables start again.
 * Screenshot passes the scroll view to the presenter, and the settings button asks it to open the
 * network settings. onDestroyView tells the presenter before the fragment's own teardown runs.
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vellelor.cata.akmh.R;

import app.privetro.NetworkDiagnosePresenter;

/**
 * The network diagnosis page ("page://NetworkDiagnoseFragment"): its presenter's result rows (DNS
 * server, the two hosts' lookups, the page and the file checks, the summary), and the buttons that
 * start it, save a screenshot of the page and open the network settings.
 */
public class NetworkDiagnoseFragment extends Fragment {
    /**
     * Created with the fragment itself and final, so each fragment instance has exactly one
     * presenter for its whole life.
     */
    public final NetworkDiagnosePresenter presenter = new NetworkDiagnosePresenter(this);
    public ScrollView scrollView;
    public TextView dnsServerRow;
    public TextView portalDnsRow;
    public TextView bookDnsRow;
    public TextView networkPageRow;
    public TextView bookFileRow;
    public TextView summary;
    public Button startButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.network_diagnose, container, false);
        scrollView = (ScrollView) root.findViewById(R.id.diagnose_scroll);
        dnsServerRow = (TextView) root.findViewById(R.id.diagnose_dns_server);
        portalDnsRow = (TextView) root.findViewById(R.id.diagnose_portal_dns);
        bookDnsRow = (TextView) root.findViewById(R.id.diagnose_book_dns);
        networkPageRow = (TextView) root.findViewById(R.id.diagnose_network_page);
        bookFileRow = (TextView) root.findViewById(R.id.diagnose_book_file);
        summary = (TextView) root.findViewById(R.id.diagnose_summary);
        startButton = (Button) root.findViewById(R.id.diagnose_start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so a second tap cannot start another run; only showDiagnoseFinished
                // enables it again.
                startButton.setEnabled(false);
                summary.setText(R.string.diagnose_running);
                presenter.startDiagnose();
            }
        });
        root.findViewById(R.id.diagnose_screenshot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scroll view that holds all the rows is what goes to the presenter, not the
                // root with the buttons.
                presenter.saveScreenshot(scrollView);
            }
        });
        root.findViewById(R.id.diagnose_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.jumpToNetSetting();
            }
        });
        return root;
    }

    @Override
    public void onDestroyView() {
        // The presenter hears of it first, while the row fields still point at this view tree.
        presenter.onDestroyView();
        super.onDestroyView();
    }

    /**
     * A passed check wins; otherwise dnsOk chooses between a plain failure and a DNS failure. For
     * example, dnsOk=false and ok=false gives diagnose_dns_fail, dnsOk=true and ok=false gives
     * diagnose_fail, and dnsOk=false and ok=true gives diagnose_ok.
     */
    private String state(boolean dnsOk, boolean ok) {
        return getString(ok ? R.string.diagnose_ok : dnsOk ? R.string.diagnose_fail : R.string.diagnose_dns_fail);
    }

    public void showDnsServerResult(long time, String dnsServer) {
        // The format string gets the server first and the elapsed time second.
        dnsServerRow.setText(getString(R.string.diagnose_dns_server, dnsServer, time));
    }

    public void showDnsServerError(long time) {
        dnsServerRow.setText(getString(R.string.diagnose_dns_server_fail, time));
    }

    public void showAhDnsResult(long time, String address, boolean ok) {
        // On failure the address is replaced by the failure text, but the elapsed time is still
        // shown.
        portalDnsRow.setText(getString(R.string.diagnose_portal_dns, ok ? address : getString(R.string.diagnose_fail), time));
    }

    public void showBookDnsResult(long time, String address, boolean ok) {
        bookDnsRow.setText(getString(R.string.diagnose_book_dns, ok ? address : getString(R.string.diagnose_fail), time));
    }

    public void showNetworkPageResult(long time, boolean dnsOk, boolean ok) {
        networkPageRow.setText(getString(R.string.diagnose_network_page, state(dnsOk, ok), time));
    }

    public void showBookFileHttpResult(long time, boolean dnsOk, boolean ok) {
        bookFileRow.setText(getString(R.string.diagnose_book_file, state(dnsOk, ok), time));
    }

    public void showDiagnoseFinished(boolean ok) {
        // The summary takes the resource id directly; the button becomes usable for the next run
        // either way.
        summary.setText(ok ? R.string.diagnose_finished_ok : R.string.diagnose_finished_fail);
        startButton.setEnabled(true);
    }
}
