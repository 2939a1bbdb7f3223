/*
 * Keeps a batch of timed sentences supplied through TwsListener and maps each audio position to
 * the sentence being spoken. addTasks either replaces the batch or recognises a repeat of its
 * tail, repairs bad time spans and computes fillStart, the slot from which the next batch is
 * requested. updatePosition scans forward from the taskIndex cursor, reports the match with
 * onHighlight and asks once per batch for more through onNeedMoreContent. It clears everything
 * with onTwsFinish once the position passes the last sentence. lastContent is the anchor sent with
 * each request and may become the head of the next batch.
 */
package reader.tws;

import com.torbedor.iReader.Plug.Tts.LoadDirction;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import callback.TwsListener;

/**
 * 文件名: TwsSentenceQueue
 *
 * 描述 文本跟随句子队列管理
 */
public class TwsSentenceQueue
{

    public static final int              DEFAULT_TOTAL  = 100;    //默认任务个数
    /**
     * After a hit at slot i, the scan also checks slots i+1 up to i+SEARCH_WINDOW-1 for
     * another sentence covering the same position, and prefers that one.
     */
    public static final int              SEARCH_WINDOW  = 10;
    public static final int              DEFAULT_DURATION = 1000;    //默认句子时长
    public List<TwsSentence>             tasks = new ArrayList<>();
    /**
     * Scan cursor for updatePosition. Searching starts here, so a position covered only by an
     * earlier slot is not found until something rewinds the cursor to 0.
     */
    public int                           taskIndex = 0;
    public TwsListener                   listener;
    public int                           currentPosition;
    public boolean                       pendingLoad; // 是否正在异步加载
    public TwsSentence                   lastContent;
    /**
     * Set when updatePosition issues its threshold request and cleared only when addTasks replaces
     * the batch, so one batch triggers at most one such request.
     */
    public boolean                       needMoreRequested;

    public int                           taskCount = DEFAULT_TOTAL;
    public static final int              PREFETCH_COUNT  = 10;    // 预加载句子个数
    public int                           fillStart;
    public boolean                       needMoreContent;
    public LoadDirction direction = LoadDirction.next;

    /**
     * Fetches a batch with no anchor sentence and returns it without storing it in the queue;
     * returns null when no listener is set.
     */
    public List<TwsSentence> loadTasks()
    {
        if (listener != null)
        {
            List<TwsSentence> twsSentences = listener.onNeedMoreContent(direction, null);
            return twsSentences;
        }
        return null;
    }

