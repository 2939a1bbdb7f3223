/*
 * Builds the scan menu in code as a vertical layout: one checkbox per entry of TYPES, then a scan
 * button and a letter-index button. Both buttons call the listener directly, so attach must have
 * been called before either is tapped.
 */
package localpopup;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.vellelor.cata.akmh.R;

import java.util.ArrayList;

import filelist.LocalMenuListener;

/**
 * The local files' "scan more" menu: the book types to look for across the storage, a button that
 * starts the scan, and the letter index.
 */
public class LocalMenuHelper {
    /**
     * The order here is the order of the boxes, and each box's label is the type string itself.
     */
    public static final String[] TYPES = {"txt", "epub", "umd", "chm", "pdf", "doc", "docx"};
    public final Context context;
    public final boolean isImageMode;
    public LocalMenuListener listener;
    /**
     * createView appends one box per type here; the scan button later reads every box in this
     * list.
     */
    public final ArrayList<CheckBox> boxes = new ArrayList<>();

    public LocalMenuHelper(Context context, boolean isImageMode) {
        this.context = context;
        this.isImageMode = isImageMode;
    }

    public void attach(LocalMenuListener listener) {
        this.listener = listener;
    }

    public View createView() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.color.white);
        for (String type : TYPES) {
            CheckBox box = new CheckBox(context);
            box.setText(type);
            box.setTextColor(context.getResources().getColor(R.color.color_common_text_tertiary));
            // Every box starts checked, so a scan without changes passes all seven types.
            box.setChecked(true);
            boxes.add(box);
            layout.addView(box);
        }
        Button scan = new Button(context);
        scan.setId(R.id.local_menu_scan);
        scan.setText(R.string.file_scan_more);
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> chosen = new ArrayList<>();
                for (CheckBox box : boxes) {
                    if (box.isChecked()) {
                        // The label is the type, so with only txt and pdf left checked the
                        // listener gets {"txt", "pdf"}, and an empty array when none is.
                        chosen.add(box.getText().toString());
                    }
                }
                listener.onPathsSelected(chosen.toArray(new String[0]));
            }
        });
        layout.addView(scan);
        Button letters = new Button(context);
        letters.setId(R.id.local_menu_letters);
        letters.setText(R.string.file_letter_index);
        letters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showLetterIndex();
            }
        });
        layout.addView(letters);
        return layout;
    }
}
