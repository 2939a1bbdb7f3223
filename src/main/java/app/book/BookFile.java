package app.book;

/**
 * 文件外部类接口设计
 */
public interface BookFile {

    /**
     * 获取文件绝对路径
     */
    String getAbsolutePath();

    /**
     * 获取完整路径
     */
    String getFullPath();

    /**
     * 获取书籍类型
     */
    int getBookType();

    /**
     * 判断是否为HWN格式文件
     */
    boolean isHWN();

    /**
     * 判断是否为HTML格式文件
     */
    boolean isHTML();

    /**
     * 判断是否是pdf格式书籍
     */
    boolean isPDF();

    /**
     * 判断是否为Office文档
     */
    boolean isOffice();


    /**
     * 判断是否为CHM格式文件
     */
    boolean isCHM();
}
