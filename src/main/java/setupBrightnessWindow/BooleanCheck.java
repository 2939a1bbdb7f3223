package setupBrightnessWindow;

public interface BooleanCheck {
}
