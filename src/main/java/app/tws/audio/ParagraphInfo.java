/*
 * Plain fastjson-mapped record whose public fields take para_id, para_index, chapter_id,
 * start_time and end_time; para_id is read as a long here.
 */
package app.tws.audio;

import com.alibaba.fastjson.annotation.JSONField;

public class ParagraphInfo {

    @JSONField(name = "para_id")
    public long paraId;

    @JSONField(name = "para_index")
    public int paraIndex;

    @JSONField(name = "chapter_id")
    public int chapterId;

    @JSONField(name = "start_time")
    public int startTime;

    @JSONField(name = "end_time")
    public int endTime;

}
