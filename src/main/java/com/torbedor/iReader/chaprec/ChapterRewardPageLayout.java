/*
 * Builds, in code, a vertical reader-page panel: a daily chapter-reward card on top and a
 * tag-recommendation section below it. setData is the entry point. It stores the bean, fills or
 * hides the tag section, and passes the activity info to setChapterActInfo. That method picks the
 * title text, the button state, a window of up to five reward item views and the progress-bar
 * weights. Each refresh of the card ends in applyThemeColors, which derives a day or dark level
 * from the render config background and recolors the views built earlier, reading back string tags
 * that createDayItemView put on the coin icons.
 */
package com.torbedor.iReader.chaprec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.graphics.ColorUtils;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.TagViewGroup;

import java.util.ArrayList;

import event.EventReporter;

import recommend.ChapterRecommendBean;

/**
 * All child views are created once in the constructor and then changed in place by later setData
 * or setChapterActInfo calls, so the refresh methods assume these fields are non-null.
 */
public class ChapterRewardPageLayout extends LinearLayout implements OnThemeChangedListener {

    public TextView titleView;
    public TextView actionButton;
    public ImageView coinIconView;
    public LinearLayout dayItemsLayout;
    public LinearLayout progressBarLayout;
    public TextView hintView;
    public TextView tagTitleView;
    public LinearLayout tagContainer;
    public TagViewGroup tagViewGroup;
    public RelativeLayout rewardCardLayout;
    /**
     * Holds whatever bean was last passed to setData, including null.
     */
    public ChapterRecommendBean bookRecommandBean;
    public Paint paint;

    public ChapterRewardPageLayout(Context context) {
        super(context, null, 0);
        initLayout(context);
    }

    private void initLayout(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        setPadding(Util.dipToPixel2(24), Util.dipToPixel2(70), Util.dipToPixel2(24), 0);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        // Order matters: the reward card is added first, so in this vertical layout it sits above
        // the tag section.
        initRewardCard(context);
        initTagSection(context);
    }

    private void initRewardCard(Context context) {
        rewardCardLayout = new RelativeLayout(context);
        rewardCardLayout.setPadding(0, Util.dipToPixel2(12), 0, 0);
        // 130dp is the expanded card height. setChapterActInfo swaps it for 70dp when today's
        // rewards are done, and later expands the card again only if it finds exactly the 70dp
        // value.
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel2(130));
        rewardCardLayout.setLayoutParams(cardParams);
        addView(rewardCardLayout);

