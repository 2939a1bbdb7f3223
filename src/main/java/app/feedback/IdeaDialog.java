/*
 * A full-width dialog, anchored to the bottom of the screen, where the reader writes an idea. It
 * can show a summary of the quoted text and a toggle between private and public visibility.
 * Callers build a Bundle with the static createArguments helpers and putBookInfo, then pass it to
 * the constructor, which inflates and looks up all views; onCreate later reads the bundle to fill
 * the summary, hint, earlier content and permission state. Submitting from the editor goes through
 * submit2: private ideas finish at once, while public ones first pass LoginHelper's login and
 * phone check, with fallbacks that switch to private. finishWithResult dismisses and hands the
 * trimmed text, summary and visibility flag to the IdeaSubmitCallback. The host activity forwards
 * resume, pause and multi-window changes through resumeEditor, pauseEditor and setMultiWindowMode.
 */
package app.feedback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditText;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;

import java.util.HashMap;

import login.LoginHelper;

import util.DeviceConfig;
import common.StringUtil;

public class IdeaDialog extends Dialog {

    public static final String KEY_CONTENT = "Content";
    public static final String KEY_SUMMARY = "Summary";
    public static final String KEY_HINT = "Hint";
    public static final String KEY_ONLY_FOR_SELF = "OnlyForSelf";
    public static final String KEY_ONLINE_BOOK = "onlineBook";
    public static final String KEY_BOOK_ID = "bookID";
    public static final String KEY_BOOK_NAME = "bookName";
    /**
     * Evaluated once, when the class is initialised, from the read config, so later config changes
     * do not alter this default.
     */
    public static final boolean DEFAULT_ONLY_FOR_SELF = ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself;
    public static final boolean DEFAULT_ENABLED = true;

    private ZyEditText editText;// 输入Edit

    private ZyEditorView editorView;
    private ViewGroup headLayout;
    private RelativeLayout rootLayout;
    private ViewGroup summaryLayout;
    private TextView summaryView;
    private ImageView closeButton;
    private Activity activity;
    private ImageView permissionIcon;// 公開權限圖标
    private TextView permissionText;// 公開權限文本
    private ViewGroup permissionLayout;// 公開權限區域
    private TextView tintView;
    private ScrollView scrollView;
    private ViewGroup popupLayout;
    private IdeaSubmitCallback mCallback;
    private ViewGroup bottomLayout;
    private String summaryText;
    private String hintText; // 前段傳進來的出現當作hint text
    private String originalContent;
    private Bundle mArguments;
    /**
     * Current visibility choice: toggled by the permission area, overwritten from the arguments in
     * onCreate, and forced to true when permission is disabled or when a public submit falls back
     * to private.
     */
    private boolean onlyForSelf = DEFAULT_ONLY_FOR_SELF;
    /**
     * Becomes false when the arguments mark the book as not online, which locks the toggle on
     * private.
     */
    private boolean permissionEnabled = DEFAULT_ENABLED;
    private int selfColor;
    private int allColor;
    private int windowAnimation;
    private int gravity;
    /**
     * Shared by the close button and the permission area; any click first hides popupLayout when
     * it is set and visible.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (popupLayout != null && popupLayout.getVisibility() == View.VISIBLE) {
                popupLayout.setVisibility(View.INVISIBLE);
            }
            if (v == closeButton) {// 關閉按鈕
                handleClose();
            } else if (v == permissionLayout) {// 公開權限
                // Flip, redraw, then log the new state: "tg" is "1" for private and "0" for
                // public.
                onlyForSelf = !onlyForSelf;
                updatePermissionUi();

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("tg", onlyForSelf ? "1" : "0");
                BEvent.event("privState", map);
            }
        }
    };
    /**
     * Set to true by submit2 and cleared by every touch dispatched to the dialog.
     */
    private boolean submitting;

    /**
     * Only submit acts; image and book insertion from the editor bar do nothing in this dialog.
     */
    private ZyEditorHelper.IInteractListener editorListener = new ZyEditorHelper.IInteractListener() {

        @Override
        public void submit(ZyEditorView view, String text) {
            submit2();
        }

        @Override
        public void insertImg(ZyEditorView view) {
        }

        @Override
        public void insertBook(ZyEditorView view, String bookText) {
        }
    };

