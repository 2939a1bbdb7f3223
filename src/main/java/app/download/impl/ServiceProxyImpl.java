package app.download.impl;

import app.download.engine.DefaultTaskScheduler;

/**
 * TEMP until the binder side lands.
 */
public class ServiceProxyImpl extends DefaultTaskScheduler {
}
