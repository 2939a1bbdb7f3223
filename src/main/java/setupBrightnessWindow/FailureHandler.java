package setupBrightnessWindow;

public interface FailureHandler {
}
