/*
 * Shows one locally stored idea in a list row: chapter name, time, quoted text, an optional remark
 * and a colored dot. The data-set constructor inflates the row and takes the formatter and
 * highlight color. findViews, run from the base constructor, looks up the views and registers this
 * holder for clicks, and bind fills the views before applyColors recolors them. Clicks and long
 * clicks go to the listener with the bound position, and a click also sends a tracking event.
 */
package notes.holder;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import epub.chapter.BookDeleter;

import notes.listener.NoteItemListener;

import reader.chaplist.IdeaDataSet;

import reader.highlight.UiTypeProvider;

public class LocalNoteViewHolder extends BaseViewHolder<UiTypeProvider> implements View.OnClickListener, View.OnLongClickListener {

    public View colorPoint;
    public TextView chapterNameText;
    public TextView publishDateText;
    public TextView quotationPrefixText;
    public TextView quotationText;
    public TextView notePrefixText;
    public TextView noteText;
    public LocalIdeaBean idea;
    public BookDeleter formatter;
    public View divider;
    public int highlightColor;

    /**
     * With a null dataSet the formatter stays null, so chapter names are never set and the
     * tracking page key is empty, and highlightColor stays 0, so applyColors changes nothing.
     */
    public LocalNoteViewHolder(Context context, IdeaDataSet dataSet) {
        this(context, View.inflate(context, R.layout.local_note_item_layout, null));
        if (dataSet != null) {
            formatter = dataSet.getFormatter();
            highlightColor = dataSet.getHighlightColor();
        }
    }

    public LocalNoteViewHolder(Context context, View rootView) {
        super(context, rootView);
    }

    /**
     * Maps three specific highlight colors to their own color resources and every other value to a
     * fallback resource, then fills a new oval drawable with the mapped color after passing it
     * through Util.getNightColor.
     */
    private void tintColorPoint(View colorPoint, int color) {
        int colorId;
        switch (color) {
            case -12408335:
                colorId = APP.getResources().getColor(R.color.color_FF42a9f1);
                break;
            case -11093194:
                colorId = APP.getResources().getColor(R.color.color_FF56bb36);
                break;
            case -6004769:
                colorId = APP.getResources().getColor(R.color.color_FFa45fdf);
                break;
            default:
                colorId = APP.getResources().getColor(R.color.color_FFE8554D);
        }
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(Util.getNightColor(colorId));
        colorPoint.setBackgroundDrawable(d);
    }

    @Override
    public void onClick(View v) {
        // Tracking is sent only when a listener exists, and only after the listener has run.
        if (listener != null) {
            listener.onClick(position);
            trackClick();
        }
    }

    /**
     * Needs a bound idea, since it is dereferenced. Without a formatter the page key is left empty.
     */
    private void trackClick() {
        String resId = idea.getId();
        String r_pos = String.valueOf(position);
        String blockPos = "0";
        String b_ID = idea.circle_id;
        String blockName = "个人想法";
        String resName = "";
        String pn_pageKey = formatter != null ? String.valueOf(formatter.getBook().mBookID) : "";

        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("page_type", "read_note");//页面类型
        params.put("page_name", "阅读页目录想法");//页面名称
        params.put("page_key", pn_pageKey);//页面key（书籍ID）
        params.put("cli_res_type", "note");//卡片入口类型
        params.put("cli_res_name", resName);//卡片入口名
        params.put("cli_res_id", resId);//卡片入口key
        params.put("cli_res_pos", r_pos);//卡片入口位置
        params.put("block_type", "note");//卡片入口所属模块类型
        params.put("block_name", blockName);//卡片入口所属模块名
        params.put("block_id", b_ID);//卡片入口所属模块ID
        params.put("block_pos", blockPos);//卡片入口所属模块位

        BEvent.clickEvent(params, true, null);
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press only when a listener received it; otherwise the
        // event is left unconsumed.
        if (listener != null) {
            listener.onLongClick(position);
            return true;
        }
        return false;
    }
    
