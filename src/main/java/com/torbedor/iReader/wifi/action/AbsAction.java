package com.torbedor.iReader.wifi.action;

import app.wifi.http.HttpConnection;

/**
 * An action that the WiFi-transfer page asks for with ?doAction=NAME; its answer goes back as JSON.
 */
public abstract class AbsAction {
    public abstract Object doAction(String url, HttpConnection conn) throws Exception;
}
