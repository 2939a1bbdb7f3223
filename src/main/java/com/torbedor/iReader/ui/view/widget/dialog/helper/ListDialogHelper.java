/*
 * Shows a menu map as a single-choice list in a plain ZYDialog. The constructor copies the map's
 * entries, in the map's iteration order, into two parallel lists, so a row's position indexes both
 * its text and its key. buildDialogSys must run before updateView or tryDimissAlertDialog do
 * anything, since both act on the list and dialog it stores.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import java.util.ArrayList;
import java.util.Map;

/**
 * A dialog listing a menu (key to text); a tap tells the listener the row and its key and closes
 * the dialog.
 */
public class ListDialogHelper {
    /**
     * Kept in step with texts: entry i of each list belongs to row i.
     */
    private final ArrayList<Integer> keys = new ArrayList<>();
    private final ArrayList<String> texts = new ArrayList<>();
    private ListView listView;
    private ZYDialog dialog;
    /**
     * -1 disables no row; the adapter reads this value each time isEnabled is asked.
     */
    private int unEnabledPosition = -1;

    public ListDialogHelper(Context context, Map<Integer, String> menu) {
        for (Map.Entry<Integer, String> entry : menu.entrySet()) {
            keys.add(entry.getKey());
            texts.add(entry.getValue());
        }
    }

    public ZYDialog buildDialogSys(Context context, final OnZYItemClickListener listener) {
        final ZYDialog dialog = new ZYDialog(context);
        this.dialog = dialog;
        listView = new ListView(context);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, texts) {
            @Override
            public boolean isEnabled(int position) {
                return position != unEnabledPosition;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog closes before the listener runs. The id passed is the row's menu key,
                // not the adapter's id; for example, for a menu iterated as 5 to "A" then 9 to
                // "B", tapping row 1 reports id 9.
                dialog.dismiss();
                listener.onItemClick(dialog, parent, view, position, keys.get(position));
            }
        });
        dialog.setContentView(listView);
        return dialog;
    }

    /** Greys the row out: a tap on it does nothing. */
    public void setUnEnbalePosition(int position) {
        unEnabledPosition = position;
    }

    /** Closes the dialog when it shows. */
    public void tryDimissAlertDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /** Marks the row as chosen. */
    public void updateView(int position) {
        if (listView != null) {
            listView.setItemChecked(position, true);
        }
    }
}
