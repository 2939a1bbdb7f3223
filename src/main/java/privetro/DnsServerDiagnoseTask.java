/*
 * Reads the device's DNS server through DnsUtil on the calling thread. It reports the server with
 * the time the read took, or an error carrying that time when the server string is empty.
 */
package privetro;

import android.text.TextUtils;

import com.torbedor.iReader.networkDiagnose.item.DNSServerResult;
import com.torbedor.iReader.networkDiagnose.item.DiagnoseException;

import netutil.DnsUtil;

public class DnsServerDiagnoseTask extends DiagnoseTask<DNSServerResult> {

    public DnsServerDiagnoseTask(ResultCallback<DNSServerResult> callback) {
        super(callback, null);
    }

    @Override
    public void execute() {
        long startTime = System.currentTimeMillis();
        String dnsServer = DnsUtil.getDnsServer();
        long endTime = System.currentTimeMillis();
        // onDone fires before the result callback, so a queue advances, and may run the next task,
        // before this result is reported.
        if (listener != null) {
            listener.onDone();
        }
        if (TextUtils.isEmpty(dnsServer)) {
            if (resultCallback != null) {
                resultCallback.onError(new DiagnoseException("获取DNS解析服务器失败", endTime - startTime));
            }
        } else {
            DNSServerResult result = new DNSServerResult();
            result.setTime(endTime - startTime);
            result.setDnsServer(dnsServer);

            if (resultCallback != null) {
                resultCallback.onSuccess(result);
            }
        }
    }

    @Override
    public void cancel() {
        if (listener != null) {
            listener.onCancel();
        }
    }
}
