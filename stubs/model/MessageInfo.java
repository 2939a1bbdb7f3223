package model;

/**
 * Stand-in for the vendor push SDK's task message, as PushManager reports it back to the push app.
 */
public class MessageInfo {
    public String taskID;
    public String appPackage;
    public int messageID;
    public int messageType;

    public String getTaskID() {
        return taskID;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public int getMessageID() {
        return messageID;
    }

    public int getMessageType() {
        return messageType;
    }
}
