package readtask;

import com.torbedor.iReader.tools.Util;

import java.util.Date;

/**
 * One read-time record: who read which book (bid) of which resource type on which day, and for how
 * many seconds. The seconds are kept encoded in bookpath, which is what the task database stores.
 */
public class ReadTask {
    public String date;
    public String accumulateDate;
    public String account;
    public String bid;
    public String resType;
    public String format;
    public int time;
    public String bookpath;

    public ReadTask() {
    }

    public ReadTask(Date date, String account, String bid, String resType, String format, int duration) {
        this(date, account, bid, resType, format, duration, ReadTimeUtil.encodeDuration(duration));
    }

    /**
     * The day is taken from date twice: as the record's date, which setDate may change (history
     * rows use "0"), and as the day whose running total it adds to, which stays.
     */
    public ReadTask(Date date, String account, String bid, String resType, String format, int duration, String bookpath) {
        this.date = Util.getTimeFormatStr(date, "yyyy-MM-dd");
        this.accumulateDate = this.date;
        this.account = account;
        this.bid = bid;
        this.resType = resType;
        this.format = format;
        this.time = duration;
        this.bookpath = bookpath;
    }

    /**
     * Sets the seconds and their encoded form together, so that what is stored follows.
     */
    public void setDuration(int duration) {
        time = duration;
        bookpath = ReadTimeUtil.encodeDuration(duration);
    }

    public int getDuration() {
        return time;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getFormat() {
        return format;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    public String getAccumulateDate() {
        return accumulateDate;
    }

    public String getAccount() {
        return account;
    }

    public String getBid() {
        return bid;
    }

    public String getResType() {
        return resType;
    }

    public void setBookpath(String bookpath) {
        this.bookpath = bookpath;
    }

    public String getBookpath() {
        return bookpath;
    }

    @Override
    public String toString() {
        return "ReadTask{date=" + date + ", account=" + account + ", bid=" + bid + ", resType=" + resType
                + ", format=" + format + ", time=" + time + "}";
    }

    /** Told of a read-time record's upload. */
    public interface Callback {
    }

    /** Where a read-time record stands. */
    public enum State {
        RECORDING, SAVED
    }
}
