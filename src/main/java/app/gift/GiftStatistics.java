/*
 * Builds reading-page analytics events for the gift feature and hands them to Util. The three
 * click events differ in resource type and block, and the one exposure event wraps a single gift
 * block in a list.
 */
package app.gift;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;

public class GiftStatistics {
    public static void sendStatusBarClick(String mPageKey, String mPageName) {
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_name = mPageName;
        data.page_key = mPageKey;
        data.cli_res_type = "In_gift";
        data.block_type = "status_bar";
        data.block_name = "状态栏";
        Util.clickEvent(data);
    }

    /**
     * button_name goes into block_type, so the clicked button is told apart there while block_name
     * keeps the gift module label.
     */
    public static void sendGiftWinClick(String mPageKey, String mPageName, String button_name) {
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_name = mPageName;
        data.page_key = mPageKey;
        data.cli_res_type = "In_gift_win";
        data.cli_res_name = "送礼物";
        data.block_type = button_name;
        data.block_name = "礼物模块";
        data.station_uid = "S159228429194867";
        Util.clickEvent(data);
    }

    public static void sendGiftBlockClick(String mPageKey, String mPageName) {
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_name = mPageName;
        data.page_key = mPageKey;
        data.cli_res_type = "In_gift";
        data.block_type = "gift";
        data.block_name = "礼物模块";
        Util.clickEvent(data);
    }

    /**
     * The page key arrives as an int and is converted to text here, and the event is sent through
     * showEvent rather than clickEvent.
     */
    public static void sendGiftExpose(int mPageKey, String mPageName,String button_name) {
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_name = mPageName;
        data.page_key = String.valueOf(mPageKey);
        data.cli_res_type = "expose";
        List<ExposeBlock> blockList = new ArrayList<>();
        ExposeBlock block = new ExposeBlock();
        block.name = "礼物模块";
        block.type = button_name;
        blockList.add(block);
        data.blocks = blockList;
        data.station_uid = "S159228403771899";
        Util.showEvent(data);
    }

}