    // 修正起止时间异常的句子，章节倒退时移除第一句
    private void fixErrorTasks(List<TwsSentence> tasks) {
        if (tasks == null || tasks.isEmpty()) {
            return;
        }
        long time = System.currentTimeMillis();
        TwsSentence first = tasks.get(0);
        boolean removeFirst = false;
        int firstChapterIndex = first != null ? first.getChapterIndex() : 0;
        for (int i = 0; i < tasks.size(); i++) {
            TwsSentence item = tasks.get(i);
            if (item != null) {
                // A later sentence with a lower chapter than the head marks the head for removal
                // after the loop; for example, chapters 5, 4, 4 leave 4, 4.
                if (!removeFirst && i >= 1 && item.getChapterIndex() < firstChapterIndex) {
                    removeFirst = true;
                }
                if (item.getStartTime() >= item.getEndTime()) {
                    LOG.D("tws","第 " + (i + 1) + " 句对应关系异常... " + item.toString());
                    // A span off by exactly one is closed up against the next sentence: start
                    // 5000, end 4999 with a next span of 5200-6000 gives end 5199. If the next
                    // span is itself bad, the start is pulled back to the end. The final sentence
                    // instead gets DEFAULT_DURATION, so 5000-4999 becomes 5000-6000.
                    if (item.getStartTime() - item.getEndTime() == 1) {
                        if (i + 1 < tasks.size()) {
                            TwsSentence nextResult = tasks.get(i + 1);
                            if (nextResult != null && nextResult.getEndTime() > nextResult.getStartTime()) {
                                // 结束时间改为下一句开始时间减1
                                item.setEndTime(nextResult.getStartTime() - 1);
                                LOG.D("tws", "对应关系异常-修改 -- 1 " + item.toString());
                                // Covers a next sentence that starts at or before this one: a next
                                // start of 4800 gives end 4799, and the start then becomes 4799 as
                                // well.
                                if (item.getStartTime() > item.getEndTime()) {
                                    item.setStartTime(item.getEndTime());
                                    LOG.D("tws", "对应关系异常-修改 -- 2 " + item.toString());
                                }
                                continue;
                            }
                            item.setStartTime(item.getEndTime());
                            LOG.D("tws","对应关系异常-修改 -- 3 " + item.toString());
                        } else {// 最后一句，结束时间设为开始时间加默认时长
                            item.setEndTime(item.getStartTime() + DEFAULT_DURATION);
                            LOG.D("tws","对应关系异常-修改 -- 4 " + item.toString());
                        }
                    }else {
                        // Any other inversion, including equal times, becomes a zero-length span
                        // at the old end; for example, 4000-3500 becomes 3500-3500.
                        item.setStartTime(item.getEndTime());
                        LOG.D("tws","对应关系异常-修改 -- 5 " + item.toString());
                    }
                }
            }
        }
        if (removeFirst) {
            tasks.remove(0);
        }
        LOG.D("tws", "handleErrorTasks  耗时..." + (System.currentTimeMillis() - time));
    }

    public synchronized void addTasks(List<TwsSentence> tasks)
    {
        if (tasks == null || tasks.isEmpty())
        {
            return;
        }
        boolean autoLoadEnough = false;
        // A batch small enough to fit in the prefetch tail may just repeat that tail. Each
        // incoming item i is compared with existing slot fillStart+i+1; with taskCount 50 and
        // fillStart 39, up to 10 items are checked against slots 40 to 49. Null items and slots
        // past the end are not compared.
        if (tasks.size() <= taskCount - 1 - fillStart && this.tasks.size() > tasks.size())
        {
            autoLoadEnough = true;
            int taskSize = tasks.size();
            for (int i = 0; i < taskSize; i++)
            {
                TwsSentence item = tasks.get(i);
                int oldIndex = fillStart + i + 1;
                if (item != null && this.tasks.size() > oldIndex && !item.isSameAs(this.tasks.get(oldIndex)))
                {
                    autoLoadEnough = false;
                    break;
                }
            }
            // On a full match nothing is replaced and needMoreRequested stays set, so
            // updatePosition will not request again for this batch.
            if (autoLoadEnough && listener != null){
                listener.onTasksUnchanged();
            }
        }
        if (!autoLoadEnough){
            needMoreRequested = false;
            this.tasks.clear();
            taskIndex = 0;

            TwsSentence reference = tasks.get(0);
            // The previously highlighted sentence is kept as the new head when it lies before the
            // batch: either in an earlier chapter, or in the same chapter ending at or before the
            // first new start.
            if (lastContent != null && (lastContent.getChapterIndex() < reference.getChapterIndex()
                    || lastContent.getChapterIndex() == reference.getChapterIndex() && lastContent.getEndTime() <= reference.getStartTime()))
            {
                this.tasks.add(lastContent);
            }

            boolean result = this.tasks.addAll(tasks);
            LOG.E("tws", "addTasks " + result);
            fixErrorTasks(this.tasks);
            taskCount = this.tasks.size();
            // Prefetch begins at most PREFETCH_COUNT slots before the end and never before the
            // middle: 50 sentences give 49 - 10 = 39, 6 give 5 - 3 = 2, and one gives 0.
            fillStart = taskCount - 1 - Math.min(PREFETCH_COUNT, taskCount/2);
            pendingLoad = false;
        }
    }

