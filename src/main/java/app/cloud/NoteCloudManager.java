/*
 * Acts as the shared entry point for cloud sync of books and notes. Most methods build a task from
 * the signed-in account's user name and session key plus a URL run through URL.appendURLParam,
 * start it and usually return it. Alongside the requests it keeps an in-memory map from a book key
 * to a list of ids, guarded by synchronized methods. Backup, restore and the cache-adding wrappers
 * do nothing unless the read config's mEnableAutoCloud flag is on.
 */
package app.cloud;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.notes.info.NoteListCallback;
import model.BookListCallback;

import common.StringUtil;

public class NoteCloudManager {
	public static volatile NoteCloudManager instance;

	/**
	 * Double-checked locking: the volatile read outside the lock avoids synchronizing once the
	 * instance exists, and the second check inside stops two threads from each creating one.
	 */
	public static NoteCloudManager getInstance() {
		NoteCloudManager current = instance;
		if (current == null) {
			synchronized (NoteCloudManager.class) {
				if (instance == null) {
					instance = new NoteCloudManager();
				}
				return instance;
			}
		}
		return current;
	}

	/**
	 * LinkedHashMap keeps keys in insertion order, and a key that is put again keeps its original
	 * position.
	 */
	public LinkedHashMap<String, ArrayList<String>> cache = new LinkedHashMap<String, ArrayList<String>>();

	/**
	 * 书架云备份列表
	 */
	public void fetchBookListPage(final BookListCallback listener, int pageIndex) {
		new BookListTask(listener, pageIndex, Account.getInstance().getUserName(), Account.getInstance().getSessionKey(), URL.appendURLParam(URL.URL_CLOUDBOOKLIST + "?cloudType=1&pageIndex=" + pageIndex)).start();
	}

	public synchronized void addToCache(String bookName, String bookId) {
		if (StringUtil.isEmpty(bookId)) {
			return;
		}
		if (cache != null) {
			ArrayList<String> ids = cache.get(bookName);
			if (ids == null) {
				ids = new ArrayList<String>();
			}
			// A repeated id for the same key is ignored, so adding "7" twice stores it once.
			if (ids.contains(bookId)) {
				return;
			}
			ids.add(bookId);
			cache.put(bookName, ids);
		}
	}

	public synchronized void addAllToCache(String bookName, ArrayList<String> bookIds) {
		if (StringUtil.isEmpty(bookName) || bookIds == null || bookIds.isEmpty()) {
			return;
		}
		if (cache != null) {
			ArrayList<String> ids = cache.get(bookName);
			if (ids == null) {
				ids = new ArrayList<String>();
			}
			// Unlike addToCache there is no duplicate check: with {"A": ["1"]}, adding ["1","2"]
			// leaves ["1","1","2"].
			ids.addAll(bookIds);
			cache.put(bookName, ids);
		}
	}

	public synchronized void removeFromCache(String bookName) {
		if (StringUtil.isEmpty(bookName)) {
			return;
		}
		cache.remove(bookName);
	}

	public synchronized ArrayList<String> getFromCache(String bookName) {
		if (StringUtil.isEmpty(bookName)) {
			return null;
		}
		// Returns the list held in the map itself, so changes made by the caller alter the cache
		// outside this lock.
		return cache.get(bookName);
	}

	public AllBooksTask fetchAllBooks(final BookListCallback listener, long punishTime) {
		AllBooksTask task = new AllBooksTask(listener, 26, Account.getInstance().getUserName(), Account.getInstance().getSessionKey(), URL.appendURLParam(URL.URL_CLOUDBOOKLIST_ALL));
		// This task is launched with request() rather than start(), unlike the other tasks here.
		task.request();
		return task;
	}

	public BaseCloudTask fetchNoteBooks(NoteListCallback onNoteListCallback) {
		// The queryType parameter is joined on after appendURLParam has processed the base URL.
		String url = URL.appendURLParam(URL.URL_CLOUD_MY_NOTEBOOK) + "&queryType=2";
		BaseCloudTask bookList = new NoteBooksTask(url, Account.getInstance().getUserName(), Account.getInstance().getSessionKey());
		bookList.setCallback(onNoteListCallback);
		bookList.start();
		return bookList;
	}

