package com.torbedor.iReader.Platform.Collection.behavior;

import java.util.List;

/**
 * One click or exposure event of a page: where it happened and what was hit or shown.
 */
public class EventMapData {
    public String page_type;
    public String page_name;
    public String page_key;
    public String cli_res_type;
    public String cli_res_name;
    public String block_type;
    public String block_name;
    public String block_id;
    public String block_pos;
    public String station_uid;
    public List<ExposeBlock> blocks;
    public android.support.v4.util.SimpleArrayMap ext;

    @Override
    public String toString() {
        return "page " + page_type + "/" + page_name + "/" + page_key + " res " + cli_res_type + "/" + cli_res_name
                + " block " + block_type + "/" + block_name + " station " + station_uid + (blocks == null ? "" : " blocks " + blocks);
    }
}
