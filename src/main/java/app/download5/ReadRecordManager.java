/*
 * Tracks a list of book IDs in memory and persists it in shared preferences under "ReadRecord".
 * save joins the newest MAX_RECORDS IDs with "|", passes the bytes through Common.DataEncode with
 * the account's codec key and stores them as Base64, and load reverses those steps. The singleton
 * loads once when the class initialises, and changes stay in memory until save is called.
 */
package app.download5;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.Common;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.LOG;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class ReadRecordManager {

    public static final ReadRecordManager INSTANCE = new ReadRecordManager();

    public static final int MAX_RECORDS = 10;
    public ArrayList<Integer> records;

    public ReadRecordManager() {
        load();
    }

    public static ReadRecordManager getInstance() {
        return INSTANCE;
    }

    /**
     * Duplicates are skipped, so each ID appears once and removeRecord only needs to drop the
     * first match.
     */
    public void addRecord(int bookID) {
        if (!contains(bookID))
            records.add(bookID);
    }

    public void removeRecord(int bookID) {
        for (int i = 0; i < records.size(); i++) {
            int cid = records.get(i);
            if (cid == bookID) {
                records.remove(i);
                return;
            }
        }
    }

    public void load() {
        byte[] data = null;
        records = new ArrayList<Integer>();
        // An empty stored value means nothing was saved, and the list stays empty.
        String serializeStr = SPHelper.getInstance().getString("ReadRecord", "");
        // 未保存任何记录
        if (serializeStr.length() <= 0)
            return;
        data = BASE64.decode(serializeStr);
        if (data != null)
            Common.DataDecode(data, data.length, Account.getInstance().getDataCodecKey());
        String sValue = "";
        try {
            sValue = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOG.E("ireader2", "LocalOrderRecord init error:1");
        }
        // save leaves a trailing "|", which split drops: "5|8|" gives ["5","8"].
        String[] ids = sValue.split("\\|");
        try {
            for (int i = 0; i < ids.length; i++)
                records.add(Integer.parseInt(ids[i]));
        } catch (NumberFormatException e) {
            // One unparsable ID discards the whole list and blanks the stored value.
            records.clear();
            // 清除掉无效的字符串
            SPHelper.getInstance().setString("ReadRecord", "");
        }
    }

    public void save() {

        // A null or empty list stores "", so the next load yields an empty list.
        if (records == null || records != null && records.size() == 0) {
            SPHelper.getInstance().setString("ReadRecord", "");
            return;
        }

        StringBuffer sb = new StringBuffer();

        int start = 0;
        // Only the last MAX_RECORDS IDs are written: with 13 records, start is 3 and indexes 3 to
        // 12 are kept, while the in-memory list is not shortened.
        if (records.size() > MAX_RECORDS) {
            start = records.size() - MAX_RECORDS;
        }

        for (int i = start; i < records.size(); i++) {
            LOG.I("ireader2", records.get(i) + "");
            sb.append(records.get(i));
            sb.append("|");
        }
        byte[] data = null;
        try {
            data = sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOG.E("ireader2", "LocalOrderRecord save error:1");
            return;
        }
        if (data != null) {
            Common.DataEncode(data, data.length, Account.getInstance().getDataCodecKey());

            // 编码数据
            String encodeStr = BASE64.encode(data);
            // 存储
            SPHelper.getInstance().setString("ReadRecord", encodeStr);
        }

    }

    public boolean contains(int bookID) {
        for (int i = 0; i < records.size(); i++) {
            int cid = records.get(i);
            if (cid == bookID)
                return true;
        }
        return false;
    }

}
