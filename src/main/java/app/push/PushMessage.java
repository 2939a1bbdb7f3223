/*
 * Holds one push message and converts it to and from two forms. One is a JSON object with
 * snake_case keys; the other is a binary packet whose fields readFrom and writeTo handle in the
 * same fixed order. In the packet, the content travels either as raw UTF-8 bytes or as gzip bytes,
 * marked by a boolean written before it. The tag helpers sort a message by target: an empty tag
 * means none, the TAG_ALL value means every tag, and anything else names one specific tag.
 */
package app.push;

import java.util.Arrays;

import app.protocol.OutgoingPacket;
import app.protocol.PacketReader;

import mcs.util.GzipUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage {

    /**
     * 消息Id
     */
    public long id;

    /**
     * 消息类型 {@link MessageType}
     */
    public byte type;

    /**
     * 创建消息的批量任务id
     */
    public long jobId;

    public String tag;

    public String title;

    public String content;

    public long createTs;

    public long expireTs;

    /**
     * Filled only by readFrom when the packet flags compressed content; while set, writeTo sends
     * these bytes rather than content. Being transient keeps it out of Java serialization.
     */
    public transient byte[] compressedContent;

    public String getTag() {
        return tag;
    }

    /**
     * Leaves out compressedContent; type is written as its numeric byte value.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("type", type);
            json.put("job_id", jobId);
            json.put("tag", tag);
            json.put("title", title);
            json.put("content", content);
            json.put("create_ts", createTs);
            json.put("expire_ts", expireTs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public void decompressContent() {
        content = GzipUtils.decompress(compressedContent);
    }

    /**
     * Missing keys fall back to 0 or an empty string, so tag is never null afterwards. type is
     * narrowed to a byte, so 128 in the JSON becomes -128.
     */
    public void fromJson(JSONObject json) {
        id = json.optLong("id");
        type = (byte) json.optInt("type");
        jobId = json.optLong("job_id");
        tag = json.optString("tag");
        title = json.optString("title");
        content = json.optString("content");
        createTs = json.optLong("create_ts");
        expireTs = json.optLong("expire_ts");
    }

    public PushMessage() {
    }

    public PushMessage(long id, byte type, String tag, String title, String content, long createTs, long expireTs) {
        this.id = id;
        this.type = type;
        this.tag = tag;
        this.title = title;
        this.content = content;
        this.createTs = createTs;
        this.expireTs = expireTs;
    }


    public String getContent() {
        return content;
    }

    public long getExpireTs() {
        return expireTs;
    }


    public long getCreateTs() {
        return createTs;
    }


    public long getId() {
        return id;
    }


    public long getJobId() {
        return jobId;
    }


    public String getTitle() {
        return title;
    }


    public byte getType() {
        return type;
    }

    /**
     * tag must be non-null; each of the three tag checks throws NullPointerException otherwise.
     */
    public boolean isAllTag() {
        return tag.equals(NetConstants.TAG_ALL);
    }


    public boolean hasNoTag() {
        return tag.isEmpty();
    }

    /**
     * True only for a real target: "sports" gives true, while "" and the TAG_ALL value give false.
     */
    public boolean hasTargetTag() {
        return !(tag.isEmpty() || tag.equals(NetConstants.TAG_ALL));
    }


    /**
     * Must read in exactly the order writeTo writes: id, type, jobId, tag, title, compressed flag,
     * content bytes, createTs, expireTs. With the flag set, content is rebuilt by decompressing
     * the bytes; otherwise the bytes are decoded as UTF-8.
     */
    public void readFrom(PacketReader reader) {
        id = reader.readLong();
        type = reader.readByte();
        jobId = reader.readLong();
        tag = reader.readString();
        title = reader.readString();
        if (reader.readBoolean()) {
            compressedContent = reader.readBytes();
            decompressContent();
        } else {
            content = new String(reader.readBytes(), NetConstants.UTF_8);
        }
        createTs = reader.readLong();
        expireTs = reader.readLong();
    }

    public void setContent(String content) {
        this.content = content;
    }


    public void setExpireTs(long expireTs) {
        this.expireTs = expireTs;
    }


    public void setCreateTs(long createTs) {
        this.createTs = createTs;
    }


    public void setId(long id) {
        this.id = id;
    }


    public void writeTo(OutgoingPacket item) {
        item.writeLong(id);
        item.writeByte(type);
        item.writeLong(jobId);
        item.writeString(tag);
        item.writeString(title);
        // When compressedContent is null, content must be non-null for the UTF-8 branch.
        if (compressedContent != null) {
            item.writeBoolean(true);
            item.writeBytes(compressedContent);
        } else {
            item.writeBoolean(false);
            item.writeBytes(content.getBytes(NetConstants.UTF_8));
        }
        item.writeLong(createTs);
        item.writeLong(expireTs);
    }


    public void setTag(String tag) {
        this.tag = tag;
    }


    public PushMessage setJobId(long jobId) {
        this.jobId = jobId;
        return this;
    }


    public void setTitle(String title) {
        this.title = title;
    }


    public void setType(byte type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "MessageInfo{" +
                "id=" + id +
                ", type=" + type +
                ", jobId=" + jobId +
                ", tag='" + tag + '\'' +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", createTs=" + createTs +
                ", expireTs=" + expireTs +
                ", compressedContent=" + Arrays.toString(compressedContent) +
                '}';
    }


    public static final int SECONDS_PER_MINUTE = 60;
}
