/*
 * Plain fastjson-mapped record for one timed audio paragraph entry: each @JSONField name binds a
 * snake_case JSON key to a public field.
 */
package app.tws.audio;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class AudioSentence {

    @JSONField(name = "audio_bid")
    public String audioBid;

    @JSONField(name = "audio_chap_id")
    public int audioChapterId;

    @JSONField(name = "para_id")
    public String paraId;

    @JSONField(name = "para_index")
    public int paraIndex;

    @JSONField(name = "start_time")
    public int startTime;

    @JSONField(name = "end_time")
    public int endTime;

    /**
     * Read from sentence_list as a list of Integer arrays; the layout inside each array is not
     * checked here.
     */
    @JSONField(name = "sentence_list")
    public List<Integer[]> sentenceList;
}
