/*
 * Builds analytics event records for downloads and ads. The Builder collects raw values, and
 * build() normalizes them: it fills a default category and merges extra parameters into the ext
 * JSON. For V3 events it also prepares a separate event name and parameter object. It then
 * replaces extJson with a wrapped event payload before copying everything into a
 * DownloadEventModel. Because build() writes its results back into the Builder, the model's
 * extJson is the wrapped payload, not the ext data the caller supplied.
 */
package app.download.event;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.download.util.JsonMerger;

import app.download.ui.AppContext;

import org.json.JSONObject;

/**
 * 事件数据模型类
 */
public class DownloadEventModel {

    /**
     * 触发该事件的类别，为空时设置成“umeng”
     */
    public String category;
    /**
     * 事件上报参数
     */
    public final String tag;
    /**
     * 事件标签
     */
    public final String label;
    /**
     * 是否为广告事件，true - 广告事件，false - 非广告事件
     */
    public final boolean isAd;
    /**
     * 广告id
     */
    public final long adId;

    /**
     * 广告的log_extra字段
     */
    public final String logExtra;
    /**
     * 事件额外的数值
     */
    public final long extValue;
    /**
     * 包含拓展数据的json
     */
    public final JSONObject extJson;
    /**
     * 合并到事件json中的参数
     */
    public final JSONObject paramsJson;
    /**
     * 点击监测链接的集合
     */
    public final List<String> clickTrackUrls;
    /**
     * 事件来源
     */
    public final int eventSource;

    /**
     * Arbitrary object carried unchanged from the Builder; it is read only by toString here.
     */
    public final Object extraObject;

    /**
     * 是否为v3事件
     */
    public final boolean isV3;

    /**
     * Equals label when isV3 was set before build(); otherwise it holds whatever the Builder's
     * public field held, null by default.
     */
    public final String v3EventName;

    /**
     * Parameter object assembled in build() for V3 events; null for non-V3 events unless the
     * Builder's public field was assigned.
     */
    public final JSONObject v3EventParams;

    /**
     * refer字段
     */
    public final String refer;

    /**
     * Takes the Builder's state as build() left it; calling this public constructor directly skips
     * the default category and the JSON wrapping.
     */
    public DownloadEventModel(Builder builder) {
        category = Builder.getCategory(builder);
        tag = Builder.getTag(builder);
        label = Builder.getLabel(builder);
        isAd = Builder.isAd(builder);
        adId = Builder.getAdId(builder);
        logExtra = Builder.getLogExtra(builder);
        extValue = Builder.getExtValue(builder);
        extJson = Builder.getExtJson(builder);
        paramsJson = Builder.getParamsJson(builder);
        clickTrackUrls = Builder.getClickTrackUrls(builder);
        eventSource = Builder.getEventSource(builder);
        extraObject = Builder.getExtraObject(builder);
        isV3 = Builder.isV3(builder);
        v3EventName = Builder.getV3EventName(builder);
        v3EventParams = Builder.getV3EventParams(builder);
        refer = Builder.getRefer(builder);
    }

    public String getTag() {
        return tag;
    }

    public String getLabel() {
        return label;
    }

    public boolean isAd() {
        return isAd;
    }

    public JSONObject getExtJson() {
        return extJson;
    }


    public boolean isV3() {
        return isV3;
    }

    /**
     * Setters exist for most fields; category, extraParams, v3EventName and v3EventParams can only
     * be set through their public fields.
     */
    public static class Builder {

        public String category;
        public String tag;
        public String label;
        public boolean isAd = false;
        public long adId;
        public String logExtra;
        public long extValue;
        /**
         * Extra key-value pairs that build() merges into extJson; keys already in extJson keep
         * their values.
         */
        public Map<String, Object> extraParams;
        public JSONObject extJson;
        public JSONObject paramsJson;
        public List<String> clickTrackUrls;
        public Object extraObject;
        public int eventSource;
        public boolean isV3 = false;
        public String v3EventName;
        public JSONObject v3EventParams;
        public String refer;

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder setAd(boolean ad) {
            isAd = ad;
            return this;
        }

        public Builder setAdId(long adId) {
            this.adId = adId;
            return this;
        }

        public Builder setLogExtra(String logExtra) {
            this.logExtra = logExtra;
            return this;
        }

        public Builder setExtValue(long extValue) {
            this.extValue = extValue;
            return this;
        }

        public Builder setExtJson(JSONObject extJson) {
            this.extJson = extJson;
            return this;
        }

        public Builder setParamsJson(JSONObject paramsJson) {
            this.paramsJson = paramsJson;
            return this;
        }

        public Builder setClickTrackUrls(List<String> clickTrackUrls) {
            this.clickTrackUrls = clickTrackUrls;
            return this;
        }

        public Builder setEventSource(int eventSourceType) {
            this.eventSource = eventSourceType;
            return this;
        }

        public Builder setExtraObject(Object object) {
            this.extraObject = object;
            return this;
        }

        public Builder setV3(boolean v3) {
            isV3 = v3;
            return this;
        }