    private void setFormattedText(TextView textView, String text) {
        // With no formatter the view is left untouched, keeping its layout or previous text; a
        // null or empty formatted value clears it.
        if (formatter != null) {
            String value = formatter.format(text);
            if (!TextUtils.isEmpty(value))
                textView.setText(value);
            else
                textView.setText("");
        }
    }

    @Override
    public void applyColors() {
        // A zero color leaves the layout's own colors. Otherwise the unsigned shift gives the
        // alpha in 0..255; secondary text gets 70% of it and the divider 10%, with the RGB kept.
        // For 0xFF336699: alpha 255, alpha2 (int)178.5 = 178, alpha3 (int)25.5 = 25, so color2 =
        // 0xB2336699 and color3 = 0x19336699.
        if (highlightColor != 0) {
            int alpha = highlightColor >>> 24;
            int alpha2 = (int) (0.7f * (float) alpha);
            int alpha3 = (int) (0.1f * (float) alpha);
            int color2 = (highlightColor & 0x00ffffff) + (alpha2 << 24);
            int color3 = (highlightColor & 0x00ffffff) + (alpha3 << 24);
            chapterNameText.setTextColor(color2);
            publishDateText.setTextColor(color2);
            quotationPrefixText.setTextColor(color2);
            quotationText.setTextColor(highlightColor);
            notePrefixText.setTextColor(color2);
            noteText.setTextColor(highlightColor);
            divider.setBackgroundColor(color3);
        }
    }

    @Override
    public void findViews(View rootView) {
        // this.rootView is already set by the base constructor before findViews runs, and it is
        // the same view as the rootView argument.
        this.rootView.setOnClickListener(this);
        this.rootView.setOnLongClickListener(this);
        colorPoint = rootView.findViewById(R.id.color_point);
        chapterNameText = (TextView) rootView.findViewById(R.id.chapter_name_txt);
        publishDateText = (TextView) rootView.findViewById(R.id.publish_date);
        quotationPrefixText = (TextView) rootView.findViewById(R.id.quotation_prefix);
        quotationText = (TextView) rootView.findViewById(R.id.quotation_text);
        notePrefixText = (TextView) rootView.findViewById(R.id.note_prefix);
        noteText = (TextView) rootView.findViewById(R.id.note_text);
        divider = rootView.findViewById(R.id.divider);
    }

    @Override
    public void bind(UiTypeProvider itemData, int position) {
        super.bind(itemData, position);
        // Items that are not LocalIdeaBean are ignored, so the row keeps whatever it showed
        // before.
        if (null != itemData && itemData instanceof LocalIdeaBean) {
            this.position = position;
            idea = (LocalIdeaBean) itemData;

            // For percent ideas the dot is not retinted and keeps the last color it was given.
            if (!idea.isPercent()) {
                tintColorPoint(colorPoint, ((BookHighLight) idea).color);
            }

            setFormattedText(chapterNameText, idea.positionS);
            publishDateText.setText(Util.getTimeString(Util.getTimePassed(idea.style), idea.style));
            String quotation = idea.summary;
            // When the read config's mLanguage flag is set, the quotation is converted with
            // core.convertStrFanJian using mode 1 before display.
            if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
                quotation = core.convertStrFanJian(quotation, 1);
            }

            quotationText.setText(quotation);

            // An empty remark hides both the prefix and the note; otherwise both are shown, and
            // the text comes from remarkSimpleFormat, not remark.
            if (TextUtils.isEmpty(idea.remark)) {
                notePrefixText.setVisibility(View.GONE);
                noteText.setVisibility(View.GONE);
            } else {
                notePrefixText.setVisibility(View.VISIBLE);
                noteText.setVisibility(View.VISIBLE);
                noteText.setText(idea.remarkSimpleFormat);
            }

            // Runs last so the highlight colors override any text colors the layout set.
            applyColors();

        }
    }
}
