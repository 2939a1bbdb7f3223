/*
 * Builds a dialog with an optional title, an optional message and a row of tappable options
 * entirely in code, with no layout resource. Callers set fields or use setTitle, setMessage,
 * setItems and setClickListener, then call show(), which rebuilds every child view from the
 * current fields and applies window size, gravity and animation. Each option carries its integer
 * id as a view tag, and a shared click listener forwards that id to the
 * DialogInterface.OnClickListener as its which argument.
 */
package ad;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import util.CacheFileHelper;

public class ChoiceDialog extends Dialog {

    /**
     * Kept from construction because show() rebuilds the views with it.
     */
    public Context context;
    public LinearLayout rootLayout;
    public LinearLayout titleLayout, itemsLayout, messageLayout;
    public TextView titleView, messageView;
    /**
     * 标题
     */
    public String title;
    public String message;
    /**
     * Both visibility flags start false, so title and message stay hidden until a non-empty value
     * is passed to setTitle or setMessage or the flag is set directly.
     */
    public boolean titleVisible;
    public boolean messageVisible;
    /**
     * 选项,与 itemTexts 一一对齐
     */
    public int[] itemIds;
    /**
     * 选项,与 itemIds 一一对齐
     */
    public String[] itemTexts;
    /**
     * Receives the option id from itemIds, not the option's position, as its which argument.
     */
    public DialogInterface.OnClickListener onClickListener;
    /**
     * dialog位置
     */
    public int gravity;
    /**
     * dialog动画id
     */
    public int windowAnimations;
    /**
     * dialog宽度
     */
    public int width;
    /**
     * dialog高度
     */
    public int height;

    public ChoiceDialog(Context context) {
        super(context);
        initLayout(context);
    }

    public ChoiceDialog(Context context, int theme) {
        super(context, theme);
        initLayout(context);
    }

    /**
     * Sets up the empty root container; its children are added later by buildViews. Gravity
     * defaults to CENTER here, which also makes show() wrap the window width when width is left at
     * 0.
     */
    public void initLayout(Context context) {
        gravity = Gravity.CENTER;
        this.context = context;
        // Exceptions from setCanceledOnTouchOutside are swallowed so construction continues.
        try {
            setCanceledOnTouchOutside(true);
        } catch (Exception e) {
        }
        // requestWindowFeature must come before content is added, so it precedes addContentView
        // below.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // root
        rootLayout = new LinearLayout(context);
        // The root is fixed at 280dp wide and wraps its content in height.
        LayoutParams rootLayoutParams = new LayoutParams(CacheFileHelper.dipToPixel(context, 280), LayoutParams.WRAP_CONTENT);
        this.addContentView(rootLayout, rootLayoutParams);
    }

