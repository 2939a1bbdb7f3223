package com.torbedor.iReader.core.serializedEpub.bean;

import java.util.List;

/**
 * One page of a chapter pack's download list, as fastjson reads it: {code, downloadInfos: {bookId,
 * end, chapDownInfoList: [{chapterId, url}]}}; end marks the pack's last page.
 */
public class ChapPackDownloadInfo {
    public int code;
    public DownloadInfos downloadInfos;

    public static class DownloadInfos {
        public int bookId;
        public boolean end;
        public List<ChapDownloadInfo> chapDownInfoList;
    }

    public static class ChapDownloadInfo {
        public int chapterId;
        public String url;
    }
}
