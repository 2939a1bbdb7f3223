/*
 * Carries the parameters of one chapter fetch: a book id and chapter id pair for each of two
 * sources, several flags, a data type and a result callback. Callers fill it through the nested
 * Builder, which writes into a single instance and hands it back from build(). getBookId and
 * getChapterId then pick one pair according to dataType. Results come back through ResultCallback
 * together with the same request object, so one callback can tell its requests apart.
 */
package app.tws.audio;

import java.util.List;

public class ChapterRequest {
    public String bookId;
    public String audioBookId;
    public int bookChapterId;
    public int audioChapterId;
    public boolean needPlay;
    public boolean autoDownload;
    public boolean cacheOnly;
    public ResultCallback callback;
    public int dataType;
    public boolean silent;

    public ChapterRequest() {

    }

    /**
     * Returns bookId only when dataType is 1; every other value, including the default 0, selects
     * audioBookId.
     */
    public String getBookId() {
        if (dataType == 1) {
            return bookId;
        } else {
            return audioBookId;
        }
    }

    /**
     * Follows the same rule as getBookId: with dataType 1, bookChapterId 12 and audioChapterId 5
     * it returns 12, and with dataType 0 it returns 5.
     */
    public int getChapterId() {
        if (dataType == 1) {
            return bookChapterId;
        } else {
            return audioChapterId;
        }
    }

    public static class Builder {

        /**
         * Created in the constructor and written directly by each setter, so build() returns this
         * same object and later setter calls still change it.
         */
        public final ChapterRequest request;

        public Builder() {
            request = new ChapterRequest();
        }

        public Builder setNeedPlay(boolean needPlay) {
            request.needPlay = needPlay;
            return this;
        }

        public ChapterRequest build() {
            return request;
        }

        public Builder setAudioBookId(String bookId) {
            request.audioBookId = bookId;
            return this;
        }

        public Builder setAudioChapterId(int chapterId) {
            request.audioChapterId = chapterId;
            return this;
        }

        public Builder setBookChapterId(int chapterId) {
            request.bookChapterId = chapterId;
            return this;
        }

        public Builder setCacheOnly(boolean onlyCache) {
            request.cacheOnly = onlyCache;
            return this;
        }

        public Builder setBookId(String bookId) {
            request.bookId = bookId;
            return this;
        }

        public Builder setDataType(int dataType) {
            request.dataType = dataType;
            return this;
        }

        public Builder setAutoDownload(boolean autoDownload) {
            request.autoDownload = autoDownload;
            return this;
        }

        public Builder setSilent(boolean silent) {
            request.silent = silent;
            return this;
        }

        public Builder setCallback(ResultCallback callback) {
            request.callback = callback;
            return this;
        }
    }

    /**
     * Generic over the element type of the result list; both methods also receive the originating
     * request.
     */
    public interface ResultCallback<T> {

        /**
         * 结果数据
         *
         * @param result 获取到的数据
         */
        void onSuccess(ChapterRequest request, List<T> result);

        /**
         * 失败回调
         *
         * @param code 错误码
         * @param msg  错误信息
         */
        void onError(ChapterRequest request, int code, String msg);
    }

    /**
     * Prints only the id fields, dataType and needPlay; the remaining flags and the callback are
     * left out.
     */
    @Override
    public String toString() {
        return "booId: " + bookId +
                ", bookChapterId: " + bookChapterId +
                ", audioBookId: " + audioBookId +
                ", audioChapterId: " + audioChapterId +
                ", dataType: " + dataType +
                ", needPlay: " + needPlay;
    }
}
