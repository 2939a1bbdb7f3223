/*
 * Holds one book's shelf, reading, download and sync state as public mutable fields, serialized
 * with fastjson: fields marked serialize = false are skipped, and the rest are written under the
 * short names given in their annotations. Three getters fill an empty bookPath, pinYin or quanPin
 * on first use and store the result, so later calls return the stored value. Equality and hashing
 * depend only on bookPath, bookType and id, which makes those three fields the holder's identity
 * in sets and maps.
 */
package app.book;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;

import java.util.UUID;

/**
 * Content holder
 */
public class BookHolder {
    //书籍id
    @JSONField(serialize = false)
    public long id;

    //书籍名称
    @JSONField(name = "bName")
    public String bookName = "";

    //书籍来源id，为0时表示没有书籍id
    @JSONField(name = "bId")
    public int bookId;
    //封面路径
    @JSONField(serialize = false)
    public String coverPath = "";
    //书籍路径
    @JSONField(serialize = false)
    public String bookPath = "";
    //书籍类型
    @JSONField(name = "bType")
    public int bookType;
    @JSONField(serialize = false)
    public int downloadId;
    //作者
    @JSONField(name = "author")
    public String author = "";
    @JSONField(serialize = false)
    public String readSummary = "";
    @JSONField(serialize = false)
    public String isbn;
    //书名拼音
    @JSONField(serialize = false)
    public String pinYin = "";
    //书名全拼
    @JSONField(serialize = false)
    public String quanPin = "";
    //是否有新章节
    @JSONField(serialize = false)
    public boolean newChapter;
    @JSONField(serialize = false)
    public byte editType;//编辑类型
    @JSONField(serialize = false)
    public int bookSource = 0;// 书籍来源
    @JSONField(name = "totalSize")
    public int totalSize;//下载总大小
    @JSONField(serialize=false)
    public boolean coverUpdated;//是否更新封面
    //实际阅读进度
    @JSONField(serialize = false)
    public String readPosition = "";
    //阅读百分比
    @JSONField(serialize = false)
    public String readPercent = "";
    //资源名称
    @JSONField(name = "rName")
    public String resourceName;
    @JSONField(serialize = false)
    public int resourceType;//资源类型
    @JSONField(serialize = false)
    public int resourceId;//资源ID
    @JSONField(serialize = false)
    public int resourceVersion;//资源版本

    @JSONField(serialize = false)
    public String bookClass;//书籍所属分类
    /**
     * Starts at 100000000 until a real order is assigned; folderOrder below uses the same starting
     * value.
     */
    @JSONField(serialize = false)
    public long shelfOrder = 100000000;//在书架上的排序值
    @JSONField(serialize = false)
    public long folderOrder = 100000000;//在文件夹中的排序值
    @JSONField(serialize = false)
    public boolean shelfRecommend = false; // 是否书架推荐
    @JSONField(serialize = false)
    public boolean playingVoice;//是否正在播放语音
    @JSONField(serialize = false)
    public int chapterCount;//章节总数
    @JSONField(serialize = false)
    public String charset;//书籍编码
    @JSONField(name = "readTime")
    public String readTime;//书籍阅读时间
    @JSONField(serialize = false)
    public int readZoom;//书籍阅读缩放比例
    @JSONField(serialize = false)
    public String readOffsetX;//阅读界面的横偏移
    @JSONField(serialize = false)
    public String readOffsetY;//阅读界面的纵偏移
    @JSONField(serialize = false)
    public String publisher;//书籍出版社
    @JSONField(serialize = false)
    public String drmToken;//DRM token
    @JSONField(serialize = false)
    public String tags;//书籍标签
    @JSONField(serialize = false)
    public int downStatus;//书籍下载状态
    @JSONField(serialize=false)
    public String downUrl;
    @JSONField(serialize = false)
    public boolean deletable;//是否可删除
    @JSONField(serialize = false)
    public int shelfOrderWeight;//书架排序权重
    @JSONField(serialize = false)
    public boolean shelfHidden;// 是否在书架隐藏
    @JSONField(serialize = false)
    public int autoOrder;// 自动排序
    @JSONField(serialize = false)
    public int overStatus;// 书籍完结状态
    @JSONField(serialize = false)
    public int readTotalTime;// 阅读时长
    @JSONField(serialize = false)
    public String lastUploadDate;// 最后上传时间
    @JSONField(serialize = false)
    public String lastRestoreDate;// 最后还原时间
    @JSONField(serialize = false)
    public long lastUpdateDate;// 最后更新时间
    @JSONField(serialize = false)
    public int newChapterCount;
    @JSONField(serialize = false)
    public BookStatus status;// 书籍状态
    @JSONField(serialize = false)
    public boolean showRemindTag = false; // 是否显示提醒标签
    @JSONField(serialize = false)
    public String syncToken;
    @JSONField(serialize = false)
    public String cloudId;
    @JSONField(serialize = false)
    public String extraNote;


