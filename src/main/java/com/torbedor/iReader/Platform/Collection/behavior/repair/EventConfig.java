/*
 * Describes how one kind of event is logged and sent. It is assembled through Builder's chained
 * setters and then handed to the BEvent calls that read its topic.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

/**
 * How a kind of event is logged: its log folder, its topic, the scene it belongs to, and when its
 * log is written and sent.
 */
public class EventConfig {
    public String logPath;
    public int cacheSize;
    public int minFileSize;
    public int scene;
    public String topic;
    public boolean atOnceReportHttpAfterWriteFile;
    public boolean queueCustomConfig;

    public String getTopic() {
        return topic;
    }

    /**
     * Each Builder holds one EventConfig from the start; every setter writes straight into it and
     * returns the Builder for chaining.
     */
    public static class Builder {
        private final EventConfig config = new EventConfig();

        public Builder setLogPath(String logPath) {
            config.logPath = logPath;
            return this;
        }

        public Builder setCacheSize(int cacheSize) {
            config.cacheSize = cacheSize;
            return this;
        }

        public Builder setMinFileSize(int minFileSize) {
            config.minFileSize = minFileSize;
            return this;
        }

        public Builder setScene(int scene) {
            config.scene = scene;
            return this;
        }

        public Builder setTopic(String topic) {
            config.topic = topic;
            return this;
        }

        public Builder setAtOnceReportHttpAfterWriteFile(boolean atOnce) {
            config.atOnceReportHttpAfterWriteFile = atOnce;
            return this;
        }

        public Builder setQueueCustomConfig(boolean custom) {
            config.queueCustomConfig = custom;
            return this;
        }

        /**
         * Returns the same object the setters wrote, not a copy, so setters called after build
         * still change it; fields never set stay 0, false or null.
         */
        public EventConfig build() {
            return config;
        }
    }
}
