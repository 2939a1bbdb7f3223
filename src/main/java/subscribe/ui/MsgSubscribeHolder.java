/*
 * Shows one subscription message item in a MsgSubscribeView and forwards taps on it. bind fills
 * the avatar, nick, source and author tag from the item's ext, then the title, content, time,
 * unread dot and read switch. It also stores the position. onClick and onLongClick later pass that
 * stored position to viewPager, and a long press adds the touch point.
 */
package subscribe.ui;

import android.content.Context;
import android.view.View;

import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.message.view.MsgSubscribeView;
import com.torbedor.iReader.ui.presenter.BasePresenter;

import app.privetro.MsgSubscribePresenter;

/**
 * 消息中心 - 订阅消息item
 *
 */
public class MsgSubscribeHolder extends BaseViewHolder<MsgSubscribeView, MsgSubscribePresenter, MsgItemData> implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Set on each bind so the click handlers report the row they last displayed.
     */
    public int position;

    public MsgSubscribeHolder(Context context, BasePresenter presenter) {
        // The presenter must be a MsgSubscribePresenter, or the cast throws ClassCastException.
        super(new MsgSubscribeView(context), (MsgSubscribePresenter) presenter);
    }

    @Override
    public void bind(MsgItemData data, int position) {
        super.bind(data, position);
        this.position = position;
        // Avatar, nick, source and author tag come from ext and are cleared when it is absent.
        if (data.getExt() != null) {
            rootView.loadAvatar(data.getExt().avatar);
            rootView.nickText.setText(data.getExt().nick);
            rootView.sourceText.setText(data.getExt().source);
            // Both branches set visibility, so a tag shown for an earlier item does not stay after
            // a rebind.
            if (data.getExt().isAuthor) {
                rootView.authorTag.setVisibility(View.VISIBLE);
                rootView.authorTag.setText("作者推送");
            } else {
                rootView.authorTag.setVisibility(View.GONE);
            }
        } else {
            rootView.loadAvatar(null);
            rootView.nickText.setText("");
            rootView.sourceText.setText("");
            rootView.authorTag.setVisibility(View.GONE);
        }
        rootView.titleText.setText(data.getTitle());
        rootView.contentText.setText(data.getContent());
        rootView.timeText.setText(data.getPublishTime());
        // Only rows before the unread count get the dot. With a count of 3, rows 0–2 show it and
        // row 3 onward hide it.
        if (position >= viewPager.getUnreadCount()) {
            rootView.unreadDot.setVisibility(View.GONE);
        } else {
            rootView.unreadDot.setVisibility(View.VISIBLE);
        }
        // An isRead value of 0 checks the switch, and any other value unchecks it.
        if (data.getIsRead() == 0) {
            rootView.readSwitch.setChecked(true);
        } else {
            rootView.readSwitch.setChecked(false);
        }
        rootView.setOnClickListener(this);
        rootView.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // With no viewPager the tap is dropped.
        if (viewPager != null) {
            viewPager.onItemClick(view, position);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Returns true to consume the long press only when viewPager exists. Otherwise it returns
        // false so the event is not consumed.
        if (viewPager != null) {
            viewPager.onItemLongClick(view, position, rootView.getTouchX(), rootView.getTouchY());
            return true;
        }
        return false;
    }
}
