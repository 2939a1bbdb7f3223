package app.bookshelf;

/**
 * 用来进行界面内View的选择
 */
public interface ItemSelector
{
    // 用来获取某个view是否被选中
    boolean isSelected(int position);

    // 用来获取某个View是否可被选择，返回false时将忽略点击返回选择
    boolean isSelectable(int position);

    // 设置某个View是否是选择状态
    void setSelected(int position, boolean isSelect);

    // 用来获取selected的count
    int getSelectedCount();
}
