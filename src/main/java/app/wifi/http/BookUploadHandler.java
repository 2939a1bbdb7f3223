/*
 * Receives a book uploaded from a browser as a multipart/form-data POST and saves it to the book
 * directory. handle first reads the body's part headers line by line through the connection's
 * reader until the blank line after a Content-Type line, keeping each non-empty line. It takes the
 * file name from the second Content-Disposition line. It then derives the file's byte count from
 * Content-Length minus the header bytes read and a fixed trailer length, and copies exactly that
 * many bytes from the input stream into a .tmp file. On an exact count the file is renamed, a
 * success event and broadcast go out on the main thread and a JSON 200 is written; otherwise a
 * JSON 500.
 */
package app.wifi.http;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * wifi上传书处理
 */
public class BookUploadHandler implements RequestHandler {

    /**
     * Upper bound on each read from the input stream, 10240 bytes.
     */
    private static final int SEGMENT_SIZE = 10 * 1024;
    /**
     * Bound to the main looper so the success notification runs on the UI thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    private void notifyUploadSuccess(final String filePath, final String fileName) {
        // Logs a click event tagged as a successful wifi transfer, then broadcasts
        // ACTION_WIFI_RECEIVE_FILE with the final path and name.
        handler.post(new Runnable() {
            @Override
            public void run() {
                EventMapData eventMapData = new EventMapData();
                eventMapData.page_type = "transfer_wifi";
                eventMapData.page_name = "wifi传书";
                eventMapData.cli_res_type = "send_success";
                SimpleArrayMap mapIdea = new ArrayMap();
                mapIdea.put("source", "0");
                eventMapData.ext = mapIdea;
                Util.clickEvent(eventMapData);

                Intent intent = new Intent("ACTION_WIFI_RECEIVE_FILE");
                intent.putExtra("file", filePath);//文件路径
                intent.putExtra("fileName", fileName);//文件名
                ActionManager.sendBroadcast(intent);
            }
        });
    }

    @Override
    public boolean canHandle(String url) {
        // Matches only the literal "?action=addBook", so the query must begin with that action.
        return url.contains("?action=addBook");
    }

    @Override
    public void handle(String url, HttpConnection conn) throws Exception {
        int contentLength = 0;
        // Names are compared case-insensitively here; a missing header leaves contentLength at 0.
        Iterator<Map.Entry<String, String>> ite = conn.getRequestHeaders().getEntries().iterator();
        while (ite.hasNext()) {
            Map.Entry<String, String> entry = ite.next();
            if (entry.getKey().equalsIgnoreCase("Content-Length")) {
                contentLength = Integer.parseInt(entry.getValue());
            }
        }

        ArrayList<String> tmpList = new ArrayList<>();
        Reader reader = conn.getReader();

        int c;
        int total = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        boolean hadR = false;
        String fileName = "";
        boolean complete = false;
        String tmp1 = "";//上一行内容
        // DecodingReader yields one byte value per read, so total counts the body bytes consumed,
        // later subtracted from Content-Length.
        while ((c = reader.read()) != -1) {
            total++;
            // The cast keeps the low 8 bits, restoring the original byte.
            bos.write((byte) c);

            // A line ends only on CR immediately followed by LF; a lone LF or any other byte after
            // CR resets hadR.
            if (c == 13) {//'\r'
                hadR = true;
                continue;
            } else if (c == 10) {//'\n'
                if (hadR) {
                    hadR = false;
                    byte[] bytes = bos.toByteArray();
                    bos = new ByteArrayOutputStream();

                    String tmp2 = new String(bytes);
                    // Drops the trailing CRLF; new String decodes with the platform charset.
                    tmp2 = tmp2.substring(0, tmp2.length() - 2);
                    if (!TextUtils.isEmpty(tmp2)) {
                        LOG.E("devTest", "tmp2:" + tmp2);
                        //放到集合中，找filename
                        tmpList.add(tmp2);
                    } else {
                        // A blank line right after a Content-Type header ends the file part's
                        // headers; a blank line after a plain field's Content-Disposition does not
                        // stop the loop.
                        if (!TextUtils.isEmpty(tmp1) && tmp1.startsWith("Content-Type")) {
                            complete = true;
                            //文件头读取完毕
                        }
                    }
                    LOG.E("devTest", "lastTmp:" + tmp2);
                    tmp1 = tmp2;
                } else {
                    hadR = false;
                }
            } else {
                hadR = false;
            }//end if
            if (complete) {
                break;
            }
        }//end while
        int index = 0;
        String fileNameStr = "";
        // The first Content-Disposition is skipped and the second used, e.g. from [boundary,
        // Content-Disposition: form-data; name="x", value, boundary, Content-Disposition: ...;
        // filename="a.txt", Content-Type: text/plain] the fifth entry is picked.
        for (int i = 0; i < tmpList.size(); i++) {
            String tmp = tmpList.get(i);
            if (tmp.startsWith("Content-Disposition")) {
                if (index != 0) {
                    fileNameStr = tmpList.get(i);
                    break;
                } else {
                    index++;
                }
            }
        }
        // Skips the 10 chars of filename=" and drops the closing quote, so ...filename="a.txt"
        // yields a.txt.
        fileName = fileNameStr.substring(fileNameStr.indexOf("filename=\"") + 10, fileNameStr.length() - 1);//截取出真正的文件名
        fileName = Util.getLegalFileName(fileName);
        LOG.E("devTest", "upload fileName:" + fileName);
        String filePath = PATH.getBookDir() + fileName;
        byte[] buf = new byte[SEGMENT_SIZE];
        // Bytes that follow the file content: CRLF, the boundary (tmpList.get(0)), a part named
        // Upload with value Submit Query, the closing boundary plus "--", and a final CRLF,
        // measured in the platform charset.
        int postFixLength = ("\r\n" + tmpList.get(0) + "\r\nContent-Disposition: form-data; name=\"Upload\"\r\n\r\nSubmit Query\r\n" + tmpList.get(0) + "--").getBytes().length + (new String("\r\n").getBytes()).length;//去除form表单自带的比需要的文件流多的大小
        int readBytes = 0;
        // File size by subtraction, e.g. Content-Length 5000, 300 header bytes and a 120-byte
        // trailer leave 4580 bytes to copy.
        int needReads = contentLength - total - postFixLength;
        // The first chunk is capped at SEGMENT_SIZE: 4580 stays 4580, 30000 becomes 10240.
        int needRead = needReads > (SEGMENT_SIZE) ? (SEGMENT_SIZE) : needReads;

        // Data lands in a .tmp file so the final name appears only once the byte count matches; a
        // leftover .tmp from an earlier attempt is removed.
        File tmpbakFile = new File(filePath + ".tmp");
        if (tmpbakFile.exists()) {
            tmpbakFile.delete();
        }
        InputStream inputStream = new BufferedInputStream(conn.getInputStream());
        OutputStream outputStream = null;
        outputStream = new FileOutputStream(filePath + ".tmp");
        int len;
        try {
            // Each request asks for at most the bytes still owed, so reading stops at the file's
            // end and the trailer is never written.
            while ((len = inputStream.read(buf, 0, needRead)) != -1) {
                readBytes += len;
                outputStream.write(buf, 0, len);
                if (readBytes >= needReads) {//表示读完了
                    break;
                }
                int remainBytes = needReads - readBytes;
                needRead = remainBytes > (SEGMENT_SIZE) ? (SEGMENT_SIZE) : remainBytes;
            }
        } catch (Exception e) {
            try {
                outputStream.close();
            } catch (Exception ignored) {
            }
            tmpbakFile.delete();
            throw e;
        }
        try {
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            LOG.e(e);
        }

        String send = "";
        if (readBytes == needReads) {//读到的文件流长度 = 实际应收到的文件流长度（去除postFix）
            //文件读取完整，重命名
            FILE.rename(filePath + ".tmp", filePath);
            notifyUploadSuccess(filePath, fileName);
            LOG.E("devTest", "upload success");
            send += "HTTP/1.1 200 OK\r\n";
            send += "Accept-Ranges:none\r\n";
            send += "Connection:close\r\n";
            send += "Content-Type:application/json\r\n";
            send += "Server: " + "liteserver 1.0" + "\r\n";
            send += "Accept-Ranges:none\r\n";
            JSONObject obj = null;
            String jsonStr = "";
            try {
                obj = new JSONObject();
                obj.put("code", 0);
                obj.put("msg", "upload success");
                jsonStr = obj.toString();
            } catch (Exception e) {
            }
            // Content-Length counts the JSON's bytes in the platform charset, not its chars.
            send += "Content-Length:" + jsonStr.getBytes().length + "\r\n";
            send += "\r\n";
            send += jsonStr;//填充内容
        } else {
            //文件解析中断
            LOG.E("devTest", "upload failed");
            // Reached when the stream ended before needReads bytes arrived; the .tmp file is not
            // renamed.
            send += "HTTP/1.1 500 error\r\n";
            send += "Accept-Ranges:none\r\n";
            send += "Connection:close\r\n";
            send += "Server: " + "liteserver 1.0" + "\r\n";
            send += "Content-Type:application/json\r\n";
            send += "Accept-Ranges:none\r\n";
            JSONObject obj = null;
            String jsonStr = "";
            try {
                obj = new JSONObject();
                obj.put("code", 1);
                obj.put("msg", "length error");
                jsonStr = obj.toString();
            } catch (Exception e) {
            }
            send += "Content-Length:" + jsonStr.getBytes().length + "\r\n";
            send += "\r\n";
            send += jsonStr;//填充内容
        }
        try {
            LOG.E("devTest", "response:" + send);
            // The response is written without flushing or closing here, and a write failure is
            // only logged.
            conn.getOutputStream().write(send.getBytes());
        } catch (Exception e) {
            LOG.e(e);
        }
    }
}
