package setupBrightnessWindow;

public interface DownloadEventListener {
}
