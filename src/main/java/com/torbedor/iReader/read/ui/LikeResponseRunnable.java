/*
 * Settles a like request on the handler thread after a response. A JSON code of 0 commits the
 * toggle to the Idea model, shows a success toast and logs a click event. Any other code, or any
 * exception, redraws count, icon and color from the unchanged model, which undoes the optimistic
 * update made in onClick.
 */
package com.torbedor.iReader.read.ui;

import android.support.v4.util.ArrayMap;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

import org.json.JSONObject;

public class LikeResponseRunnable implements Runnable {
  public final LikeHttpListener httpListener;
  public final String response;

  public LikeResponseRunnable(LikeHttpListener httpJsonResponse, String result) {
    this.httpListener = httpJsonResponse;
    response = result;
  }

  @Override
  public void run() {
    try {
      JSONObject jsonObject = new JSONObject(response);
      // optInt yields 0 when "code" is absent, so a JSON object without a code counts as success.
      if (jsonObject.optInt("code") == 0) {
        // liked still holds the pre-tap value, so true here means the request was an unlike.
        if (httpListener.clickListener.idea.liked) {
          httpListener.clickListener.idea.liked = false;
          APP.showToast(R.string.detail_vote_cancel_success);
          // The views already show the new count from onClick, so only the model needs to follow,
          // for example going from 10 to 9.
          httpListener.clickListener.idea.likeNum--;

          // Records the unlike as a click event with the current book's ID as page key and the
          // idea's list position.
          ArrayMap<String, String> to = new ArrayMap<>();
          to.put("page_type", "reading");
          to.put("page_name", "书籍阅读页");
          to.put("page_key", String.valueOf(httpListener.clickListener.parent.fragment.bookHolder.getCurrentBook().mBookID));
          to.put("cli_res_type", "unlike");
          to.put("cli_res_name", "取消点赞");
          to.put("cli_res_id", httpListener.clickListener.idea.getId());
          to.put("cli_res_pos", String.valueOf(httpListener.clickListener.position));
          to.put("block_type", "window");
          to.put("block_name", "想法弹窗");
          BEvent.clickEvent(to, true, null);
        } else {
          httpListener.clickListener.idea.liked = true;
          APP.showToast(R.string.detail_vote_success);
          httpListener.clickListener.idea.likeNum++;

          // Records the like with the same fields as the unlike event, except for the type and
          // name.
          ArrayMap<String, String> to = new ArrayMap<>();
          to.put("page_type", "reading");
          to.put("page_name", "书籍阅读页");
          to.put("page_key", String.valueOf(httpListener.clickListener.parent.fragment.bookHolder.getCurrentBook().mBookID));
          to.put("cli_res_type", "like");
          to.put("cli_res_name", "点赞");
          to.put("cli_res_pos", String.valueOf(httpListener.clickListener.position));
          to.put("cli_res_id", httpListener.clickListener.idea.getId());
          to.put("block_type", "window");
          to.put("block_name", "想法弹窗");
          BEvent.clickEvent(to, true, null);
        }
      } else {
        // On a rejection, the view is reset to the model's count, which onClick's display had
        // moved by one.
        httpListener.clickListener.likeCountView.setText(Util.getFormatNum(httpListener.clickListener.idea.likeNum));
        // A liked model means an unlike was refused, so the pressed icon and accent color return.
        if (httpListener.clickListener.idea.liked) {
          httpListener.clickListener.likeIcon.setImageResource(R.drawable.up_press);
          httpListener.clickListener.likeCountView.setTextColor(httpListener.clickListener.parent.fragment.getResources().getColor(R.color.color_common_text_accent));
          APP.showToast(R.string.detail_vote_cancel_fail);
        } else {
          httpListener.clickListener.likeIcon.setImageResource(R.drawable.up_default);
          httpListener.clickListener.likeCountView.setTextColor(httpListener.clickListener.parent.fragment.getResources().getColor(R.color.color_common_text_secondary));
          APP.showToast(R.string.detail_vote_fail);
        }
      }
    } catch (Exception e) {
      // Any exception in the try block, such as a body that is not a JSON object, ends here and
      // redraws the views from the model, as in the rejected case.
      httpListener.clickListener.likeCountView.setText(Util.getFormatNum(httpListener.clickListener.idea.likeNum));
      if (httpListener.clickListener.idea.liked) {
        httpListener.clickListener.likeIcon.setImageResource(R.drawable.up_press);
        httpListener.clickListener.likeCountView.setTextColor(httpListener.clickListener.parent.fragment.getResources().getColor(R.color.color_common_text_accent));
        APP.showToast(R.string.detail_vote_cancel_fail);
      } else {
        httpListener.clickListener.likeIcon.setImageResource(R.drawable.up_default);
        httpListener.clickListener.likeCountView.setTextColor(httpListener.clickListener.parent.fragment.getResources().getColor(R.color.color_common_text_secondary));
        APP.showToast(R.string.detail_vote_fail);
      }
    }
  }
}