    /**
     * Empties the batch and forgets the anchor, while taskCount, fillStart and needMoreRequested
     * keep their values until the next addTasks.
     */
    public void resetState() {
        tasks.clear();
        taskIndex = 0;
        currentPosition = 0;
        pendingLoad = false;
        lastContent = null;
        needMoreContent =false;
    }

    public synchronized void clearLastContent()
    {
        // Without an anchor, the next addTasks will not prepend the old sentence.
        lastContent = null;
        taskIndex = 0;
    }

    public synchronized void clearTasks()
    {
        if(tasks!=null){
            tasks.clear();
        }
    }

    public synchronized void updatePosition(int position,final int srcChapterIndex)
    {
        long startTime = System.currentTimeMillis();
        currentPosition = position;
        if (tasks == null || tasks.isEmpty())
        {
            needMoreContent = true;
            if (listener != null)
            {
                LOG.E("tws", "needMoreContent task is empty...." + (lastContent == null ? "" : lastContent.toString()));
                listener.onNeedMoreContent(direction, lastContent);
            }
            return;
        }
        TwsSentence first = tasks.get(0);
        if (srcChapterIndex == first.getChapterIndex()){
            // A position before the first sentence's start, or a chapter before the first
            // sentence's chapter, highlights the first sentence as a lead-in and stops. This early
            // return happens only when a listener is set.
            if(first.getStartTime() > position){
                if(listener != null){
                    LOG.E("tws", "花絮...." + first.toString());
                    lastContent = first;
                    listener.onHighlight(lastContent, position);
                    return;
                }
            }
        }else if(srcChapterIndex < first.getChapterIndex()){
            if(listener != null){
                LOG.E("tws", "整章花絮...." + first.toString());
                lastContent = first;
                listener.onHighlight(lastContent, position);
                return;
            }
        }
        TwsSentence last = tasks.get(tasks.size() - 1);
        // Playback in a chapter past the whole batch makes the batch useless, so it is dropped and
        // the listener is told which chapter was reached.
        if (srcChapterIndex > last.getChapterIndex()){//清下无效数据
            tasks.clear();
            taskIndex = 0;
            needMoreContent = true;
            if (listener != null){
                listener.onChapterBeyondTasks(srcChapterIndex);
            }
            return;
        }
        boolean notFindContent = true;
        for (int i = taskIndex; i < tasks.size(); i++)
        {
            TwsSentence content = tasks.get(i);
            // A sentence covers the half-open span from startTime up to but not including endTime
            // in the current chapter, so a position equal to endTime belongs to the next sentence.
            if (content != null && content.getChapterIndex() == srcChapterIndex
                    && position >= content.getStartTime() && position < content.getEndTime())
            {
                // Overlaps are resolved in favour of a later sentence within the window. With slot
                // i at 1000-3000 and slot i+1 at 2500-4000, position 2600 highlights i+1 and moves
                // the cursor there.
                for (int j = i + 1; j < Math.min(tasks.size(), i + SEARCH_WINDOW); j++)
                {
                    TwsSentence content1 = tasks.get(j);
                    if (content1 != null && content1.getChapterIndex() == srcChapterIndex
                            && position >= content1.getStartTime() && position < content1.getEndTime())
                    {
                        lastContent = content1;
                        taskIndex = j;
                        if (listener != null)
                        {
                            LOG.E("tws", "向后遍历  命中耗时...." + (System.currentTimeMillis() - startTime));
                            listener.onHighlight(lastContent, position);
                        }
                        LOG.E("tws", "position=" + position + "  offset    content=" + content.toString());
                        notFindContent = false;
                        break;
                    }
                }
                if (!notFindContent)
                {//找到了
                    break;
                }
                lastContent = content;
                taskIndex = i;
                if (listener != null)
                {
                    LOG.E("tws", "命中耗时...." + (System.currentTimeMillis() - startTime));
                    listener.onHighlight(lastContent, position);
                }
                LOG.E("tws", "position=" + position + "    content=" + content.toString());
                notFindContent = false;
                break;
            }
        }
        // 没有找到命中的句子
        if (notFindContent){
            // When no sentence covers the position, a position before the first start in that
            // chapter falls back to the first sentence, and one after the last start to the last
            // sentence. Otherwise lastContent keeps its earlier value.
            if (position < first.getStartTime() && srcChapterIndex == first.getChapterIndex()){
                // 给个默认值标黄 第一个value
                LOG.E("tws", "notFindContent 标黄第一句");
                lastContent = first;
                if (listener != null){
                    listener.onHighlight(lastContent, position);
                }
            }else if(position > last.getStartTime() && srcChapterIndex == last.getChapterIndex()){
                LOG.E("tws", "notFindContent 标黄最后一句");
                lastContent = last;
                if (listener != null){
                    listener.onHighlight(lastContent,position);
                }
            }
        }
        LOG.E("tws", "mPrt=" + taskIndex);
        boolean isLast =false;
        // Reaching the end of the last sentence moves the cursor to the final slot, so the
        // prefetch check below does not fire before finishing.
        if(position >= last.getEndTime() && srcChapterIndex == last.getChapterIndex()){
            taskIndex = taskCount - 1;
            lastContent = last;
            isLast =true;
        }
        // With taskCount 50 and fillStart 39, cursors 39 to 48 need more content, while cursor 49
        // does not.
        if (taskIndex >= fillStart && taskIndex < taskCount - 1)
        {
            needMoreContent = true;
        }else {
            needMoreContent = false;
        }
        if (!needMoreRequested && needMoreContent)
        {
            needMoreRequested = true;
            if (listener != null) {
                LOG.E("tws", "onNeedMoreContent  mPtr=" + taskIndex + " mLastTWSConent=" + (lastContent == null ? "null" : lastContent.getContent()));
                listener.onNeedMoreContent(direction,(lastContent));
            }
        }
        if (isLast) {
            LOG.D("tws", "position = " + position +"   mLastTWSContent.mEndTime = "+ lastContent.getEndTime());
            //tws 结束
            tasks.clear();
            taskIndex = 0;
            taskCount = 0;
            fillStart =0;
            if (listener != null) {
                listener.onTwsFinish(lastContent, srcChapterIndex, position);
            }
            LOG.D("tws", "清空播放列表");
        }

    }

