/*
 * Functional contract that maps one boolean input to a boolean output.
 */
package app.callback;

/**
 * 布尔过滤器接口 - 函数式接口
 */
public interface BooleanFilter {
    boolean test(boolean value);
}
