package model;

/**
 * Stand-in for the vendor push SDK's pushed message, as PushManager reports it back to the push app.
 */
public class PushMessage {
    public String taskID;
    public String appPackage;
    public String messageID;
    public String globalID;
    public int messageType;

    public String getTaskID() {
        return taskID;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public String getMessageID() {
        return messageID;
    }

    public String getGlobalID() {
        return globalID;
    }

    public int getMessageType() {
        return messageType;
    }
}
