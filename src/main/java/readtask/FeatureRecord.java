package readtask;

import com.torbedor.iReader.tools.Util;

import java.util.Date;

import app.readtime.ReadTimeDbAdapter;

/**
 * The features used on one day, as bit flags in the task database's feature columns.
 */
public class FeatureRecord {
    private final String date;
    private final long[] features;

    public FeatureRecord(Date date, int count) {
        this.date = Util.getTimeFormatStr(date, "yyyy-MM-dd");
        this.features = new long[count];
    }

    /**
     * Sets the flag bits in the column of that name; an unknown name throws
     * IndexOutOfBoundsException.
     */
    public void setFeature(String name, int value) {
        int index = -1;
        for (int i = 0; i < ReadTimeDbAdapter.featureColumns.length; i++) {
            if (ReadTimeDbAdapter.featureColumns[i].equals(name)) {
                index = i;
            }
        }
        if (index < 0 || index >= features.length) {
            throw new IndexOutOfBoundsException("feature " + name);
        }
        features[index] |= value;
    }

    public long getFeature(int index) {
        return features[index];
    }

    public int getFeatureCount() {
        return features.length;
    }

    public String getDate() {
        return date;
    }
}