    /**
     * Same bundle as createArguments plus a hint, with a null or empty hint stored as "".
     */
    public static Bundle createArgumentsWithHint(String summary, String hint, String content, boolean onlyForSelf, boolean onlineBook) {
        Bundle argument = createArguments(summary, content, onlyForSelf, onlineBook);
        argument.putString(KEY_HINT, StringUtil.isEmpty(hint) ? "" : hint);
        return argument;
    }

    /**
     * Null or empty summary and content are stored as "", so the getters return non-null strings
     * for bundles built here.
     */
    public static Bundle createArguments(String summary, String content, boolean onlyForSelf, boolean onlineBook) {
        Bundle argument = new Bundle();
        argument.putString(KEY_CONTENT, StringUtil.isEmpty(content) ? "" : content);
        argument.putString(KEY_SUMMARY, StringUtil.isEmpty(summary) ? "" : summary);
        argument.putBoolean(KEY_ONLY_FOR_SELF, onlyForSelf);
        argument.putBoolean(KEY_ONLINE_BOOK, onlineBook);
        return argument;
    }

    /**
     * Adds the book id and name that onCreate passes to the editor's event setup; a null bundle is
     * ignored.
     */
    public static void putBookInfo(Bundle argument, String bookId, String bookName) {
        if (argument != null) {
            argument.putString(KEY_BOOK_ID, bookId);
            argument.putString(KEY_BOOK_NAME, bookName);
        }
    }

    /**
     * A null bundle gives "", but a bundle without the key gives null because no default is
     * passed; getHint and getSummary behave the same way.
     */
    public String getContent(Bundle argument) {
        return argument != null ? argument.getString(KEY_CONTENT) : "";
    }

    /**
     * Defaults to true for a null bundle or a missing key, so the permission toggle stays enabled
     * unless a caller explicitly passes false.
     */
    public boolean isOnlineBook(Bundle argument) {
        return argument != null ? argument.getBoolean(KEY_ONLINE_BOOK, true) : true;
    }

    private String getBookId(Bundle argument) {
        return argument != null ? argument.getString(KEY_BOOK_ID, "") : "";
    }

    public String getHint(Bundle argument) {
        return argument != null ? argument.getString(KEY_HINT) : "";
    }

    /**
     * Falls back to DEFAULT_ONLY_FOR_SELF both for a null bundle and for a missing key.
     */
    public boolean getOnlyForSelf(Bundle argument) {
        return argument != null ? argument.getBoolean(KEY_ONLY_FOR_SELF, DEFAULT_ONLY_FOR_SELF) : DEFAULT_ONLY_FOR_SELF;
    }

    public String getSummary(Bundle argument) {
        return argument != null ? argument.getString(KEY_SUMMARY) : "";
    }

    private String getBookName(Bundle argument) {
        return argument != null ? argument.getString(KEY_BOOK_NAME, "") : "";
    }

    /**
     * Forwards to the host activity's onUserInteraction, because input consumed by the dialog
     * window would otherwise not reach it.
     */
    private void markUserInteraction() {
        activity.onUserInteraction();
    }

    /**
     * Views are inflated here rather than in onCreate, so every view field is set right after
     * construction; animation and gravity are stored for show to apply.
     */
    public IdeaDialog(Activity activity, IdeaSubmitCallback callback, final Bundle argument) {
        super(activity, R.style.DialogYesDimEnabled);
        this.activity = activity;
        this.windowAnimation = R.style.Animation_menuAnim;// 顯示的風格
        this.gravity = Gravity.BOTTOM;// 在底部
        this.mCallback = callback;
        this.mArguments = argument;
        initViews(activity);
    }

    @SuppressLint("InflateParams")
    private void initViews(Context context) {
        // Inflated with no parent; left and right padding come from entries 0 and 2 of
        // DeviceConfig.getPaddings().
        rootLayout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.dialog_idea, null);
        // 適配
        rootLayout.setPadding(DeviceConfig.getPaddings()[0], 0, DeviceConfig.getPaddings()[2], 0);
        setContentView(rootLayout);