    public List<TwsSentence> getTasks()
    {
        return tasks;
    }

    public boolean isNeedMoreContent() {
        return needMoreContent;
    }

    /**
     * Requests the next batch directly, neither checking nor setting needMoreRequested.
     */
    public void requestNextContent(){
        if (listener != null) {
            listener.onNeedMoreContent(direction, (lastContent));
        }
    }

    public synchronized void removeTasksBefore(int prevChapterIndex) {
        // Only leading sentences are removed: the walk stops at the first non-null item at or
        // after prevChapterIndex, and null items are skipped. The cursor then rewinds because slot
        // numbers have shifted.
        if (tasks != null && !tasks.isEmpty()) {//删除小于这个index的章节数据
            Iterator<TwsSentence> iterator = tasks.iterator();
            while (iterator.hasNext()) {
                TwsSentence item = iterator.next();
                if (item != null) {
                    if (item.getChapterIndex() < prevChapterIndex) {
                        iterator.remove();
                    } else {
                        break;
                    }
                }
            }
        }
        taskIndex = 0;
    }

    /**
     * Always uses the pre direction, whatever the direction field holds.
     */
    public void requestPreContent(){
        if (listener != null){
            listener.onNeedMoreContent(LoadDirction.pre, lastContent);
        }
    }


    public void setListener(TwsListener listener)
    {
        this.listener = listener;
    }



    public void setNeedMoreContent(boolean needMoreContent) {
        this.needMoreContent = needMoreContent;
    }

}
