/*
 * Base class for an ad provider bound to one AdCandidate slot; subclasses supply the Context and
 * implement reportEvent. Impression, click and download reports each read a URL from the slot's
 * placement action and, when one is set, fill it with device parameters and pass it to AdService
 * through a startService intent, so the request itself runs outside this class. getPlacementId and
 * getCreativeId tolerate a missing slot, while the report methods expect slot and placement to be
 * non-null.
 */
package ad;

import android.content.Context;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.ad.AdService;

import java.util.Date;
import java.util.Map;

import ad.delivery.AdAction;
import ad.delivery.AdCandidate;
import ad.delivery.ShowRecord;

import util.CacheFileHelper;
import util.HashUtil;
import util.UrlUtil;

public abstract class AdProvider {

    public AdCandidate slot;
    public AdListener listener;

    public AdProvider(AdCandidate slot) {
        this.slot = slot;
    }

    abstract public Context getContext();

    /**
     * Builds the query values merged into each report URL: timestamp in milliseconds, encoded user
     * agent, and hashed, upper-cased device identifiers; an identifier whose hash is empty is left
     * out instead of being sent blank.
     */
    private ArrayMap<String, String> buildReportParams() {
        Context context = getContext();
        ArrayMap<String, String> params = new ArrayMap<>();
        String imei = HashUtil.hash(CacheFileHelper.getImei(context));
        String mac = HashUtil.hash(CacheFileHelper.getMacAddress(context));
        String androidId = HashUtil.hash(CacheFileHelper.getAndroidId(context));
        String ua = CacheFileHelper.encodeParam(CacheFileHelper.getUserAgent(context));
        params.put("OS", "Android");
        params.put("TS", String.valueOf(System.currentTimeMillis()));
        params.put("UA", ua);
        params.put("IP", "");
        if (!TextUtils.isEmpty(imei)) params.put("IMEI", imei.toUpperCase());
        if (!TextUtils.isEmpty(mac)) params.put("MAC", mac.toUpperCase());
        if (!TextUtils.isEmpty(androidId)) params.put("ANDROIDID", androidId.toUpperCase());
        return params;
    }

    private void sendReport(String url) {
        // Parameters are rebuilt on every call, so each report carries a fresh TS value.
        String report = UrlUtil.fillParams(url, buildReportParams());
        Context context = getContext();
        Intent i = new Intent(context, AdService.class);
        i.setAction("com.torbedor.ad.report.log");
        i.putExtra("max_retry", 1);
        i.putExtra("url", report);
        context.startService(i);
    }

    public void reportImpression() {
        AdAction action = slot.getPlacement().getAction();
        if (action.hasShowReportUrl()) {
            sendReport(action.getShowReportUrl());
        }
    }

    public String getPlacementId() {
        if (slot == null || slot.getGroup() == null) return null;
        return slot.getGroup().getId();
    }

    public String getCreativeId() {
        if (slot == null || slot.getPlacement() == null) return null;
        return slot.getPlacement().getPosIdText();
    }

    public void reportClick() {
        AdAction action = slot.getPlacement().getAction();
        if (action.hasClickReportUrl()) {
            sendReport(action.getClickReportUrl());
        }
    }

    public void reportDownload() {
        AdAction action = slot.getPlacement().getAction();
        if (action.hasInstallReportUrl()) {
            sendReport(action.getInstallReportUrl());
        }
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public abstract void reportEvent(int messageId, Map<String, String> data);

    public void recordEvent(ShowRecord record, String result) {
        // Returns without recording when there is no record, no slot or an empty result; otherwise
        // the record is incremented with the current time, the slot's group id and the result.
        if (record == null || slot == null || TextUtils.isEmpty(result)) return;
        long now = CacheFileHelper.currentTimeMillis();
        record.increment(new Date(now), slot.getGroup().getId(), result);
    }


}
