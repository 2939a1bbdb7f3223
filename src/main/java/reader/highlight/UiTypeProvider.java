/*
 * Single-method interface that reports a UI type as an int.
 */
package reader.highlight;

/**
 * UI类型提供接口
 */
public interface UiTypeProvider {
    int getUIType();
}