    /**
     * Returns the stored path, and invents one when it is null or empty. equals and hashCode read
     * the field directly, so the first call on a holder with no path changes its hash code. Do not
     * make that first call while the holder sits in a hash-based collection.
     */
    public String getBookPath() {
        if (TextUtils.isEmpty(bookPath)) {
            // A random UUID string gives a path-less holder a unique, stable value for the rest of
            // its life.
            bookPath = UUID.randomUUID().toString();
        }

        return bookPath;
    }

    public String getPinYin() {
        if (TextUtils.isEmpty(pinYin)) {
            // Computed from bookName only while pinYin is empty. Renaming the book later leaves
            // the old value in place unless pinYin is cleared first. An empty result is recomputed
            // on every call.
            pinYin = core.getPinYinStr(bookName);
        }

        return pinYin;
    }

    public String getQuanPin() {
        if (TextUtils.isEmpty(quanPin)) {
            // Same caching rule as getPinYin, but filled by a different helper,
            // SearchLocalBookUtil.getPinYin.
            quanPin = SearchLocalBookUtil.getPinYin(bookName);
        }

        return quanPin;
    }

    public boolean isBookIdEmpty() {
        // Zero is the marker for "no source id", as the bookId field comment states.
        return bookId == 0;
    }

    @Override
    public String toString() {
        // Labels use m-prefixed names that differ from the field names. syncToken, cloudId and
        // extraNote are not printed.
        return "BookHolder{" +
                "mID=" + id +
                ", mBookName='" + bookName + '\'' +
                ", mCoverPath='" + coverPath + '\'' +
                ", mBookPath='" + bookPath + '\'' +
                ", bookStatus=" + status +
                ", mIsUpdateCover=" + coverUpdated +
                ", mBookType=" + bookType +
                ", mdownloadId=" + downloadId +
                ", mBookId=" + bookId +
                ", mNewChapter=" + newChapter +
                ", mBookEditType=" + editType +
                ", mAuthor='" + author + '\'' +
                ", mReadsummary='" + readSummary + '\'' +
                ", mPinYin='" + pinYin + '\'' +
                ", mQuanPin='" + quanPin + '\'' +
                ", mBookSrc=" + bookSource +
                ", mReadPosition='" + readPosition + '\'' +
                ", mReadPercent='" + readPercent + '\'' +
                ", mResourceName='" + resourceName + '\'' +
                ", mResourceType=" + resourceType +
                ", mResourceId=" + resourceId +
                ", mResourceVersion=" + resourceVersion +
                ", mBookClass='" + bookClass + '\'' +
                ", mDownTotalSize=" + totalSize +
                ", mShelfOrder=" + shelfOrder +
                ", mFolderOrder=" + folderOrder +
                ", mIsShelfRecommend=" + shelfRecommend +
                ", mIsPlayingVoice=" + playingVoice +
                ", mChapterCount=" + chapterCount +
                ", mCharset='" + charset + '\'' +
                ", mReadTime='" + readTime + '\'' +
                ", mReadZoom=" + readZoom +
                ", mReadOffsetX='" + readOffsetX + '\'' +
                ", mReadOffsetY='" + readOffsetY + '\'' +
                ", mISBN='" + isbn + '\'' +
                ", mPublisher='" + publisher + '\'' +
                ", mDRMToken='" + drmToken + '\'' +
                ", mTags='" + tags + '\'' +
                ", mDownStatus=" + downStatus +
                ", mDownUrl='" + downUrl + '\'' +
                ", mIsDeleteable=" + deletable +
                ", mShelfOrderWeight=" + shelfOrderWeight +
                ", mShelfHide=" + shelfHidden +
                ", mAutoOrder=" + autoOrder +
                ", mBookOverStatus=" + overStatus +
                ", mReadTotalTime=" + readTotalTime +
                ", mLastUploadDate='" + lastUploadDate + '\'' +
                ", mLastRestoreDate='" + lastRestoreDate + '\'' +
                ", mLastUpdateDate=" + lastUpdateDate +
                ", mNewChapCount=" + newChapterCount +
                ", mIsShowRemindTag=" + showRemindTag +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        // Compares only bookPath (null-safe), bookType and id; every other field, including
        // bookName, is ignored.
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (BookHolder.class != obj.getClass()) {
            return false;
        } else {
            BookHolder other = (BookHolder) obj;
            // Two holders whose bookPath is null count as equal on path and go on to the type and
            // id checks.
            if (this.bookPath == null) {
                if (other.bookPath != null)
                    return false;
            } else if (!this.bookPath.equals(other.bookPath)) {
                return false;
            }

            if (this.bookType != other.bookType || this.id != other.id) {
                return false;
            }

            return true;
        }
    }

    @Override
    public int hashCode() {
        // Mixes the same three fields that equals compares, so equal holders always hash alike.
        // Example: bookPath null, bookType 1, id 5 gives ((31 + 0) * 31 + 1) * 31 + 5 = 29827.
        int bookPathHash = 0;
        if (bookPath != null) {
            bookPathHash = bookPath.hashCode();
        }
        // Folds the high 32 bits of id into the low 32 bits, so ids above the int range still
        // affect the hash; id 5 yields 5.
        int idHash = (int) (id ^ (id >>> 32));
        int prime = 31;
        return ((prime + bookPathHash) * prime + bookType) * prime + idHash;
    }

}
