package app.book;

/**
 * 文件信息
 */
public class FileInfo {

    /**
     * 文件类型
     */
    public int type;

    /**
     * 文件路径
     */
    public String path;

    /**
     * 文件名
     */
    public String name;

    /**
     * 文件扩展名
     */
    public String extension;

    /**
     * 起始位置
     */
    public int startOffset;

    /**
     * 结束位置
     */
    public int endOffset;

    /**
     * 文件是否有效
     */
    public boolean valid;
}