	/**
	 * 书架云备份列表
	 */
	public BaseCloudTask fetchBookList(final BookListCallback listener, long punishTime) {
		BaseCloudTask task = new BookShelfTask(listener, 1, Account.getInstance().getUserName(), Account.getInstance().getSessionKey(), URL.appendURLParam(URL.URL_CLOUDBOOKLIST_ALL));
		task.start();
		return task;
	}

	public void backupBook(long bookId, String bookName) {
		if (!ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud) {
			return;
		}
		// An id of 0 is treated as no book and sends nothing.
		if (bookId == 0) {
			return;
		}
		ArrayList<Long> ids = new ArrayList<Long>();
		ids.add(bookId);
		new NoteSyncTask(ids, URL.appendURLParam(URL.URL_BACKUP), Account.getInstance().getUserName(), Account.getInstance().getSessionKey(), bookName).start();
	}

	public void restoreBook(LayoutCore core, long bookId, NoteListCallback onNoteListCallback) {
		if (!ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud) {
			return;
		}
		if (bookId == 0) {
			return;
		}
		BaseCloudTask task = new DownloadUtils(core, bookId, URL.appendURLParam(URL.URL_RESTORE), Account.getInstance().getUserName(), Account.getInstance().getSessionKey());
		task.setCallback(onNoteListCallback);
		task.start();
	}

	/**
	 * 只下载笔记动作
	 */
	public BaseCloudTask restoreNotes(String bookId,NoteListCallback onNoteListCallback) {
		// Unlike restoreBook, this ignores mEnableAutoCloud, needs no LayoutCore and takes the id
		// as a string.
		BaseCloudTask task = new ChapDownloadRequest(bookId, URL.appendURLParam(URL.URL_RESTORE), Account.getInstance().getUserName(), Account.getInstance().getSessionKey());
		task.setCallback(onNoteListCallback);
		task.start();
		return task;
	}

	public void addNotesToCache(int type, String bookId, ArrayList<String> noteIds) {
		if (!ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud) {
			return;
		}
		// The book id serves as the cache key.
		addAllToCache(bookId, noteIds);
	}

	public BaseCloudTask deleteNotes(int type, String bookId, ArrayList<String> noteIds, NoteListCallback onNoteListCallback) {
		// Deletion is not gated by mEnableAutoCloud.
		BaseCloudTask task = new DownloadController(
														type,
														bookId,
														noteIds,
														Account.getInstance().getUserName(),
														Account.getInstance().getSessionKey(),
														URL.appendURLParam(URL.URL_CLOUD_DEL)
												  );
		task.setCallback(onNoteListCallback);
		task.start();
		return task;
	}

	public void cacheBookNotes(String bookId, int type, ArrayList<String> noteIds) {
		if (!ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud) {
			return;
		}
		addAllToCache(bookId, noteIds);
	}

	/**
	 * Reports a read time (ms) of the signed-in user with the device it was read on; nobody signed
	 * in or no time (-1) sends nothing.
	 */
	public void reportReadTime(long readTime, String device) {
		if (!Account.getInstance().isLogin() || readTime < 0) {
			return;
		}
		try {
			// The session key goes on the query string as sk; only the device is encoded with
			// StringUtil.encodeParam, while the numeric time goes in as is.
			new HttpChannel().postData(URL.appendURLParam(URL.URL_CLOUD_READ_TIME) + "&sk=" + Account.getInstance().getSessionKey(),
					("readTime=" + readTime + "&device=" + StringUtil.encodeParam(device)).getBytes("UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			LOG.e(e);
		}
	}

	public void backupNote(NoteBook noteBook, LocalIdeaBean mIdea, String batchFlag) {
		// Runs whether or not mEnableAutoCloud is set, unlike backupBook.
		new NoteBackupTask(noteBook, mIdea, URL.appendURLParam(URL.URL_BACKUP), Account.getInstance().getUserName(), Account.getInstance().getSessionKey(), batchFlag).start();
	}
}
