package app.book;

/**
 * 阅读位置
 */
public final class ReadPosition {

    /**
     * 章节索引
     */
    public int chapterIndex;

    /**
     * 章节内偏移量
     */
    public int offset;

    /**
     * 类型
     */
    public byte type;

    /**
     * 锚点
     */
    public String anchor;

    /**
     * 构造函数
     */
    public ReadPosition() {

    }
}
