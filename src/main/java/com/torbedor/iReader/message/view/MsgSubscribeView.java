/*
 * Inflates the message row layout into this LinearLayout and keeps its child views in public
 * fields for the caller to fill. loadAvatar shows a default icon and then loads the avatar through
 * VolleyLoader, using the view tag to drop answers that arrive for an older address.
 * dispatchTouchEvent records the raw screen position of every touch event before normal dispatch,
 * and the getters return it.
 */
package com.torbedor.iReader.message.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.vellelor.cata.akmh.R;

/**
 * A row of the message centre: the sender's avatar, nick, source and author tag, the message's
 * title, text and time, its unread dot and read switch. Keeps where it was last touched.
 */
public class MsgSubscribeView extends LinearLayout {
    public ImageView avatar;
    public TextView nickText;
    public TextView sourceText;
    public TextView authorTag;
    public TextView titleText;
    public TextView contentText;
    public TextView timeText;
    public View unreadDot;
    public Switch readSwitch;
    public float touchX;
    public float touchY;

    public MsgSubscribeView(Context context) {
        super(context);
        // inflate attaches the layout as children of this view; the orientation and full-width
        // layout params are set afterwards on this view itself.
        inflate(context, R.layout.msg_subscribe_item, this);
        setOrientation(VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        avatar = (ImageView) findViewById(R.id.msg_avatar);
        nickText = (TextView) findViewById(R.id.msg_nick);
        sourceText = (TextView) findViewById(R.id.msg_source);
        authorTag = (TextView) findViewById(R.id.msg_author_tag);
        titleText = (TextView) findViewById(R.id.msg_title);
        contentText = (TextView) findViewById(R.id.msg_content);
        timeText = (TextView) findViewById(R.id.msg_time);
        unreadDot = findViewById(R.id.msg_unread_dot);
        readSwitch = (Switch) findViewById(R.id.msg_read_switch);
    }

    public void loadAvatar(final String url) {
        // The default icon is set first, so a reused row never shows the previous avatar while
        // loading, for an empty address or after an error.
        avatar.setImageResource(R.drawable.upload_icon_default);
        // The tag holds the address asked for last; the check in onResponse drops a late answer
        // for an earlier address.
        avatar.setTag(url);
        if (url == null || url.isEmpty()) {
            return;
        }
        // Requested at 96 by 96; the empty error handler leaves the default icon in place.
        VolleyLoader.getInstance().get(url, null, new ImageListener() {
            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                if (url.equals(avatar.getTag())) {
                    avatar.setImageBitmap(response.mBitmap);
                }
            }

            @Override
            public void onErrorResponse(ErrorVolley error) {
            }
        }, 96, 96);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Raw coordinates are relative to the screen, not to this view. Every event overwrites
        // them, so after an up event they hold the last place touched.
        touchX = event.getRawX();
        touchY = event.getRawY();
        return super.dispatchTouchEvent(event);
    }

    public float getTouchX() {
        return touchX;
    }

    public float getTouchY() {
        return touchY;
    }
}
