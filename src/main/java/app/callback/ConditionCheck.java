/*
 * No-argument contract that reports whether some condition currently holds.
 */
package app.callback;

/**
 * 条件检查回调
 */
public interface ConditionCheck {
    boolean isSatisfied();
}
