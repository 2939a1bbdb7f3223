/*
 * Holds the shared string keys for request parameters and JSON response fields, with a few integer
 * codes and type values used beside them. HttpJsonChannel reads CODE, MSG and BODY from every
 * response and reports CODE_ERROR_JSON when parsing fails. Several names share one value:
 * CHAPTER_ID and CHAPTER_ID_KEY are both chapterId, and the TYPE and QUERY_TYPE pairs are both 1
 * and 2. Compare against the constant meant for the field at hand, not by value.
 */
package app.feedback;

public class ParamKeys {

    public static final int    ZERO      = 0;
    public static final String USR       = "usr";
    public static final int    FIRST_PAGE = 1;
    public static final String VALUE     = "value";
    public static final String PAGE      = "page";
    public static final String SIZE     = "size";
    public static final String UUIDS     = "uuids";
    public static final int QUERY_TYPE_ONE = 1;
    public static final int QUERY_TYPE_TWO = 2;
    public static final String QUERY_TYPE = "queryType";
    public static final String STEP = "step";
    public static final String START_CHAPTER_ID = "startChapterId";
    public static final String FETCH_DATA = "fetchData";
    /**
     * Matches the literal 0 that HttpJsonChannel treats as success.
     */
    public static final int CODE_OK = 0;
    /**
     * Sent to onError when the response text is not valid JSON or lacks a required field; a
     * negative value keeps it apart from 0.
     */
    public static final int CODE_ERROR_JSON = -9999;
    /**
     * CODE, MSG and BODY must all be present in a successful response; a missing one raises
     * JSONException in HttpJsonChannel and turns into CODE_ERROR_JSON.
     */
    public static final String CODE = "code";
    public static final String MSG = "msg";
    public static final String BODY = "body";
    public static final String LIKED = "liked";
    public static final String BOOK_ID = "bookId";
    public static final String IS_VIP = "is_vip";
    public static final String IS_AUTHOR = "is_author";
    public static final String USER_INFO = "user_info";
    public static final String USER = "user";
    public static final String LEVEL = "level";
    public static final String ICON = "icon";
    public static final String NICK_NAME = "nick_name";
    public static final String AVATAR_FRAME = "avatarFrame";
    public static final String AVATAR = "avatar";
    public static final String UNIQ_CHECK_KEY = "uniq_check";
    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    public static final String NOTES_TYPE = "notesType";
    public static final String ACCESS_TYPE = "access_type";
    public static final String SCALE = "scale";
    public static final String LIKE_NUM = "like_num";
    public static final String TOPIC_ID = "topic_id";
    public static final String CIRCLE_ID = "circle_id";
    public static final String FLOOR = "floor";
    public static final String CHAPTER_NAME = "chaptername";
    public static final String CHAPTER_ID = "chapterId";
    public static final String MARK_TIME = "marktime";
    public static final String POSITION_START = "positionstart";
    public static final String POSITION_END = "positionend";
    public static final String SUMMARY = "summary";
    public static final String REMARK = "remark";
    public static final String UNIQUE_CHECK = "uniquecheck";
    public static final String CHAPTER_COUNTS = "chapter_counts";
    /**
     * Same string as CHAPTER_ID, so both constants read and write the same field.
     */
    public static final String CHAPTER_ID_KEY = "chapterId";


    public static final String CDN = "cdn";
    public static final String DATA = "data";
    public static final String USER_VIP_STATUS = "userVipStatus";
    public static final String CONTENT = "content";
}
