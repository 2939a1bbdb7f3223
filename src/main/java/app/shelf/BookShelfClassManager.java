/*
 * Keeps the shelf's book-category list and the set of categories the user has checked. The
 * category list round-trips through the general config as a JSON array of name/type objects:
 * saveBookShelfClassList writes it, and loadBookShelfClassList rebuilds ReadPosition objects from
 * it with the name in anchor. Selection state lives in one in-memory map on the shared instance,
 * and each setClassState call reports the new selected count to ClassSelectNotifier.
 */
package app.shelf;

import android.text.TextUtils;

import com.torbedor.iReader.read.Config.ConfigMgr;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import app.book.ReadPosition;

import app.event.ClassSelectNotifier;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BookShelfClassManager {

    public static final byte CLASS_TYPE_1  = 1;
    public static final byte CLASS_TYPE_2  = 2;
    public static final byte CLASS_TYPE_3  = 3;

    ///////////////////////////////////////
    // 变量声明

    /**
     * 选中，未选中
     */
    public static final byte STATE_CHECKED = 1;
    public static final byte STATE_UNCHECKED = 0;

    public static BookShelfClassManager instance;

    /**
     * Keyed by category name in insertion order. setClassState stores an entry only for
     * STATE_CHECKED, so the size it reports equals the number of checked names.
     */
    public LinkedHashMap<String, Integer> selectedClasses = new LinkedHashMap<>();

    public static BookShelfClassManager getInstance() {
        // Lazily creates the shared instance; the class lock keeps two threads from each building
        // one.
        synchronized (BookShelfClassManager.class) {
            return instance == null ?
                    instance = new BookShelfClassManager() : instance;
        }
    }

    public class ClassKeys {
        public static final String KEY_CLASS_NAME = "className";
        public static final String KEY_CLASS_TYPE = "classType";
    }

    /**
     * Writes each entry with a non-empty anchor as a className/classType object and drops entries
     * whose anchor is empty; a null list stores an empty array. A JSON error stops the loop, but
     * whatever was built before it is still saved.
     */
    public void saveBookShelfClassList(List<ReadPosition> mClassList) {
        int length = mClassList == null ? 0 : mClassList.size();
        JSONArray jsa = new JSONArray();
        try {
            for(int index = 0; index < length; ++index) {
                ReadPosition classCard = mClassList.get(index);
                if (!TextUtils.isEmpty(classCard.anchor)) {
                    JSONObject jso = new JSONObject();
                    jso.put(ClassKeys.KEY_CLASS_NAME, classCard.anchor);
                    jso.put(ClassKeys.KEY_CLASS_TYPE, classCard.type);
                    jsa.put(jso);
                }
            }
        }catch(Exception e){
        }
        String jsaStr = jsa.toString();
        ConfigMgr.getInstance().getGeneralConfig().changeBookShelfClassList(jsaStr);
    }

    /**
     * 清空列表
     */
    public synchronized void clearSelected() {
        if (selectedClasses == null) {
            return;
        }
        selectedClasses.clear();
    }

    /**
     * 获取某书类型状态
     */
    public synchronized int getClassState(String className) {
        if (!selectedClasses.containsKey(className)) {
            // Unchecked names are removed rather than stored, so any name that is not checked
            // returns 2 here, a value equal to neither state constant.
            return 2;
        }
        return selectedClasses.get(className);
    }

    public List<ReadPosition> loadBookShelfClassList() {
        String history = ConfigMgr.getInstance().getGeneralConfig().mBookShlefClassList;
        List<ReadPosition> listCls = new ArrayList<>();
        try {
            // An empty or invalid config string makes the JSONArray constructor throw, which gives
            // an empty list. A bad entry later in the array stops parsing but keeps the entries
            // already added.
            JSONArray jsa = new JSONArray(history);
            int length = jsa.length();

            for (int index = 0; index < length; ++index) {
                ReadPosition cls = new ReadPosition();
                JSONObject jsobj = (JSONObject) jsa.get(index);
                cls.anchor = jsobj.getString(ClassKeys.KEY_CLASS_NAME);
                // The type is read back as text and parsed, so the value saved by
                // saveBookShelfClassList must fit in a byte, or parsing stops at this entry.
                cls.type = Byte.parseByte(jsobj.getString(ClassKeys.KEY_CLASS_TYPE));
                cls.chapterIndex = cls.anchor.hashCode();     // 用hashcode值代替 id值
                listCls.add(cls);
            }
        } catch (Exception e) {
        }
        return listCls;
    }

    /**
     * 获取所有已选分类名称
     * @return
     */
    public Set<String> getSelectedKeys() {
        // Returns null rather than an empty set when nothing is selected, and otherwise the map's
        // live key view, not a copy.
        return selectedClasses.isEmpty() ? null : selectedClasses.keySet();
    }

    /**
     * 是否存在选中的类型
     */
    public synchronized boolean hasSelected() {
        return selectedClasses.size() > 0;
    }

    /**
     * 设置类型状态
     *
     * @param className 分类名
     * @param state
     */
    public synchronized void setClassState(String className, Integer state) {
        // Removing before re-putting moves a re-checked name to the end of the insertion order;
        // any state other than checked just leaves the name removed.
        if (selectedClasses.containsKey(className)) {
            selectedClasses.remove(className);
        }
        if (state == STATE_CHECKED) {
            selectedClasses.put(className, state);
        }
        ClassSelectNotifier.getInstance().notifyCountChanged(selectedClasses.size());
    }

    /**
     * 删除类型
     *
     * @param className 分类名
     */
    public synchronized void removeClass(String className) {
        if (selectedClasses.containsKey(className)) {
            selectedClasses.remove(className);
        }
    }

    /**
     * 已选分类数
     */
    public synchronized int getSelectedCount() {
        return selectedClasses.size();
    }
}