        closeButton = (ImageView) findViewById(R.id.iv_idea_close);
        tintView = (TextView) findViewById(R.id.tv_content_tint);
        permissionIcon = (ImageView) findViewById(R.id.iv_for_permission);
        editText = (ZyEditText) findViewById(R.id.share_edit_note);
        editorView = (ZyEditorView) findViewById(R.id.zyeditor_view);
        permissionText = (TextView) findViewById(R.id.tv_for_permission);
        summaryView = (TextView) findViewById(R.id.tv_edit_summary);
        summaryLayout = (ViewGroup) findViewById(R.id.ll_edit_summary);
        headLayout = (ViewGroup) findViewById(R.id.ll_head);
        permissionLayout = (ViewGroup) findViewById(R.id.ll_for_permission);
        scrollView = (ScrollView) findViewById(R.id.center_layout);
        bottomLayout = (ViewGroup) findViewById(R.id.ll_bottom);

        closeButton.setOnClickListener(clickListener);
        permissionLayout.setOnClickListener(clickListener);

        // Label colours for the private and public states used by updatePermissionUi.
        selfColor = context.getResources().getColor(R.color.color_A6222222);
        allColor = context.getResources().getColor(R.color.color_FF60a6f8);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the window lay out across the whole screen, including the area under the
        // system decorations.
        if (getWindow() != null) {// 全螢,全屏第一步，第二步設置style
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
            getWindow().setAttributes(layoutParams);
        }
        // The summary gets one line in landscape and two in portrait.
        summaryView.setMaxLines(ZyEditorHelper.isLandscape() ? 1 : 2);
        editorView.initControlBar(4, editText, 500, tintView, editorListener, true);
        editorView.initBEvent(getBookId(mArguments), getBookName(mArguments), 4);
        editorView.setVisibility(View.VISIBLE);

        summaryText = getSummary(mArguments);
        if (StringUtil.isEmpty(summaryText)) {
            summaryLayout.setVisibility(View.GONE);
        } else {
            summaryLayout.setVisibility(View.VISIBLE);
            summaryView.setText(summaryText);
        }

        hintText = getHint(mArguments);
        if (!TextUtils.isEmpty(hintText)) {
            editText.setHint(hintText);
        }

