package setupBrightnessWindow;

public interface ErrorHandler {
}