    @SuppressLint("RtlHardcoded")
    public void buildViews(Context context) {
        // Creates fresh title, message and option views from the current field values, in place of
        // those of an earlier show(). A setTitle or setMessage call after this updates them directly.
        rootLayout.removeAllViews();
        titleLayout = new LinearLayout(context);
        itemsLayout = new LinearLayout(context);
        messageLayout = new LinearLayout(context);
        titleView = new TextView(context);
        messageView = new TextView(context);
        LayoutParams commonParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        LayoutParams topParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        LayoutParams softParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        LayoutParams bottomParams = null;
        topParams.gravity = Gravity.CENTER;
        softParams.gravity = Gravity.CENTER;

        // root
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        // top
        titleLayout.setOrientation(LinearLayout.VERTICAL);
        // middle
        messageLayout.setOrientation(LinearLayout.VERTICAL);
        // bottom
        itemsLayout.setOrientation(LinearLayout.HORIZONTAL);
        // title
        LayoutParams layoutParams = null;
        if (Build.VERSION.SDK_INT >= 19) {
            layoutParams = new LayoutParams(commonParams);
        }
        else {
            layoutParams = commonParams;

        }
        // The title sits against the left with a 10dp margin; setSingleLine below keeps a long
        // title to one line.
        layoutParams.gravity = Gravity.LEFT | Gravity.CENTER;
        layoutParams.leftMargin = CacheFileHelper.dipToPixel(context, 10);
        titleView.setLayoutParams(layoutParams);
        titleView.setPadding(0, CacheFileHelper.dipToPixel(context, 8), 0,
                CacheFileHelper.dipToPixel(context, 8));
        titleView.setSingleLine();
        titleView.setTextColor(0xFFE8554D);

        titleView.setTextSize(16);
        titleView.setText(TextUtils.isEmpty(title) ? "" : title);

        // message
        if (Build.VERSION.SDK_INT >= 19) {
            layoutParams = new LayoutParams(commonParams);
        }
        else {
            layoutParams = commonParams;

        }
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.leftMargin = layoutParams.rightMargin = CacheFileHelper.dipToPixel(context,
                20);
        messageView.setLayoutParams(layoutParams);
        messageView.setPadding(0, CacheFileHelper.dipToPixel(context, 10), 0,
                CacheFileHelper.dipToPixel(context, 10));
        messageView.setTextColor(0xFF333333);

        messageView.setTextSize(16);
        messageView.setText(TextUtils.isEmpty(message) ? "" : message);

        // item
        if (Build.VERSION.SDK_INT >= 19) {
            bottomParams = new LayoutParams(commonParams);
        }
        else {
            bottomParams = commonParams;

        }
        // All option views share these params with weight 1, so the row is split evenly: three
        // options each get a third of the width left after their 10dp side margins.
        bottomParams.gravity = Gravity.CENTER;
        bottomParams.weight = 1.0f;
        bottomParams.leftMargin = bottomParams.rightMargin = CacheFileHelper.dipToPixel(context,
                10);
        // Options are paired by index and the loop stops at the shorter array: with 3 ids and 2
        // texts only two options appear. An empty text skips that option, leaving its id unused.
        if (itemIds != null && itemTexts != null) {
            for (int i = 0; i < itemIds.length; i++) {
                if (i >= itemTexts.length) {
                    break;
                }
                if (TextUtils.isEmpty(itemTexts[i])) {
                    continue;
                }
                TextView tv = new TextView(context);
                tv.setLayoutParams(bottomParams);
                tv.setText(itemTexts[i]);
                tv.setGravity(Gravity.CENTER);
                tv.setPadding(0, CacheFileHelper.dipToPixel(context, 10), 0,
                        CacheFileHelper.dipToPixel(context, 10));
                // 点击时通过 tag 回传选项 id
                tv.setTag(itemIds[i]);
                tv.setTextColor(0xFF333333);
                // itemClickListener is a field initializer, so it is already set before the
                // constructor body runs and is normally non-null here.
                if (itemClickListener != null) {
                    tv.setOnClickListener(itemClickListener);
                }
                itemsLayout.addView(tv);
            }
        }
        // add to parent
        titleLayout.addView(titleView);
        messageLayout.addView(messageView);
        rootLayout.addView(titleLayout);
        rootLayout.addView(messageLayout);
        rootLayout.addView(itemsLayout);
        // set view attributes
        rootLayout.setBackgroundColor(Color.WHITE);
        // Hidden sections use GONE so they take no space in the vertical root.
        if (!titleVisible) {
            titleLayout.setVisibility(View.GONE);
        }
        if (!messageVisible) {
            messageLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Ignores views whose tag is not an Integer and clicks made before a click listener is set.
     */
    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object obj = v.getTag();
            if (obj != null && obj instanceof Integer
                    && onClickListener != null) {
                onClickListener.onClick(ChoiceDialog.this, (Integer) obj);
            }
        }
    };

    /**
     * @param itemIds
     *            item id
     * @param itemTexts
     *            item文字
     */
    public void setItems(int[] itemIds, String[] itemTexts) {
        // The arrays are stored as given and take effect on the next show().
        this.itemIds = itemIds;
        this.itemTexts = itemTexts;
    }

    public void setClickListener(DialogInterface.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (!TextUtils.isEmpty(title)) {
            this.title = title.toString();
            titleVisible = true;
            if (titleLayout != null) {
                titleLayout.setVisibility(View.VISIBLE);
            }
            if (titleView != null) {
                titleView.setText(title);
            }
        }
    }

    /**
     * Same rules as setTitle: an empty message leaves the current one in place.
     */
    public void setMessage(String message) {
        if (!TextUtils.isEmpty(message)) {
            this.message = message;
            messageVisible = true;
            if (messageLayout != null) {
                messageLayout.setVisibility(View.VISIBLE);
            }
            if (messageView != null) {
                messageView.setText(message);
            }
        }
    }

    @Override
    public void show() {
        // Views are rebuilt on every call, even when the dialog is already showing, so field
        // changes made since the last show() appear.
        buildViews(context);
        // Window attributes are applied only when the dialog is not yet visible.
        if (!this.isShowing()) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            if (width != 0) {
                lp.width = width;
            }
            else {
                // With no explicit width, a centered dialog wraps its content while any other
                // gravity spans the screen width; for example BOTTOM gives MATCH_PARENT.
                lp.width = (gravity == Gravity.CENTER ? WindowManager.LayoutParams.WRAP_CONTENT
                        : WindowManager.LayoutParams.MATCH_PARENT);
            }
            if (height != 0) {
                lp.height = height;
            }
            else {
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            }
            lp.gravity = gravity;
            getWindow().setAttributes(lp);
            try {
                // 0 means keep the window's default animation.
                if (windowAnimations != 0) {
                    getWindow().setWindowAnimations(windowAnimations);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.show();
    }

}
