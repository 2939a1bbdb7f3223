package setupBrightnessWindow;

public interface BinaryCheck {
}
