package setupBrightnessWindow;

/**
 * A switch a task asks.
 */
public interface BooleanCheck {
    boolean isEnabled();
}
