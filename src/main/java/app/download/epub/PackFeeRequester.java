package app.download.epub;

import android.net.Uri;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;

import org.json.JSONObject;

import web.WebLauncher;

/**
 * Buys a paid book pack: the server's fee page gets the request (for a scanned QR book:
 * {"Action": "QRDownload", "Data": the book}) and takes the payment; nothing is unlocked here.
 */
public class PackFeeRequester {
    private static final PackFeeRequester instance = new PackFeeRequester();

    public static PackFeeRequester getInstance() {
        return instance;
    }

    public void request(JSONObject param) {
        String url = URL.appendURLParam(URL.URL_PACK_FEE) + "&data=" + Uri.encode(param.toString());
        WebLauncher.openUrl(APP.getCurrActivity(), url, false);
    }
}