        public DownloadEventModel build() {
            // An empty or null category becomes "umeng" in both the Builder and the model.
            if (TextUtils.isEmpty(category)) {
                category = "umeng";
            }

            // json is the payload that will replace extJson; it starts empty on each build.
            JSONObject json = new JSONObject();
            if (extJson == null) {
                extJson = new JSONObject();
            }
            try {

                // Only absent keys are copied. For example, extJson {"a":1} with extraParams
                // {"a":2,"b":3} becomes {"a":1,"b":3}. putOpt skips entries with a null key or
                // value.
                if (extraParams != null && !extraParams.isEmpty()) {
                    for (Map.Entry<String, Object> next : extraParams.entrySet()) {
                        if (!extJson.has(next.getKey())) {
                            extJson.putOpt(next.getKey(), next.getValue());
                        }
                    }
                }
                // For V3, label becomes the event name, and a fresh parameter object replaces any
                // earlier v3EventParams.
                if (isV3) {
                    v3EventName = label;
                    v3EventParams = new JSONObject();
                    // Ad events carry the ext data as one JSON string under ad_extra_data; other
                    // events have each ext key copied to the top level.
                    if (isAd) {
                        // 广告事件
                        v3EventParams.put("ad_extra_data", extJson.toString());
                    } else {
                        Iterator<String> iterator = extJson.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            v3EventParams.put(key, extJson.get(key));
                        }
                    }
                    // These fixed keys are written after the ext keys, so they overwrite ext
                    // entries of the same name; value holds adId.
                    v3EventParams.put("category", category);
                    v3EventParams.put("tag", tag);
                    v3EventParams.put("value", adId);
                    v3EventParams.put("ext_value", extValue);
                    if (!TextUtils.isEmpty(refer)) {
                        v3EventParams.put("refer", refer);
                    }
                    if (paramsJson != null) {
                        v3EventParams = JsonMerger.merge(paramsJson, v3EventParams);
                    }
                    if (isAd) {
                        // If the merged parameters already contain log_extra, logExtra is not
                        // written.
                        if (!v3EventParams.has("log_extra") && !TextUtils.isEmpty(logExtra)) {
                            v3EventParams.put("log_extra", logExtra);
                        }
                        // is_ad_event is set after the merge, so ad events always end with "1"
                        // here.
                        v3EventParams.put("is_ad_event", "1");
                    }
                }

                // The non-V3 payload is built for every event, V3 or not. Example: isAd true,
                // extJson {"a":1} and logExtra "x" give
                // {"ad_extra_data":"{\"a\":1}","log_extra":"x","is_ad_event":"1"}.
                if (isAd) {
                    // 广告事件
                    json.put("ad_extra_data", extJson.toString());
                    // json holds only ad_extra_data at this point, so log_extra is added whenever
                    // logExtra is non-empty.
                    if (!json.has("log_extra") && !TextUtils.isEmpty(logExtra)) {
                        json.put("log_extra", logExtra);
                    }
                    json.put("is_ad_event", "1");
                } else {
                    // Non-ad events nest extJson as an object under extra rather than as a string.
                    json.put("extra", extJson);
                }
                // refer is added only when non-empty, as in the V3 branch.
                if (!TextUtils.isEmpty(refer)) {
                    json.putOpt("refer", refer);
                }
                if (paramsJson != null) {
                    json = JsonMerger.merge(paramsJson, json);
                }
                // From here on extJson is the wrapped payload; calling build() again on the same
                // Builder wraps it a second time.
                extJson = json;

            } catch (Exception e) {
                AppContext.getInstance().reportException(e, "DownloadEventModel build");
            }

            return new DownloadEventModel(this);
        }

        public Builder setRefer(String refer) {
            this.refer = refer;
            return this;
        }

        /*************All get function Start**************/
        public static String getCategory(Builder builder) {
            return builder.category;
        }

        public static String getTag(Builder builder) {
            return builder.tag;
        }

        public static String getLabel(Builder builder) {
            return builder.label;
        }

        public static boolean isAd(Builder builder) {
            return builder.isAd;
        }

        public static long getAdId(Builder builder) {
            return builder.adId;
        }

        public static String getLogExtra(Builder builder) {
            return builder.logExtra;
        }

        public static long getExtValue(Builder builder) {
            return builder.extValue;
        }

        public static JSONObject getExtJson(Builder builder) {
            return builder.extJson;
        }

        public static JSONObject getParamsJson(Builder builder) {
            return builder.paramsJson;
        }

        public static List getClickTrackUrls(Builder builder) {
            return builder.clickTrackUrls;
        }

        public static int getEventSource(Builder builder) {
            return builder.eventSource;
        }

        public static Object getExtraObject(Builder builder) {
            return builder.extraObject;
        }

        public static boolean isV3(Builder builder) {

            return builder.isV3;
        }

        public static String getV3EventName(Builder builder) {
            return builder.v3EventName;
        }

        public static JSONObject getV3EventParams(Builder builder) {
            return builder.v3EventParams;
        }

        public static String getRefer(Builder builder) {
            return builder.refer;
        }

        /*************All get function end**************/
    }

    /**
     * Debug text of the main fields. refer is not included, and null clickTrackUrls, extraObject
     * or V3 parameters print as empty text.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("category: ").append(category)
                .append("\ttag: ").append(tag)
                .append("\tlabel: ").append(label)
                .append("\nisAd: ").append(isAd)
                .append("\tadId: ").append(adId)
                .append("\tlogExtra: ").append(logExtra)
                .append("\textValue: ").append(extValue)
                .append("\nextJson: ").append(extJson)
                .append("\nparamsJson: ").append(paramsJson)
                .append("\nclickTrackUrl: ").append(clickTrackUrls != null ? clickTrackUrls.toString() : "")
                .append("\teventSource: ").append(eventSource)
                .append("\textraObject: ").append(extraObject != null ? extraObject.toString() : "")
                .append("\nisV3: ").append(isV3)
                .append("\tV3EventName: ").append(v3EventName)
                .append("\tV3EventParams: ").append(v3EventParams != null ? v3EventParams.toString() : "");
        return sb.toString();
    }
}
