/*
 * Gathers click-event fields (category, tag, label, logExtra, extra) in a Builder and copies them
 * into a ClickEventConfig when build() is called.
 */
package app.download.event;

/**
 * 管理各项点击事件参数配置
 */
public class ClickEventConfig {

    /**
     * 触发该事件的类别
     */
    public String category;
    /**
     * 事件上报参数
     */
    public String tag = "";
    /**
     * 事件标签
     */
    public String label;
    /**
     * 广告的log_extra字段
     */
    public String logExtra;
    /**
     * 其他信息
     */
    public String extra;

    /**
     * The constructor overwrites every field, including the "" default of tag, so tag is null
     * unless setTag was called. label has no setter and comes only from the Builder's public
     * field. The static getters are called through the builder reference, which Java resolves to
     * the same static methods.
     */
    public ClickEventConfig(Builder builder) {
        this.category = builder.getCategory(builder);
        this.tag = builder.getTag(builder);
        this.label = builder.getLabel(builder);
        this.logExtra = builder.getLogExtra(builder);
        this.extra = builder.getExtra(builder);
    }

    /**
     * Each setter returns this, so calls can be chained before build().
     */
    public static class Builder {
        public String category;
        public String tag;
        public String label;
        public String logExtra;
        public String extra;

        public Builder setCategory(String category) {
            this.category = category;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setLogExtra(String logExtra) {
            this.logExtra = logExtra;
            return this;
        }

        public Builder setExtra(String extra) {
            this.extra = extra;
            return this;
        }

        /**
         * build() reads the Builder without changing it.
         */
        public ClickEventConfig build() {
            return new ClickEventConfig(this);
        }

        public static String getCategory(Builder builder) {
            return builder.category;
        }

        public static String getTag(Builder builder) {
            return builder.tag;
        }

        public static String getLabel(Builder builder) {
            return builder.label;
        }

        public static String getLogExtra(Builder builder) {
            return builder.logExtra;
        }

        public static String getExtra(Builder builder) {
            return builder.extra;
        }

    }
}
