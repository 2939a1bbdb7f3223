package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.vellelor.cata.akmh.R;

/**
 * The comic reader's menu: a bar (back 33, download 34, add to shelf 18, more 36), the chapter's
 * page seek bar (a page is 100 steps, so the listener's progress / 100 is the page) with the
 * chapter name and page, previous chapter / reset / next chapter buttons (tagged "Pre", "Reset",
 * "Next" for the click listener), night and danmu checks, the gift box (while open), and the menu grid.
 */
public class WindowCartoonRead extends WindowMenu_Bar {
    public final String bookId;
    public final boolean giftBoxOpen;
    public final LinearLayout remindLayout;
    public final TextView chapNameView;
    public final TextView pagePercentView;
    public final SeekBar seekBar;
    public final Button preButton;
    public final Button resetButton;
    public final Button nextButton;
    public final Button addBookButton;
    public final Button downloadButton;
    public final CheckBox nightCheck;
    public final CheckBox danmuCheck;
    public final PlayTrendsView playView;
    /** The gift box, shown while the server's chapter gift answer has it open. */
    public final TextView giftView;
    public ListenerSeek listenerSeek;
    public boolean needAdjustPadding;
    public int barPadding;

    public WindowCartoonRead(Context context, String bookId, boolean giftBoxOpen) {
        super(context);
        this.bookId = bookId;
        this.giftBoxOpen = giftBoxOpen;
        addBarButton(33, R.string.cartoon_menu_back);
        downloadButton = addBarButton(34, R.string.cartoon_menu_download);
        addBookButton = addBarButton(18, R.string.cartoon_menu_add_shelf);
        addBarButton(36, R.string.cartoon_menu_more);

        remindLayout = new LinearLayout(context);
        chapNameView = new TextView(context);
        pagePercentView = new TextView(context);
        remindLayout.addView(chapNameView);
        remindLayout.addView(pagePercentView);
        remindLayout.setVisibility(GONE);
        addView(remindLayout, 1);

        LinearLayout progressLayout = new LinearLayout(context);
        preButton = button(progressLayout, "Pre", R.string.cartoon_menu_pre);
        seekBar = new SeekBar(context);
        progressLayout.addView(seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        resetButton = button(progressLayout, "Reset", R.string.cartoon_menu_reset);
        resetButton.setEnabled(false);
        nextButton = button(progressLayout, "Next", R.string.cartoon_menu_next);
        addView(progressLayout, 2);

        LinearLayout checks = new LinearLayout(context);
        nightCheck = new CheckBox(context);
        nightCheck.setText(R.string.cartoon_menu_night);
        nightCheck.setClickable(false);
        checks.addView(nightCheck);
        danmuCheck = new CheckBox(context);
        danmuCheck.setText(R.string.cartoon_menu_danmu);
        danmuCheck.setClickable(false);
        checks.addView(danmuCheck);
        playView = new PlayTrendsView(context);
        checks.addView(playView);
        giftView = new TextView(context);
        giftView.setText(R.string.cartoon_menu_gift);
        giftView.setVisibility(giftBoxOpen ? VISIBLE : GONE);
        checks.addView(giftView);
        addView(checks, 3);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && listenerSeek != null) {
                    listenerSeek.adjust(bar, progress, bar.getMax());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (listenerSeek != null) {
                    listenerSeek.onSeek(bar, bar.getProgress(), bar.getMax());
                }
            }
        });
    }

    private Button button(LinearLayout parent, String tag, int labelRes) {
        Button button = new Button(getContext());
        button.setTag(tag);
        button.setText(labelRes);
        parent.addView(button);
        return button;
    }

    /** The previous, reset and next buttons report to {@code listener}; the view itself has no click. */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        preButton.setOnClickListener(listener);
        resetButton.setOnClickListener(listener);
        nextButton.setOnClickListener(listener);
    }

    public void setListenerSeek(ListenerSeek listener) {
        listenerSeek = listener;
    }

    /** A chapter of {@code max} pages from {@code min}, at page {@code current}; {@code step} pages a move. */
    public void initWindowReadProgress(int max, int min, int current, int step) {
        seekBar.setMax(Math.max(max, min) * 100);
        seekBar.setKeyProgressIncrement(step * 100);
        seekBar.setProgress(current * 100);
    }

    public void setProgressParam(int max, int min, int current) {
        initWindowReadProgress(max, min, current, 1);
    }

    public void setRemindVisible(int visibility) {
        remindLayout.setVisibility(visibility);
    }

    public void setChapName(String name) {
        chapNameView.setText(name);
    }

    /** Shows the page as "page/pages". */
    public void setPagePercent(int page, int pages) {
        pagePercentView.setText(page + "/" + pages);
    }

    public void setResetButtonStatus(boolean enabled) {
        resetButton.setEnabled(enabled);
    }

    public void setAddBkVisible(boolean visible) {
        ((View) addBookButton.getParent()).setVisibility(visible ? VISIBLE : GONE);
    }

    public void changeDownloadNum(int count) {
        downloadButton.setText(count > 0 ? getContext().getString(R.string.cartoon_menu_download) + " " + count
                : getContext().getString(R.string.cartoon_menu_download));
    }

    public void setNightCheck(boolean night) {
        nightCheck.setChecked(night);
    }

    public void setCartoonDanmuCheck(boolean open) {
        danmuCheck.setChecked(open);
    }

    /** Colours follow the night setting: a dark menu at night. */
    public void refreshWhenNightChanged() {
        setBackgroundResource(nightCheck.isChecked() ? R.color.cartoon_menu_night_bg : R.color.white);
    }

    public void setAudioShowClickListener(PlayTrendsView.IEventListener listener) {
        playView.setEventListener(listener);
    }

    public boolean isGiftShown() {
        return giftBoxOpen;
    }

    public void setNeedAdjustPadding(boolean need) {
        needAdjustPadding = need;
    }

    /** Keeps the bar clear of the status bar by {@code padding} pixels. */
    public void setBarPadding(int padding) {
        barPadding = padding;
        barLayout.setPadding(0, padding, 0, 0);
    }

    public void adjustPadding() {
        barLayout.setPadding(0, needAdjustPadding ? IMenu.MENU_HEAD_HEI : barPadding, 0, 0);
    }
}
