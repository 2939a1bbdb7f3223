package app.download.ui;

/**
 * An ad's app as the compliance dialog shows it: name, version and developer, and the id of its
 * download.
 */
public class AppModel {
    public long id;
    public String appName;
    public String versionName;
    public String developerName;

    public AppModel(long id, String appName, String versionName, String developerName) {
        this.id = id;
        this.appName = appName;
        this.versionName = versionName;
        this.developerName = developerName;
    }
}
