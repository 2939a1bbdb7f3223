/*
 * Tracks, per sending device, the file names still expected in a Wi-Fi transfer, so the activity
 * can ask isIdle whether anything is pending. A receiver registered in onCreate and unregistered
 * in onDestroy updates deviceFiles from three broadcasts. A file list sets a device's pending
 * names, a received file is imported and removed from its device's list, and a client exit drops
 * the device.
 */
package app.privetro;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.ui.activity.WifiSendActivity;
import com.torbedor.iReader.ui.presenter.BasePresenter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import fileimport.FileItemHelper;

public class WifiSendPresenter extends BasePresenter<WifiSendActivity> {

    /**
     * Maps a device name to its pending client file names; the list object taken from the intent
     * is stored as it is.
     */
    public HashMap<String, ArrayList<String>> deviceFiles = new HashMap<>();

    public WifiSendPresenter(WifiSendActivity activity) {
        super(activity);
    }

    /**
     * Sums the list sizes over all devices. For example, {A:[x,y], B:[z]} gives 3 and returns
     * false; an empty map gives 0 and returns true.
     */
    public boolean isIdle() {
        int fileCount = 0;
        Iterator<ArrayList<String>> iterator = deviceFiles.values().iterator();
        while (iterator.hasNext()) {
            fileCount += iterator.next().size();
        }
        return fileCount == 0;
    }

    private void putDeviceFiles(String device, ArrayList<String> files) {
        // A null or empty list removes the device rather than storing an empty entry.
        if (files == null || files.isEmpty()) {
            deviceFiles.remove(device);
        } else {
            deviceFiles.put(device, files);
        }
    }

    /**
     * An unknown device is ignored; otherwise the first matching name is removed, and the device
     * is dropped when its list reaches zero.
     */
    private void removeFromDevice(String device, String file) {
        ArrayList<String> files = deviceFiles.get(device);
        if (files != null) {
            files.remove(file);
            if (files.size() == 0) {
                deviceFiles.remove(device);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_WIFI_RECEIVE_FILE");
        filter.addAction("ACTION_WIFI_RECEIVE_FILELIST");
        filter.addAction("ACTION_WIFI_CLIENT_EXIT");
        ActionManager.registerBroadcastReceiver(fileReceiver, filter);
    }

    @Override
    public void onDestroy() {
        ActionManager.unregisterBroadcastReceiver(fileReceiver);
    }

    public ActionObservable.ActionReceiver fileReceiver = new ActionObservable.ActionReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while no view is attached are ignored, so the map is not
            // updated for them.
            if (getView() == null)
                return;

            String action = intent.getAction();
            switch (action) {
                case "ACTION_WIFI_RECEIVE_FILE":
                    // The received file is marked selected and added through FileItemHelper, then
                    // message 213 carrying its name is sent through APP.
                    FileItemHelper helper = new FileItemHelper();
                    String filePath = intent.getStringExtra("file");
                    FileItem item = new FileItem(new File(filePath));
                    item.mSelected = true;
                    helper.addFile(item, true, false);
                    Message message = new Message();
                    message.what = 213;
                    message.obj = item.mFileName;
                    APP.sendMessage(message);

                    String device = intent.getStringExtra("device");
                    String clientFileName = intent.getStringExtra("clientFileName");
                    // Pending removal uses the "clientFileName" extra, while the view is told
                    // about the separate "fileName" extra.
                    removeFromDevice(device, clientFileName);
                    getView().onFileReceived(intent.getStringExtra("fileName"));
                    break;
                case "ACTION_WIFI_RECEIVE_FILELIST":
                    String name = intent.getStringExtra("device");
                    ArrayList<String> fileList = intent.getStringArrayListExtra("list");
                    putDeviceFiles(name, fileList);
                    break;
                case "ACTION_WIFI_CLIENT_EXIT":
                    String deviceName = intent.getStringExtra("device");
                    // Drops every pending name for the device that left.
                    deviceFiles.remove(deviceName);
                    break;
            }
        }
    };
}