        // Earlier content is put back in the editor; the scroll to the bottom is posted with a 400
        // ms delay so that it runs after the new text has been laid out.
        originalContent = getContent(mArguments);
        if (!TextUtils.isEmpty(originalContent)) {
            editText.setTextFormated(originalContent);
            scrollView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }, 400);
        }

        // Must be set before updatePermissionUi runs, because the disabled branch there overrides
        // the onlyForSelf value read on the next line.
        permissionEnabled = isOnlineBook(mArguments);

        onlyForSelf = getOnlyForSelf(mArguments);
        updatePermissionUi();

    }

    /**
     * Example: an online book with onlyForSelf false shows the public label in allColor; a book
     * that is not online forces onlyForSelf to true and shows the private label. The layout is
     * then disabled so clicks cannot toggle it. The disabled branch leaves the text colour as it
     * was.
     */
    private void updatePermissionUi() {
        if (permissionEnabled) {
            if (onlyForSelf) {
                permissionText.setText(APP.getString(R.string.booklist_detail_for_self));
                permissionText.setTextColor(selfColor);
                permissionIcon.setImageResource(R.drawable.icon_for_self);
            } else {
                permissionText.setText(APP.getString(R.string.booklist_detail_for_all));
                permissionText.setTextColor(allColor);
                permissionIcon.setImageResource(R.drawable.icon_for_all);
            }
        } else {
            onlyForSelf = true;
            permissionText.setText(APP.getString(R.string.booklist_detail_for_self));
            permissionIcon.setImageResource(R.drawable.icon_for_self);
        }
        permissionLayout.setEnabled(permissionEnabled);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        markUserInteraction();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        submitting = false;
        markUserInteraction();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        markUserInteraction();
        return super.dispatchTrackballEvent(ev);
    }

    /**
     * Back goes through handleClose so that unsaved changes get a confirmation instead of an
     * immediate cancel.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                handleClose();
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Window size, gravity and animation are applied only when the dialog is not already showing.
     * Both listeners are set again on each call, and both close the navigation bar when the host
     * is the TXT reader. An exception from super.show is logged, not rethrown.
     */
    @Override
    public void show() {
        if (!isShowing()) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;// 此处可以设置dialog高度
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;// 此处可以设置dialog宽度
            layoutParams.gravity = gravity;
            getWindow().setAttributes(layoutParams);
            if (windowAnimation != 0) {
                getWindow().setWindowAnimations(windowAnimation);// 此处可以设置dialog显示的动画效果
            }
        }
        setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (activity != null && activity instanceof Activity_BookBrowser_TXT) {
                    SystemBarUtil.closeNavigationBar(activity);
                }
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (activity != null && activity instanceof Activity_BookBrowser_TXT) {
                    SystemBarUtil.closeNavigationBar(activity);
                }
            }
        });

        try {
            super.show();
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Shows nothing unless the host activity is an ActivityBase, in which case run is never
     * called; run is called only when the footer reports which == 11, and any other value does
     * nothing here.
     */
    public void showAlert(String message, String serverMessage, int appid, final Runnable run) {
        if (activity != null && activity instanceof ActivityBase) {
            ((ActivityBase) activity).getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
                @Override
                public void onEvent(int which, Object tag) {
                    if (run != null && which == 11) {
                        run.run();
                    }
                }
            });
            ((ActivityBase) activity).getAlertDialogController().showDialog(activity, serverMessage, message, appid);
        }
    }

    /**
     * Logs whether the trimmed text is non-empty, along with the user name, then finishes at once
     * for a private idea. For a public idea the first runnable finishes as public. The second
     * shows an alert whose confirming action switches to private and finishes. The last runnable
     * also switches to private and finishes.
     */
    public void submit2() {//发表
        submitting = true;
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("tg", editText.getTextFormated().trim().length() > 0 ? "1" : "0");
        map.put("uname", Account.getInstance().getUserName());
        BEvent.event("idear_complete", map);

        if (onlyForSelf) {
            finishWithResult();
        } else {        //公开
            LoginHelper.checkLoginAndPhone("idea", new Runnable() {

                @Override
                public void run() {
                    finishWithResult();
                }
            }, new Runnable() {

                @Override
                public void run() {
                    String title = APP.getString(R.string.ask_tital);
                    String message = APP.getString(R.string.dialog_idea_content_phone_net);
                    // 点击开通设定该标志
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            onlyForSelf = true;
                            finishWithResult();
                        }
                    };
                    showAlert(title, message, R.array.alert_btn_d, r);
                }
            }, APP.getString(R.string.dialog_idea_content_login), APP.getString(R.string.dialog_idea_content_phone), editText.getTextFormated().trim(), new Runnable() {
                @Override
                public void run() {
                    onlyForSelf = true;
                    finishWithResult();
                }
            });
        }

    }

    /**
     * Dismisses first, then reports the trimmed text; with no callback set, submitting only closes
     * the dialog.
     */
    private void finishWithResult() {
        dismiss();
        if (mCallback != null) {
            mCallback.onSubmit(editText.getTextFormated().trim(), summaryText, onlyForSelf);
        }
    }

    /**
     * A visible popup is only hidden. Otherwise the trimmed current text is compared with
     * originalContent: an original of "abc" and a current text of "abc " count as equal and
     * dismiss at once, while any real difference asks before discarding.
     */
    private void handleClose() {
        BEvent.event("idear_close");
        if (popupLayout != null && popupLayout.getVisibility() == View.VISIBLE) {
            popupLayout.setVisibility(View.INVISIBLE);
        } else {
            if (!originalContent.equals(editText.getTextFormated().trim())) {
                String content = APP.getString(R.string.dialog_idea_content_close);
                String sign = APP.getString(R.string.abandon_change);
                showAlert(sign, content, R.array.alert_btn_d, new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });
            } else {
                dismiss();
            }
        }

    }

    /**
     * Receives the trimmed idea text, the summary taken from the arguments, and the final
     * visibility after any fallback to private.
     */
    public interface IdeaSubmitCallback {
        void onSubmit(String content, String summary, boolean onlyForSelf);
    }

    /**
     * Tells the editor view when the host enters or leaves multi-window mode.
     */
    public void setMultiWindowMode(boolean isInMultiWindow) {
        editorView.onMultiWindowModeChanged(isInMultiWindow);

    }

    /**
     * Called from the host's resume so the editor view can resume too.
     */
    public void resumeEditor() {
        editorView.onResume();
    }

    /**
     * Called from the host's pause so the editor view can pause too.
     */
    public void pauseEditor() {
        editorView.onPause();
    }

    /**
     * Replaces the callback given to the constructor; finishWithResult reads it at submit time, so
     * the latest value is used.
     */
    public void setCallback(IdeaSubmitCallback Callback) {
        this.mCallback = Callback;
    }

}
