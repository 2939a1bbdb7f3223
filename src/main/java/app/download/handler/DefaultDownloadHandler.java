package app.download.handler;

/**
 * The downloader's handler that the ad chain's set-up puts on its InitConfig.
 */
public class DefaultDownloadHandler {
}
