/*
 * Builds and sends one HTTP request with HttpURLConnection and parses the reply as a JSON object.
 * Callers pick the method through a static factory, then fill headers, query parameters and form
 * parameters, where each name holds a list of values. execute turns the query map into the URL
 * through buildUrl. For POST, PUT and PATCH only, it also writes the form map as a URL-encoded
 * body through encodeBody. Any failure, including a reply that is not a JSON object, surfaces as a
 * NocketException.
 */
package app.http;

import com.torbedor.nocket.core.NocketException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.push.NetConstants;

import org.json.JSONObject;

public class HttpRequest {
    public Map<String, String> headers = new HashMap<String, String>();
    /**
     * Each name maps to a list so a name can repeat; HashMap iteration order means the order of
     * pairs in the URL or body is not fixed.
     */
    public Map<String, List<String>> queryParams = new HashMap<String, List<String>>();
    public Map<String, List<String>> formParams = new HashMap<String, List<String>>();
    public String method;
    public String url;

    public HttpRequest(String method, String url) {
        this.method = method;
        this.url = url;
    }

    public static HttpRequest head(String url) {
        return new HttpRequest(NetConstants.METHOD_HEAD, url);
    }

    public static HttpRequest delete(String url) {
        return new HttpRequest(NetConstants.METHOD_DELETE, url);
    }

    /**
     * Joins every value as name=value pairs separated by '&' and returns the UTF-8 bytes; values
     * are URL-encoded but names are written as given. With form params {q: ["a b", "c"]} the body
     * is q=a+b&q=c, and with no params it is empty.
     */
    private byte[] encodeBody() {
        if (formParams.isEmpty()) {
            return new byte[0];
        }

        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : formParams.entrySet()) {
            for (String value : entry.getValue()) {
                b.append(entry.getKey());
                b.append('=');
                b.append(urlEncode(value));
                b.append('&');
            }
        }
        // Drops the trailing '&' left after the last pair.
        b = new StringBuilder(b.substring(0, b.length() - 1));
        return b.toString().getBytes(NetConstants.UTF_8);
    }

    /**
     * URLEncoder turns spaces into '+' and percent-encodes other reserved characters.
     */
    private String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return "unknown";
        }
    }

    private String buildUrl() {
        if (queryParams.isEmpty()) {
            return url;
        }
        StringBuilder url = new StringBuilder(this.url);
        if (this.url.lastIndexOf("?") < 0) {
            url.append('?');
        } else if (!this.url.endsWith("?") && !this.url.endsWith("&")) {
            url.append('&');
        }
        for (Map.Entry<String, List<String>> entry : queryParams.entrySet()) {
            for (String value : entry.getValue()) {
                url.append(entry.getKey());
                url.append('=');
                try {
                    url.append(URLEncoder.encode(value, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    url.append("unknown");
                }
                url.append('&');
            }
        }
        url = new StringBuilder(url.substring(0, url.length() - 1));
        return url.toString();
    }

    public static HttpRequest post(String url) {
        return new HttpRequest(NetConstants.METHOD_POST, url);
    }

    public static HttpRequest get(String url) {
        return new HttpRequest(NetConstants.METHOD_GET, url);
    }

    public static HttpRequest options(String url) {
        return new HttpRequest(NetConstants.METHOD_OPTIONS, url);
    }

    public static HttpRequest patch(String url) {
        return new HttpRequest(NetConstants.METHOD_PATCH, url);
    }

    public static HttpRequest put(String url) {
        return new HttpRequest(NetConstants.METHOD_PUT, url);
    }

    /**
     * Appends to the list for name, creating a one-slot list on first use, so repeated calls send
     * repeated name=value pairs.
     */
    public HttpRequest addFormParam(String name, String value) {
        List<String> values = formParams.get(name);
        if (values == null) {
            values = new ArrayList<String>(1);
            formParams.put(name, values);
        }
        values.add(value);
        return this;
    }

    /**
     * Replaces any values already held for name with the given list.
     */
    public HttpRequest setFormParams(String name, List<String> values) {
        formParams.put(name, values);
        return this;
    }

    public Map<String, List<String>> getFormParams() {
        return formParams;
    }

    public HttpRequest setHeader(String header, String value) {
        headers.put(header, value);
        return this;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getMethod() {
        return method;
    }

    public HttpRequest addQueryParam(String name, String value) {
        List<String> values = queryParams.get(name);
        if (values == null) {
            values = new ArrayList<String>(1);
            queryParams.put(name, values);
        }
        values.add(value);
        return this;
    }

    public HttpRequest setQueryParams(String name, List<String> values) {
        queryParams.put(name, values);
        return this;
    }

    public Map<String, List<String>> getQueryParams() {
        return queryParams;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Opens a connection with caching off, a 5 s connect timeout and a 30 s read timeout. It sends
     * the headers and writes the body only when output is enabled. The whole response stream is
     * read in 1 KB chunks, decoded as UTF-8 and parsed as one JSON object. HttpURLConnection
     * throws from getInputStream for error statuses, so those also end in NocketException. The
     * connection is disconnected in every case.
     */
    public JSONObject execute() {
        HttpURLConnection http = null;
        try {
            URL u = new URL(buildUrl());
            http = (HttpURLConnection) u.openConnection();
            http.setUseCaches(false);
            http.setConnectTimeout(5000);
            http.setReadTimeout(30000);
            http.setDoInput(true);
            http.setRequestMethod(method);
            // Only these three methods carry a body; the others send none even if form params are
            // set.
            if (NetConstants.METHOD_POST.equals(method) || NetConstants.METHOD_PUT.equals(method)
                    || NetConstants.METHOD_PATCH.equals(method)) {
                http.setDoOutput(true);
            } else {
                http.setDoOutput(false);
            }

            // headers must be set before the connection is opened
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                http.setRequestProperty(entry.getKey(), entry.getValue());
            }
            http.connect();
            if (http.getDoOutput()) {
                OutputStream out = http.getOutputStream();
                try {
                    out.write(encodeBody());
                } finally {
                    out.close();
                }
            }

            byte[] buffer = new byte[1024];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = http.getInputStream();
            try {
                int size = 0;
                while ((size = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, size);
                }
            } finally {
                in.close();
            }

            // The reply must be a JSON object; an array or plain text throws JSONException, which
            // is wrapped below.
            JSONObject result = new JSONObject(new String(bytes.toByteArray(), NetConstants.UTF_8));

            return result;
        } catch (Throwable t) {
            throw new NocketException("http client request failed", t);
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
    }

}
