/*
 * Flattens one gift response, plus a chosen item and sender, into the fields the chapter gift
 * builders read, keeping only the first author and first audio entry.
 */
package app.gift;

public class GiftInfo {
    public String giftId;
    public GiftResponse.GiftResponseItem giftItem;
    public GiftResponse.GiftResponseAuthor authorInfo;
    public GiftResponse.GiftResponseSender giftSender;
    public GiftResponse.GiftResponseAudio audioInfo;
    public String inviteTip;
    public int giftType;

    public GiftInfo(GiftResponse giftResponse, GiftResponse.GiftResponseItem item, GiftResponse.GiftResponseSender giftSender) {
        this.giftItem = item;
        this.giftSender = giftSender;
        // With null data, giftType stays 0 and selects the gift template path. When data is
        // present, its background must not be null.
        if (giftResponse.data != null) {
            this.giftId = giftResponse.data.background.backgroundId;
            this.giftType = giftResponse.data.type;
            if(giftResponse.data.authors != null && !giftResponse.data.authors.isEmpty()){
                this.authorInfo = giftResponse.data.authors.get(0);
            }
            if(giftResponse.data.audios != null && !giftResponse.data.audios.isEmpty()){
                this.audioInfo = giftResponse.data.audios.get(0);
            }
            this.inviteTip = giftResponse.data.inviteTip;
        }
    }
}
