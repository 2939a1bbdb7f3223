package dfpstore;

import android.content.Context;
import android.os.Environment;

/** Whether external storage is there to read and write. */
public class StorageChecker {
    public final Context context;

    public StorageChecker(Context context) {
        this.context = context;
    }

    public boolean checkStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
