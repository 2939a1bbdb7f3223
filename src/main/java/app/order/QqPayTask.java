/*
 * Prepares and launches a payment through the QQ open-pay SDK from a server order reply.
 * initFormJson copies TokenId and the Others fields into this task, gives it a serial number from
 * a per-instance counter and creates the SDK client. exec then checks the QQ app, builds a PayApi
 * request from those fields and sends it. initFormJson must succeed first; otherwise exec only
 * hides the progress dialog.
 */
package app.order;

import android.text.TextUtils;

import com.vellelor.cata.akmh.R;
import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.mobileqq.openpay.data.pay.PayApi;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class QqPayTask extends PayTask {
    public String tokenId;
    public String serialNumber;
    public String pubAcc;
    public String pubAccHint;
    public String nonce;
    public String timeStamp;
    public String bargainorId;
    public String sig;
    public String sigType;
    /**
     * Starts at a random int and rises by one on each initFormJson call, so repeated calls on one
     * task get different serial numbers; it wraps past Integer.MAX_VALUE.
     */
    public int counter = (new Random()).nextInt();
    public String callbackScheme;
    public IOpenApi openApi;
    /**
     * Static, so the appId from the most recently parsed reply is shared by all instances and used
     * by exec.
     */
    public static String appId;

    public QqPayTask() {
    }

    @Override
    public boolean initFormJson(JSONObject object) {
        // A missing key throws JSONException and returns false, leaving the fields set so far in
        // place, appId included.
        try {
            this.tokenId = object.getString("TokenId");
            JSONObject jsonOthers = object.getJSONObject("Others");
            appId = jsonOthers.getString("appId");
            this.pubAcc = jsonOthers.getString("pubAcc");
            this.pubAccHint = jsonOthers.getString("pubAccHint");
            this.nonce = jsonOthers.getString("nonce");
            this.bargainorId = jsonOthers.getString("bargainorId");
            this.timeStamp = jsonOthers.getString("timeStamp");
            this.sig = jsonOthers.getString("sig");
            this.sigType = jsonOthers.getString("sigType");
            this.serialNumber = String.valueOf(this.counter++);
            this.callbackScheme = "qwalletpaycom.example.app";
            this.openApi = OpenApiFactory.getInstance(APP.getAppContext(), appId);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    public void exec() {
        if (!TextUtils.isEmpty(this.tokenId) && !TextUtils.isEmpty(appId) && this.openApi != null) {
            boolean isPaySupported;
            boolean isInit = this.openApi.isMobileQQInstalled();
            isPaySupported = this.openApi.isMobileQQSupportApi("pay");
            // The app and pay-API checks run before any request, and each failure shows its own
            // toast.
            if (!isInit) {
                APP.showToast(R.string.can_not_support_qq_pay2);
                APP.hideProgressDialog();
                return;
            }

            if (!isPaySupported) {
                APP.showToast(R.string.can_not_support_qq_pay1);
                APP.hideProgressDialog();
                return;
            }

            try {
                PayApi req = new PayApi();
                req.appId = appId;
                req.serialNumber = this.serialNumber;
                req.callbackScheme = this.callbackScheme;
                req.tokenId = this.tokenId;
                req.pubAcc = this.pubAcc;
                req.pubAccHint = this.pubAccHint;
                req.nonce = this.nonce;
                // timeStamp must parse as a long; a NumberFormatException, like any SDK error, is
                // only logged, and the dialog is still hidden below.
                req.timeStamp = Long.parseLong(this.timeStamp);
                req.bargainorId = this.bargainorId;
                req.sig = this.sig;
                req.sigType = this.sigType;
                // Message 631 is posted only when checkParams passes, just before execApi.
                if (req.checkParams()) {
                    APP.sendEmptyMessage(631);
                    this.openApi.execApi(req);
                }
            } catch (Exception e) {
                LOG.e(e);
            }

            APP.hideProgressDialog();
        } else {
            APP.hideProgressDialog();
        }

    }
}
