/*
 * Immutable record of one call from JavaScript, built field by field through CallMessageBuilder
 * or, for replies, from a callback id alone. Builder-made messages always get messageType 1, which
 * isInvalid requires together with non-empty methodName and params; callback-only messages have
 * every other field null and so are invalid whatever their type.
 */
package jsbridge;

import android.support.annotation.NonNull;
import android.text.TextUtils;

/**
 * Representation of js call message.
 *
 */
public class CallMessage {

    /**
     * Raw message format from Javascript.
     */
    public final String version;
    public final String type;
    public final String methodName;
    public final String params;
    public final String callbackId;
    public final String extra;
    public final int messageType;
    public final String namespace;

    /**
     * Leaves every field except callbackId and messageType null, so isInvalid reports such a
     * message invalid even when messageType is 1, because methodName is null.
     */
    public CallMessage(String callbackId, int messageType) {
        this.callbackId = callbackId;
        this.messageType = messageType;

        version = null;
        type = null;
        methodName = null;
        params = null;
        extra = null;
        namespace = null;
    }

    public static CallMessageBuilder builder() {
        return new CallMessageBuilder();
    }

    /**
     * Create a call message which only has callbackId set.
     */
    public static CallMessage createWithCallbackId(String callbackId, int messageType) {
        return new CallMessage(callbackId, messageType);
    }

    /**
     * Call message will be treated as invalid, if it is null, its message type
     * is not 1, or its methodName or params is empty.
     *
     * @param message Message to check
     * @return whether the message is valid
     */
    public static boolean isInvalid(CallMessage message) {
        // Example: a builder message with methodName "close" but no setParams call keeps params
        // null and is reported invalid.
        return message == null ||
                message.messageType != 1 ||
                TextUtils.isEmpty(message.methodName) ||
                TextUtils.isEmpty(message.params);
    }

    public CallMessage(CallMessageBuilder builder) {
        version = builder.version;
        type = builder.type;
        methodName = builder.methodName;
        params = builder.params;
        callbackId = builder.callbackId;
        extra = builder.extra;
        // Fixed to 1 regardless of builder input, so a built message passes the type part of
        // isInvalid.
        messageType = 1;
        namespace = builder.namespace;
    }

    @NonNull
    @Override
    public String toString() {
        // Leaves out extra and namespace, and prints null for unset fields.
        return "methodName: " + methodName + ", " +
                "params: " + params + ", " +
                "callbackId: " + callbackId + ", " +
                "type: " + type + ", " +
                "version: " + version + ", ";
    }

    /**
     * Mutable builder with public fields; setters return this for chaining, and build() copies the
     * current values, so the builder can be reused.
     */
    public static final class CallMessageBuilder {

        public String version;

        public String type;

        public String methodName;

        public String params;

        public String callbackId;

        public String extra;

        public String namespace;

        public CallMessageBuilder() {
        }

        public CallMessageBuilder setVersion(String version) {
            this.version = version;
            return this;
        }

        public CallMessageBuilder setType(String type) {
            this.type = type;
            return this;
        }

        public CallMessageBuilder setMethodName(String methodName) {
            this.methodName = methodName;
            return this;
        }

        public CallMessageBuilder setParams(String params) {
            this.params = params;
            return this;
        }

        public CallMessageBuilder setCallbackId(String callbackId) {
            this.callbackId = callbackId;
            return this;
        }

        public CallMessageBuilder setExtra(String extra) {
            this.extra = extra;
            return this;
        }

        public CallMessageBuilder setNamespace(String namespace) {
            this.namespace = namespace;
            return this;
        }

        public CallMessage build() {
            return new CallMessage(this);
        }

    }
}
