/*
 * Dispatches requests carrying a doAction query parameter to an action class named by that
 * parameter's value. handle loads the class from ACTION_PACKAGE, runs its doAction and returns the
 * result serialized as JSON in a 200 response. Any exception along the way yields an empty 500.
 */
package app.wifi.http;

import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.wifi.action.AbsAction;

import java.io.PrintStream;

/**
 * 映射处理所有的action
 */
public class DoActionHandler implements RequestHandler {

    public static final String DO_ACTION_PARAM = "doAction";
    public static final String ACTION_PACKAGE = "com.torbedor.iReader.wifi.action";

    @Override
    public boolean canHandle(String url) {
        // A null or empty URL is rejected before the substring test.
        return !TextUtils.isEmpty(url) && url.contains(DO_ACTION_PARAM + "=");
    }

    @Override
    public void handle(String url, HttpConnection conn) throws Exception {

        try {
            Uri uri = Uri.parse(url);
            // The value is a simple class name, e.g. doAction=Foo loads ACTION_PACKAGE + ".Foo";
            // the class needs an accessible no-arg constructor and must be an AbsAction, or the
            // exception leads to the 500 branch.
            AbsAction action = (AbsAction) Class.forName(ACTION_PACKAGE + "." + uri.getQueryParameter(DO_ACTION_PARAM)).newInstance();
            String response = JSON.toJSONString(action.doAction(url, conn));
            // Length comes from the encoded bytes so Content-Length matches the body.
            byte[] data = response.getBytes();
            PrintStream ps = new PrintStream(conn.getOutputStream());
            ps.print("HTTP/1.1 200 OK\r\n");
            ps.print("Accept-Ranges:none\r\n");
            ps.print("Connection:close\r\n");
            ps.print("Content-Length:" + data.length + "\r\n");
            ps.print("Content-Type:text/json\r\n");
            ps.print("Server:liteserver\r\n");
            ps.print("\r\n");
            ps.write(data);
        } catch (Exception e) {
            LOG.e(e);
            // A missing class, a failed cast or an error inside doAction all end here.
            PrintStream ps = new PrintStream(conn.getOutputStream());
            ps.print("HTTP/1.1 500 Internal Server Error\r\n");
            ps.print("Connection:close\r\n");
            ps.print("Content-Length:0\r\n");
            ps.print("Server:liteserver\r\n");
            ps.print("\r\n");
            ps.flush();
        }
    }
}
