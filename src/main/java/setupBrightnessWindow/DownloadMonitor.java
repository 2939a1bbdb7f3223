package setupBrightnessWindow;

public interface DownloadMonitor {
}
