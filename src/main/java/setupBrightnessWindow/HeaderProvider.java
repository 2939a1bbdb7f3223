package setupBrightnessWindow;

public interface HeaderProvider {
}
