/*
 * Counts how often each ad id has been shown at each position per day, loading and saving the
 * counts as JSON in a file. Records are keyed by id, position and a day string from
 * CacheFileHelper.formatDay. getTimes reads a count, increment bumps or creates one, and save
 * writes the whole list back. AdPool reads these counts through AdCacheManager to enforce each
 * placement's daily limit.
 */
package ad.delivery;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import util.CacheFileHelper;
import util.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowRecord {
    public static final String KEY_RECORDS = "r";
    public static final String KEY_ID = "id";
    public static final String KEY_POS = "pos";
    public static final String KEY_DAY = "day";
    public static final String KEY_TIMES = "times";

    public List<ShowRecord.Record> records;

    public ShowRecord() {
        records = new ArrayList<ShowRecord.Record>();
    }

    /**
     * The argument is a file path, not JSON text. A missing or empty file yields an empty record
     * set rather than null.
     */
    public static ShowRecord fromJson(String showInfo) {
        ShowRecord record = new ShowRecord();
        if (!FileUtils.exists(showInfo)) {

            return record;
        }
        showInfo = FileUtils.readString(showInfo);
        if (TextUtils.isEmpty(showInfo)) {

            return record;
        }

        try {
            JSONObject jsonObject = new JSONObject(showInfo);
            JSONArray array = jsonObject.optJSONArray(KEY_RECORDS);
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject subObj = array.getJSONObject(i);


                    if (subObj != null) {
                        String day = subObj.optString(KEY_DAY);
                        String pos = subObj.optString(KEY_POS);
                        String id = subObj.optString(KEY_ID);
                        // getInt throws when times is missing, which ends the loop through the
                        // outer catch. Records added before that entry are kept.
                        int times = subObj.getInt(KEY_TIMES);

                        // Entries with an empty day, position or id are skipped.
                        if (!TextUtils.isEmpty(day)) {
                            if (!TextUtils.isEmpty(pos)) {
                                if (!TextUtils.isEmpty(id)) {
                                    // Add record.
                                    ShowRecord.Record r = new ShowRecord.Record(id, pos, day, times);
                                    record.records.add(r);
                                }
                            }
                        }
                    }
                }
            }

        } catch (Throwable ignored) {
        }
        return record;
    }

    /**
     * The date is reduced to its formatted day, so any two times on the same day match the same
     * record. The first matching record is returned.
     */
    private Record findRecord(Date date, String id, String pos) {
        if (TextUtils.isEmpty(id)  || TextUtils.isEmpty(pos)) {

            return null;
        }
        String day = CacheFileHelper.formatDay(date);

        for (int i = 0; i < records.size(); i++) {
            Record r = records.get(i);
            if (r == null) {
                continue;
            }

            if (!id.equals(r.id)) {
                continue;
            }

            if (!pos.equals(r.pos)) {
                continue;
            }

            if (!day.equals(r.day)) {
                continue;
            }

            return r;
        }

        return null;
    }

    public int getTimes(long date, String Id, String pos) {
        // A zero time, or an empty id or position, reads as 0 shows.
        if (date == 0L || TextUtils.isEmpty(Id) || TextUtils.isEmpty(pos)) {
            return 0;
        }

        Record r = findRecord(new Date(date), Id, pos);
        if (r == null) {
            return 0;
        } else {
            return r.times;
        }
    }

    /**
     * The first show on a given day creates a record with count 1; later shows increment it in
     * place. Changes stay in memory until save is called.
     */
    public void increment(Date date, String Id, String pos) {
        Record r = findRecord(date, Id, pos);
        if (r == null) {
            String day = CacheFileHelper.formatDay(date);
            records.add(new Record(Id, pos, day, 1));
        } else {
            r.times++;
        }
    }

    /**
     * Writes every non-null record as UTF-8 JSON under key r. An entry that fails to serialise is
     * left out, and any other failure is swallowed without notice.
     */
    public void save(String filePath) {
        try {
            // Convert to json string.
            JSONObject jsonObject = new JSONObject();
            JSONArray array = new JSONArray();
            for (Record record : records) {
                if (record != null) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put(KEY_ID, record.id);
                        obj.put(KEY_POS, record.pos);
                        obj.put(KEY_DAY, record.day);
                        obj.put(KEY_TIMES, record.times);
                        array.put(obj);
                    } catch (JSONException ignored) {
                    }
                }
            }
            jsonObject.put(KEY_RECORDS, array);

            byte[] bytes = jsonObject.toString().getBytes("utf-8");
            FileUtils.writeBytes(bytes, filePath);
        } catch (Exception ignored) {
        }
    }

    /**
     * One show count for an id, position and day string.
     */
    public static class Record {
        public Record(String id, String pos, String day, int times) {
            this.id = id;
            this.day = day;
            this.times = times;
            this.pos = pos;
        }

        public String id;
        public String pos;
        public String day;
        public int times;
    }
}
