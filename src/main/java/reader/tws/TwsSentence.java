/*
 * Mutable holder for one sentence of read-aloud text: its content, the page, chapter and paragraph
 * it belongs to, and its audio span in milliseconds from startTime to endTime. It also carries an
 * opaque userData object used for locating it. TwsSentenceQueue compares instances with isSameAs
 * and adjusts their time fields in place when a span is out of order.
 */
package reader.tws;

import android.text.TextUtils;

/**
 * 文件名: TwsSentence
 *
 * 描述 音频对应的段落
 */
public class TwsSentence
{

    public Object  userData;           //定位必要数据
    public String  content;            // 文本内容
    public int     pageIndex;          //页码
    public int     chapterIndex;       //章节
    public int     startTime;         //音频起始时间 ms
    public int     endTime;            //音频结束时间 ms
    public int     paraId;             //段落

    public TwsSentence(Object userData, String content, int pageIndex, int chapterIndex, int startTime, int endTime, int paraId)
    {
        this.userData = userData;
        this.content = content;
        this.pageIndex = pageIndex;
        this.chapterIndex = chapterIndex;
        this.startTime = startTime;
        this.endTime = endTime;
        this.paraId = paraId;
    }

    public void setPageIndex(int pageIndex)
    {
        this.pageIndex = pageIndex;
    }

    public boolean isSameAs(TwsSentence twsSentence)
    {
        if (twsSentence == null)
        {
            return false;
        }
        // Content is compared only when this side has non-empty text, so a sentence with null or
        // empty content matches any content. The check is one-sided: a blank sentence can equal a
        // filled one, but not the reverse.
        if (!TextUtils.isEmpty(this.content) && !this.content.equals(twsSentence.content))
        {
            return false;
        }
        // userData takes no part in the comparison, and all five numeric fields must match
        // exactly.
        return this.pageIndex == twsSentence.pageIndex && this.chapterIndex == twsSentence.chapterIndex
                && this.startTime == twsSentence.startTime && this.endTime == twsSentence.endTime
                && this.paraId == twsSentence.paraId;
    }

    public int getPageIndex()
    {
        return pageIndex;
    }

    public int getChapterIndex()
    {
        return chapterIndex;
    }

    public String getContent()
    {
        return content;
    }

    public int getParaId()
    {
        return paraId;
    }

    public int getEndTime()
    {
        return endTime;
    }

    public Object getUserData()
    {
        return userData;
    }

    public int getStartTime()
    {
        return startTime;
    }

    public void setChapterIndex(int chapterIndex)
    {
        this.chapterIndex = chapterIndex;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public void setEndTime(int endTime)
    {
        this.endTime = endTime;
    }

    public void setUserData(Object userData)
    {
        this.userData = userData;
    }

    public void setParaId(int paraId)
    {
        this.paraId = paraId;
    }

    public void setStartTime(int startTime)
    {
        this.startTime = startTime;
    }

    @Override
    public String toString()
    {
        return "mContent = " + content  + " ,  mStartTime = " + startTime
                + " ,  mEndTime = " + endTime + " ,  mParaId = " + paraId;
    }
}