        titleView = new TextView(context);
        titleView.setText("每日阅读·领章节金币奖励");
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
        // The id lets the coin icon be placed by RelativeLayout rules relative to the title, to
        // its right and matching its top and bottom.
        titleView.setId(R.id.id_tv_title);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Util.dipToPixel2(23));
        titleParams.leftMargin = Util.dipToPixel2(12);
        rewardCardLayout.addView(titleView, titleParams);

        coinIconView = new ImageView(context);
        coinIconView.setImageResource(R.drawable.ic_reward_coin_tips);
        RelativeLayout.LayoutParams coinParams = new RelativeLayout.LayoutParams(
                Util.dipToPixel2(16), Util.dipToPixel2(16));
        coinParams.addRule(RelativeLayout.RIGHT_OF, titleView.getId());
        coinParams.addRule(RelativeLayout.ALIGN_TOP, titleView.getId());
        coinParams.addRule(RelativeLayout.ALIGN_BOTTOM, titleView.getId());
        coinParams.leftMargin = Util.dipToPixel2(5);
        rewardCardLayout.addView(coinIconView, coinParams);

        // Only the text is set here; the background gradient and enabled state come from
        // setActionButtonStyle, called from updateActionButton and applyThemeColors.
        actionButton = new TextView(context);
        actionButton.setText("立即领取");
        actionButton.setGravity(Gravity.CENTER);
        actionButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0f);
        actionButton.setTextColor(Color.parseColor("#FFFFFF"));
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                Util.dipToPixel2(60), Util.dipToPixel2(23));
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, titleView.getId());
        buttonParams.rightMargin = Util.dipToPixel2(12);
        rewardCardLayout.addView(actionButton, buttonParams);

        // A 7dp strip sitting 44dp above the card bottom, just over the item row. Its children are
        // rebuilt on each updateProgressBar call.
        progressBarLayout = new LinearLayout(context);
        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, Util.dipToPixel2(7));
        progressBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        progressBarParams.bottomMargin = Util.dipToPixel2(44);
        rewardCardLayout.addView(progressBarLayout, progressBarParams);

        // Holds the equal-width item columns made by createDayItemView, bottom-aligned with a 12dp
        // margin.
        dayItemsLayout = new LinearLayout(context);
        RelativeLayout.LayoutParams itemLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        itemLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        itemLayoutParams.bottomMargin = Util.dipToPixel2(12);
        rewardCardLayout.addView(dayItemsLayout, itemLayoutParams);

        // Shares the bottom slot with the item row and progress bar; setChapterActInfo shows it
        // only when today's rewards are finished and those two are hidden.
        hintView = new TextView(getContext());
        RelativeLayout.LayoutParams hintParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        hintParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        hintParams.bottomMargin = Util.dipToPixel2(12);
        hintParams.leftMargin = Util.dipToPixel2(12);
        hintView.setText("每日读书领取金币奖励");
        hintView.setVisibility(View.GONE);
        rewardCardLayout.addView(hintView, hintParams);
    }

    private void initTagSection(Context context) {
        tagContainer = new LinearLayout(context);
        tagContainer.setOrientation(LinearLayout.VERTICAL);
        tagContainer.setPadding(Util.dipToPixel2(12), Util.dipToPixel2(12),
                Util.dipToPixel2(12), Util.dipToPixel2(12));
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        containerParams.topMargin = Util.dipToPixel2(12);
        addView(tagContainer, containerParams);

        tagTitleView = new TextView(context);
        tagTitleView.setText("标签找书·告别书荒");
        tagTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
        tagTitleView.setGravity(Gravity.CENTER_VERTICAL);
        tagTitleView.setTypeface(Typeface.DEFAULT_BOLD);
        tagTitleView.setMaxLines(1);
        tagTitleView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams tagTitleParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        tagContainer.addView(tagTitleView, tagTitleParams);

        tagViewGroup = new TagViewGroup(context);
        tagViewGroup.setMaxLine(2);
        tagViewGroup.setPadding(0, Util.dipToPixel2(12), 0, 0);
        tagViewGroup.setSpacing(Util.dipToPixel2(8), Util.dipToPixel2(8));
        tagContainer.addView(tagViewGroup);
    }

    /**
     * The argument is the zero-based index, within the visible window, of the last item reached.
     * It is clamped to 0..4 so both middle weights stay non-negative; the -1 passed when nothing
     * is read becomes 0.
     */
    private void updateProgressBar(int readChapters) {
        if (readChapters < 0) {
            readChapters = 0;
        } else if (readChapters > 4) {
            readChapters = 4;
        }
        progressBarLayout.removeAllViews();

        // The weights always total 10: 1 + 2r + 2(4-r) + 1. With five equal item columns, their
        // centres lie at 0.1, 0.3 … 0.9 of the width. The half-column spacer at each end therefore
        // makes the filled part end at the centre of item r. Example: r = 2 gives weights 1, 4, 4,
        // 1, so the fill runs from 10% to 50% of the width.
        View spacer = new View(getContext());
        LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(0, Util.dipToPixel2(7));
        spacerParams.weight = 1;
        progressBarLayout.addView(spacer, spacerParams);

        View readPart = new View(getContext());
        readPart.setBackgroundColor(Color.parseColor("#F97A29"));
        LinearLayout.LayoutParams readParams = new LinearLayout.LayoutParams(0, Util.dipToPixel2(7));
        readParams.weight = readChapters * 2;
        progressBarLayout.addView(readPart, readParams);

        View remainingPart = new View(getContext());
        remainingPart.setBackgroundColor(Color.parseColor("#7FF97A29"));
        LinearLayout.LayoutParams remainingParams = new LinearLayout.LayoutParams(0, Util.dipToPixel2(7));
        remainingParams.weight = (4 - readChapters) * 2;
        progressBarLayout.addView(remainingPart, remainingParams);

        View spacer2 = new View(getContext());
        LinearLayout.LayoutParams spacer2Params = new LinearLayout.LayoutParams(0, Util.dipToPixel2(7));
        spacer2Params.weight = 1;
        progressBarLayout.addView(spacer2, spacer2Params);
    }

    /**
     * Rebuilds every tag view from the list and skips null entries. tags must be non-null; setData
     * checks this before calling.
     */
    private void fillTagViews(ArrayList<ChapterRecommendBean.Tag> tags) {
        if (tagViewGroup == null) return;
        tagViewGroup.removeAllViews();
        for (int i = 0; i < tags.size(); ++i) {
            final ChapterRecommendBean.Tag tag = tags.get(i);
            if (tag != null) {
                TextView tagView = new TextView(getContext());
                tagView.setPadding(Util.dipToPixel2(14), Util.dipToPixel2(5),
                        Util.dipToPixel2(14), Util.dipToPixel2(5));
                tagView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, Util.dipToPixel2(124));
                tagView.setText(tag.getName());
                // A click does nothing unless a current activity exists. Otherwise it opens the
                // tag's URL, with parameters appended by PluginRely, and reports a click event.
                tagView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (APP.getCurrActivity() != null) {
                            String url = PluginRely.appendURLParam(tag.getUrl());
                            PluginRely.startActivityOrFragmentForResult(APP.getCurrActivity(),
                                    url, null, -1, true);
                            EventReporter.onEvent(null, "chapterLastPageClickTag", "");
                        }
                    }
                });
                tagViewGroup.addView(tagView);
            }
        }
        // The group is hidden when every entry was null; setData still controls the visibility of
        // the surrounding container.
        if (tagViewGroup.getChildCount() == 0) {
            tagViewGroup.setVisibility(GONE);
        }
    }

    /**
     * Note the argument order (end, then start). Sums the coins of items whose chapter lies in
     * (start, end]. Returning at the first chapter past end assumes the items are in ascending
     * chapter order. Example: chapters 1, 3, 5 with coins 10, 20, 30, start 1 and end 5 give 20 +
     * 30 = 50.
     */
    private int sumCoinsBetween(ArrayList<ChapterRecommendBean.RewardItem> items, int end, int start) {
        int totalCoins = 0;
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).getChapter() > start) {
                if (items.get(i).getChapter() > end) {
                    return totalCoins;
                }
                totalCoins += items.get(i).getCoins();
            }
        }
        return totalCoins;
    }

    /**
     * Same window and ordering assumption as sumCoinsBetween, but counts items instead of summing
     * coins; null gives 0. With start = Integer.MIN_VALUE it counts every item with chapter ≤ end.
     */
    private int countRewardsBetween(ArrayList<ChapterRecommendBean.RewardItem> items, int end, int start) {
        if (items == null) return 0;
        int count = 0;
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).getChapter() > start) {
                if (items.get(i).getChapter() > end) {
                    return count;
                }
                count++;
            }
        }
        return count;
    }

    /**
     * The checks run in priority order, and the first match wins. First come the finished-today
     * and book-not-eligible texts. Next is the doubled-reward text, which needs more than two
     * items, received ≥ the second-to-last chapter, received < the last chapter and unclaimed
     * coins. Then come the read-and-claimable text and the already-claimed text, with the default
     * title last.
     */
    private String buildTitleText(ChapterRecommendBean.ChapterActInfo bean) {
        if (bean != null && bean.getRewardItems() != null) {
            int readChapters = bean.getReadChapters();
            int rewardChapters = bean.getReceivedChapters();
            ArrayList<ChapterRecommendBean.RewardItem> items = bean.getRewardItems();
            int coinsClaimed = sumCoinsUpTo(items, rewardChapters);
            int coinsAvailable = sumCoinsBetween(items, readChapters, rewardChapters);
            if (!bean.hasRewardToday()) {
                return "今日奖励已完成";
            }
            if (!bean.isBookRewardable()) {
                return "阅读其它书籍获取更多金币";
            }
            // Example: chapters 1, 3, 5, 10 with received 5 and read 10. The list has 4 > 2 items,
            // 5 ≥ 5, the chapter-10 coins are still unclaimed, and 5 < 10, so the doubled text is
            // chosen.
            if (items.size() > 2 && rewardChapters >= items.get(items.size() - 2).getChapter()
                    && coinsAvailable > 0 && rewardChapters < items.get(items.size() - 1).getChapter()) {
                return "已读" + readChapters + "章·可领翻倍金币";
            }
            if (readChapters > 0 && coinsAvailable > 0) {
                return "已读" + readChapters + "章·可领" + coinsAvailable + "金币";
            }
            if (rewardChapters > 0 && coinsClaimed > 0) {
                return "已领取" + coinsClaimed + "金币";
            }
            return "每日阅读·领章节金币奖励";
        }
        return "每日阅读·领章节金币奖励";
    }

    /**
     * Sums coins from the start of the list while chapter ≤ end and stops at the first larger
     * chapter, so it also relies on ascending order.
     */
    private int sumCoinsUpTo(ArrayList<ChapterRecommendBean.RewardItem> items, int end) {
        int totalCoins = 0;
        for (int i = 0; i < items.size() && items.get(i).getChapter() <= end; ++i) {
            totalCoins += items.get(i).getCoins();
        }
        return totalCoins;
    }

    /**
     * Chooses one of three button states. If nothing is left for today, the button is disabled
     * with the come-back text. If the book is eligible and received is zero or behind read, the
     * claim texts are used. Anything else shows the already-claimed text, disabled.
     * applyThemeColors runs afterward and may restyle a disabled button for the current theme.
     */
    private void updateActionButton(ChapterRecommendBean.ChapterActInfo bean) {
        String buttonText;
        int readChapters = bean.getReadChapters();
        int rewardChapters = bean.getReceivedChapters();

        if (!bean.hasRewardToday()) {
            setActionButtonStyle(0x26222222, 0x26222222, false);
            buttonText = "明日再来";
        } else if (bean.isBookRewardable() && (rewardChapters <= 0 || rewardChapters < readChapters)) {
            // Example: chapters 1, 3, 5 with received 1 and read 6. Two items fall in (1, 6], so
            // the button is enabled with the claim-all text. Exactly one item gives the enabled
            // claim-now text. None gives the same text but disabled.
            if (bean.getRewardItems() != null
                    && countRewardsBetween(bean.getRewardItems(), readChapters, rewardChapters) > 1) {
                setActionButtonStyle(0xFFFF6F2D, 0xFFFEAF64, true);
                buttonText = "全部领取";
            } else {
                if (countRewardsBetween(bean.getRewardItems(), readChapters, rewardChapters) > 0) {
                    setActionButtonStyle(0xFFFF6F2D, 0xFFFEAF64, true);
                } else {
                    setActionButtonStyle(0x26222222, 0x26222222, false);
                }
                buttonText = "立即领取";
            }
        } else {
            setActionButtonStyle(0x26222222, 0x26222222, false);
            buttonText = "已领取";
        }
        actionButton.setText(buttonText);
    }

    /**
     * Builds a new left-to-right two-color gradient on each call, so this replaces any earlier
     * background and also sets whether the button can be clicked.
     */
    private void setActionButtonStyle(int colorStart, int colorEnd, boolean enabled) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{colorStart, colorEnd});
        drawable.setCornerRadius(Util.dipToPixel2(23));
        actionButton.setBackground(drawable);
        actionButton.setEnabled(enabled);
    }

    /**
     * Each column gets width 0 and weight 1, so the columns split the row equally;
     * updateProgressBar's segment geometry depends on that. The three children get fixed ids,
     * which applyThemeColors uses to find them again.
     */
    public View createDayItemView(Context context, boolean isRewardChapter, boolean isPastReward,
                                   String coinText, String description) {
        LinearLayout itemContainer = new LinearLayout(context);
        itemContainer.setOrientation(LinearLayout.VERTICAL);
        itemContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        containerParams.weight = 1;
        itemContainer.setLayoutParams(containerParams);

        TextView coinTextView = new TextView(context);
        coinTextView.setId(R.id.iv_first_num);
        coinTextView.setText(coinText);
        coinTextView.setGravity(Gravity.CENTER);
        coinTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0f);
        coinTextView.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams coinTextParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, Util.dipToPixel2(20));
        coinTextParams.bottomMargin = Util.dipToPixel2(3);
        itemContainer.addView(coinTextView, coinTextParams);

        ImageView coinImageView = new ImageView(context);
        coinImageView.setId(R.id.iv_icon);
        // The received state takes priority over read, and the string tag records which state was
        // drawn so a theme change can pick matching art. Untagged icons mean the chapter is not
        // reached yet.
        if (isPastReward) {
            coinImageView.setTag("isReceived");
            coinImageView.setImageResource(R.drawable.ic_reward_coin_done);
        } else if (isRewardChapter) {
            coinImageView.setTag("isRead");
            coinImageView.setImageResource(R.drawable.ic_reward_coin);
        } else {
            coinImageView.setImageResource(R.drawable.ic_reward_coin_disable);
        }
        LinearLayout.LayoutParams coinParams = new LinearLayout.LayoutParams(
                Util.dipToPixel2(25), Util.dipToPixel2(25));
        coinParams.bottomMargin = Util.dipToPixel2(3);
        itemContainer.addView(coinImageView, coinParams);

        TextView descTextView = new TextView(context);
        descTextView.setId(R.id.id_tv_desc);
        // The prefix changes with isRewardChapter, and the chapter number from the caller is
        // placed between it and the suffix.
        descTextView.setText((isRewardChapter ? "已读" : "阅读") + description + "章");
        descTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0f);
        descTextView.setGravity(Gravity.CENTER);
        itemContainer.addView(descTextView, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, Util.dipToPixel2(20)));

        return itemContainer;
    }

    @Override
    public void onThemeChanged(boolean isNightMode) {
        applyThemeColors();
    }

    /**
     * The background color comes from the render config. If a background image path is in use and
     * the loader returns a bitmap, its average color replaces it. The first value returned by
     * Util.upperLuminanceColor sets the level: below 15 gives 0.35, below 50 gives 0.65, otherwise
     * 1.0. For example, 10 gives 0.35, 40 gives 0.65 and 70 gives 1.0. Later code only tests
     * whether alpha equals 1.0, the day look.
     */
    private void applyThemeColors() {
        RenderConfig config = PluginRely.getRenderConfig();
        int bgColor = config.getBgColor();
        if (config.isUseBgImgPath() && !TextUtils.isEmpty(config.getBgImgPath())) {
            Bitmap bitmap = VolleyLoader.getInstance().get(getContext(), config.getBgImgPath());
            if (bitmap != null) {
                bgColor = Util.getAverageColor(bitmap);
            }
        }
        double[] labValues = new double[3];
        ColorUtils.colorToLAB(bgColor, labValues);
        double[] luminanceValues = Util.upperLuminanceColor(labValues);
        boolean isNightMode = luminanceValues[0] < 50;
        float alpha = 1.0f;
        if (luminanceValues[0] < 15) {
            alpha = 0.35f;
        } else if (isNightMode) {
            alpha = 0.65f;
        }

        int fontColor = config.getFontColor();
        titleView.setTextColor(fontColor);
        hintView.setTextColor(Util.getAlphaColor(0.65f, fontColor));
        // Expects every child of dayItemsLayout to be a view from createDayItemView; a child
        // without these ids would give null here.
        for (int i = 0; i < dayItemsLayout.getChildCount(); ++i) {
            TextView coinTextView = (TextView) dayItemsLayout.getChildAt(i).findViewById(R.id.id_tv_desc);
            TextView descTextView = (TextView) dayItemsLayout.getChildAt(i).findViewById(R.id.iv_first_num);
            ImageView coinImageView = (ImageView) dayItemsLayout.getChildAt(i).findViewById(R.id.iv_icon);
            coinTextView.setTextColor(Util.getAlphaColor(0.65f, fontColor));
            descTextView.setTextColor(Util.getAlphaColor(0.65f, fontColor));

            // The tag set in createDayItemView picks the art, and each image has day and night
            // variants.
            if (coinImageView.getTag() == null) {
                coinImageView.setImageResource(alpha == 1.0f ? R.drawable.ic_reward_coin_disable
                        : R.drawable.ic_reward_coin_disable_night);
            } else if ("isReceived".equals(coinImageView.getTag())) {
                coinImageView.setImageResource(R.drawable.ic_reward_coin_done);
                coinImageView.setImageResource(alpha == 1.0f ? R.drawable.ic_reward_coin_done
                        : R.drawable.ic_reward_coin_done_night);
            } else if ("isRead".equals(coinImageView.getTag())) {
                coinImageView.setImageResource(alpha == 1.0f ? R.drawable.ic_reward_coin
                        : R.drawable.ic_reward_coin_night);
            }
        }

        Drawable iconDrawable = tintDrawable(coinIconView.getDrawable(), fontColor);
        tagTitleView.setTextColor(fontColor);

        Drawable backgroundDrawable = null;
        // Each tag view gets the font color and a new rounded translucent background: dark on the
        // day look, light otherwise.
        for (int i = 0; i < tagViewGroup.getChildCount(); ++i) {
            TextView tagView = (TextView) tagViewGroup.getChildAt(i);
            tagView.setTextColor(fontColor);
            if (alpha == 1.0f) {
                backgroundDrawable = Util.getShapeRoundBg(0, Color.parseColor("#0D000000"),
                        Util.dipToPixel2(12), Color.parseColor("#0D000000"));
                tagView.setBackground(backgroundDrawable);
            } else {
                backgroundDrawable = Util.getShapeRoundBg(0, Color.parseColor("#0DFFFFFF"),
                        Util.dipToPixel2(11), Color.parseColor("#0DFFFFFF"));
                tagView.setBackgroundDrawable(backgroundDrawable);
            }
        }

        Drawable bgDrawable = null;
        if (alpha == 1.0f) {
            bgDrawable = Util.getShapeRoundBg(0, Color.parseColor("#0D000000"),
                    Util.dipToPixel2(11), Color.parseColor("#05000000"));
            rewardCardLayout.setBackground(bgDrawable);
            tagContainer.setBackground(Util.getShapeRoundBg(0, Color.parseColor("#0D000000"),
                    Util.dipToPixel2(11), Color.parseColor("#05000000")));
            actionButton.setTextColor(Color.parseColor("#FFFFFF"));
        } else {
            bgDrawable = Util.getShapeRoundBg(0, Color.parseColor("#0DFFFFFF"),
                    Util.dipToPixel2(11), Color.parseColor("#08FFFFFF"));
            rewardCardLayout.setBackgroundDrawable(bgDrawable);
            tagContainer.setBackgroundDrawable(Util.getShapeRoundBg(0, Color.parseColor("#0DFFFFFF"),
                    Util.dipToPixel2(11), Color.parseColor("#08FFFFFF")));
            actionButton.setTextColor(Color.parseColor("#A6FFFFFF"));
            // Enabled buttons keep the gradient from updateActionButton, and only disabled ones
            // are restyled for the theme. That is why setChapterActInfo calls this method after
            // updateActionButton.
            if (!actionButton.isEnabled()) {
                setActionButtonStyle(0x26FFFFFF, 0x26FFFFFF, false);
            }
        }
        if (alpha == 1.0f && !actionButton.isEnabled()) {
            setActionButtonStyle(0x26222222, 0x26222222, false);
        }
    }

    /**
     * mutate() keeps the color filter from reaching other drawables that share the same constant
     * state. SRC_IN keeps the drawable's shape and alpha but replaces its color.
     */
    public static Drawable tintDrawable(Drawable drawable, int color) {
        if (drawable == null) return null;
        drawable = drawable.mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * With no info or no reward items, the card is hidden but the theme is still applied to the
     * rest of the panel.
     */
    public void setChapterActInfo(ChapterRecommendBean.ChapterActInfo bean) {
        if (bean == null || bean.getRewardItems() == null || bean.getRewardItems().size() == 0) {
            rewardCardLayout.setVisibility(GONE);
            applyThemeColors();
            return;
        }
        rewardCardLayout.setVisibility(VISIBLE);

        String titleText = buildTitleText(bean);
        titleView.setText(titleText);
        updateActionButton(bean);

        // When today's rewards are done, the card collapses to 70dp, the item row and progress bar
        // are hidden, and the hint is shown in their place.
        boolean isTodayDone = !bean.hasRewardToday();
        if (isTodayDone) {
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, Util.dipToPixel2(70));
            rewardCardLayout.setLayoutParams(cardParams);
            dayItemsLayout.setVisibility(GONE);
            progressBarLayout.setVisibility(GONE);
            hintView.setVisibility(VISIBLE);
            applyThemeColors();
            return;
        }

        // The card is re-expanded only if its layout params hold the collapsed 70dp height.
        if (rewardCardLayout.getLayoutParams() != null
                && rewardCardLayout.getLayoutParams().height == Util.dipToPixel2(70)) {
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, Util.dipToPixel2(130));
            rewardCardLayout.setLayoutParams(cardParams);
        }
        // Item views are rebuilt from scratch each time, so earlier icon tags never carry over.
        dayItemsLayout.removeAllViews();
        dayItemsLayout.setVisibility(VISIBLE);
        progressBarLayout.setVisibility(VISIBLE);
        hintView.setVisibility(GONE);

        int readChapters = bean.getReadChapters();
        int rewardChapters = bean.getReceivedChapters();
        ArrayList<ChapterRecommendBean.RewardItem> items = bean.getRewardItems();
        int startIndex = 0;
        // readCount is the number of items with chapter ≤ read, which is also the index just past
        // the last item reached.
        int readCount = countRewardsBetween(items, readChapters, Integer.MIN_VALUE);

        // Show at most five reward items, shifted so the current progress stays visible
        if (readCount > 5) {
            // Example with 20 items and readCount 7: more than five items remain, so the window
            // starts at index 6 and the last reached item is shown first. With 12 items and
            // readCount 7, only 5 remain, so the window shows the last five, indexes 7 to 11. When
            // readCount ≤ 5, the window starts at 0.
            if (items.size() - readCount > 5) {
                startIndex = readCount - 1;
            } else {
                startIndex = Math.max(0, items.size() - 5);
            }
        }

        int endIndex = startIndex + 5;
        for (int i = startIndex; i < endIndex && i < items.size(); ++i) {
            boolean isRewardChapter = items.get(i).getChapter() <= readChapters;
            boolean isPastReward = items.get(i).getChapter() <= rewardChapters;
            // The special text goes only to the final item of the whole list, so it appears only
            // when the window reaches the end of the list.
            String specialDesc = i == items.size() - 1 ? "翻倍" :
                    "+" + items.get(i).getCoins();
            String chapterNum = "" + items.get(i).getChapter();
            View itemView = createDayItemView(getContext(), isRewardChapter, isPastReward,
                    specialDesc, chapterNum);
            dayItemsLayout.addView(itemView);
        }

        // Converts readCount into a zero-based index inside the window. For example, readCount 7
        // with startIndex 6 gives 0, so only the first segment is filled.
        int progressIndex = readCount - startIndex - 1;
        updateProgressBar(progressIndex);
        applyThemeColors();
    }

    public void setData(ChapterRecommendBean data) {
        setData(data, false);
    }

    /**
     * When skipTags is true, the tag section is left as it was. A null bean hides the tags (unless
     * skipped) but leaves the reward card unchanged, because setChapterActInfo is not called.
     */
    public void setData(ChapterRecommendBean data, boolean skipTags) {
        this.bookRecommandBean = data;
        if (!skipTags) {
            ArrayList<ChapterRecommendBean.Tag> tags = data != null ? data.getTags() : null;
            if (tags == null || tags.size() <= 0) {
                tagContainer.setVisibility(GONE);
            } else {
                fillTagViews(tags);
                tagContainer.setVisibility(VISIBLE);
            }
        }

        if (data != null) {
            setChapterActInfo(data.getChapterActInfo());
        }
    }
}
