/*
 * Syncs a book's notes, bookmarks and scale notes with cloud copies. run() calls requestBookNotes,
 * which loads local notes for each timestamp in the inherited idList, records each book's version
 * and timestamp, and requests the cloud version lists for those book ids. The encrypted reply goes
 * through dispatchBackupBytes, decryptAndParse and buildBackup. buildBackup keeps the local items
 * that the cloud lacks or holds with an older marktime and turns them into SyncResult items. That
 * JSON is encrypted and POSTed to the inherited url, and the reply goes to parseUploadResult.
 * booksById and idToBookId are filled in requestBookNotes and must exist before a reply is parsed.
 */
package app.cloud;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import model.BookNotes;
import model.NoteMark;
import model.SyncResult;

import http.HttpEvent;
import http.HttpEventListener;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import app.cloud.CryptoUtil;
import common.StringUtil;

/**
 * 笔记同步封装类
 */
public class NoteSyncTask extends BaseCloudTask {

	public String account;
	/**
	 * Keyed by the bookId of each local BookNotes that loaded; it is replaced with a new map on
	 * every request.
	 */
	public LinkedHashMap<String, BookRecord> booksById;
	/**
	 * Maps a book's timestamp back to its bookId so removeLocalBooks can clear cache entries by
	 * timestamp.
	 */
	public LinkedHashMap<Long, String> idToBookId;

	public NoteSyncTask(ArrayList<Long> ids, String extra, String first, String second, String account) {
		super(ids, first, second, extra);
		this.account = account;
	}

	private void parseUploadResult(String json) {
		if (!isSuccess()) {
			return;
		}
		try {
			JSONObject object = new JSONObject(json);
			String status = object.optString("status", "");
			String msg = object.optString("msg", "");
			if (status.equals("0")) {

			}
		} catch (Exception e) {
		}
	}

	/**
	 * Any decode or parse failure is logged, and then nothing is uploaded.
	 */
	private void decryptAndParse(byte[] data) {
		if (!isSuccess()) {
			return;
		}
		try{
			byte[] decoded = CryptoUtil.decode(data);
			String json = new String(decoded, "UTF-8");
			buildBackup(json);

		}catch (Exception e){
			LOG.e(e);
		}
	}

	private void buildBackup(String json) {
		try {
			JSONObject object = new JSONObject(json);
			String status = object.optString("status", "");
			JSONArray res = object.optJSONArray("res");
			ArrayList<SyncResult.NoteItem> upload = null;

			// Only status "0" leads to an upload; any other status ends the sync here.
			if (status.equals("0")) {
				int count = res == null ? 0 : res.length();

				// With an empty "res" array, upload stays null, and that null is still put into
				// the SyncResult and sent.
				if (count <= 0) {
					removeLocalBooks();
				} else {

					ArrayList<BookNotes> diffBooks = new ArrayList<>();
					for (int i = 0; i < count; i++) {
						JSONObject bookJson = res.optJSONObject(i);
						BookNotes bookNotes = diffBookNotes(bookJson);
						// Books the cloud returns that are not in booksById produce null and are
						// skipped.
						if (bookNotes!=null){
							diffBooks.add(bookNotes);
						}
						// Each pass rebuilds the upload list from every book collected so far, so
						// the last pass covers all of them.
						upload = buildUploadItems(diffBooks);
					}
				}
				SyncResult syncResult = new SyncResult();
				syncResult.setItems(upload);
				JSONObject jsonObject = syncResult.getJSONObject();
				uploadBackup(jsonObject.toString());
			}
		} catch (Exception e) {
			LOG.e(e);
		}
	}

	private void uploadBackup(String json) {
		LOG.I("Cloud", "BackUp:" + json);
		// No request is made when there is no target url or no JSON to send.
		if (StringUtil.isEmpty(url) || StringUtil.isEmpty(json)) {
			return;
		}
		try {
			byte[] encoded = CryptoUtil.encode(json.getBytes("UTF-8"));
			cloudClient.postWithCallback(url, encoded, new HttpChannel.ResponseCallback() {

				@Override
				public void onResponse(ResponseBody resp) {
					try {
						// The reply body is read as a string and parsed by parseUploadResult; a
						// read failure is printed and nothing else happens.
						dispatchBackupJson(NoteSyncTask.this,resp.string());
					} catch (IOException e) {
						e.printStackTrace();
					}

				}

				@Override
				public void onFail() {
				}
			});
		} catch (Exception e) {
		}

	}

	/**
	 * Example of the rule: local mark "a" has markTime 100 and the cloud has 120, so "a" is
	 * removed; local "b" has 200 and the cloud has 150, so "b" stays; local "c" is not in the
	 * cloud, so "c" stays. The BookNotes returned holds "b" and "c".
	 */
	private BookNotes diffBookNotes(JSONObject bookJson) {
		String bookId = bookJson.optString("bookid", "");
		JSONArray notesJson = bookJson.optJSONArray("booknotesVerList");
		JSONArray marksJson = bookJson.optJSONArray("bookmarksVerList");
		JSONArray scaleJson = bookJson.optJSONArray("bookScaleNotesVerList");
		int marksCount = marksJson == null ? 0 : marksJson.length();
		int notesCount = notesJson == null ? 0 : notesJson.length();
		int scaleCount = scaleJson == null ? 0 : scaleJson.length();
		// Books that were not loaded in requestBookNotes are rejected before any local storage is
		// read.
		BookRecord bookInfo = booksById.get(bookId);
		if (bookInfo == null) {
			return null;
		}

		LinkedHashMap<String, Long> cloudMarks = new LinkedHashMap<>();
		LinkedHashMap<String, Long> cloudNotes = new LinkedHashMap<>();
		LinkedHashMap<String, Long> cloudScale = new LinkedHashMap<>();
		for (int i = 0; i < marksCount; i++) {
			JSONObject marksJsonObject = marksJson.optJSONObject(i);
			String uniquecheck = marksJsonObject.optString("uniquecheck", "");
			long marktime = marksJsonObject.optLong("marktime", 0);
			// A missing uniquecheck gives the key "", and a repeated key keeps the marktime of its
			// last entry.
			cloudMarks.put(uniquecheck, marktime);
		}
		for (int i = 0; i < notesCount; i++) {
			JSONObject noteJsonObject = notesJson.optJSONObject(i);
			String uniquecheck = noteJsonObject.optString("uniquecheck", "");
			long marktime = noteJsonObject.optLong("marktime", 0);
			cloudNotes.put(uniquecheck, marktime);
		}
		for (int i = 0; i < scaleCount; i++) {
			JSONObject scaleJsonObject = scaleJson.optJSONObject(i);
			String uniquecheck = scaleJsonObject.optString("uniquecheck", "");
			long marktime = scaleJsonObject.optLong("marktime", 0);
			cloudScale.put(uniquecheck, marktime);
		}
		// A fresh instance is loaded again from the stored timestamp, and the removals below act
		// on this instance.
		BookNotes bookNotes =
				new BookNotes(bookInfo.timestamp);
		bookNotes.load();

		ArrayList<String> localMarks = new ArrayList<String>();
		ArrayList<String> localNotes = new ArrayList<String>();
		ArrayList<String> localScale = new ArrayList<String>();

		// Each key that still exists locally is removed from this pending-deletion list while the
		// three maps are scanned.
		ArrayList<String> delCache = NoteCloudManager.getInstance().getFromCache(
				bookNotes.bookId);
		if (delCache != null) {
			int size = delCache.size();
		}

		LinkedHashMap<String, NoteMark> marksMap = bookNotes.marks;
		if (marksMap != null) {
			for (Map.Entry<String, NoteMark> entry : marksMap.entrySet()) {
				String key = entry.getKey();
				if (delCache != null) {
					delCache.remove(key);
				}
				Long marktime = cloudMarks.get(key);
				if (marktime != null) {
					// Equal times count as the cloud being up to date, so the item is not uploaded
					// again.
					if (marktime >= entry.getValue().markTime) {
						localMarks.add(key);
					}
				}
			}
		}
		LinkedHashMap<String, NoteMark> notesMap = bookNotes.notes;
		if (notesMap != null) {
			for (Map.Entry<String, NoteMark> entry : notesMap.entrySet()) {
				String key = entry.getKey();
				if (delCache != null) {
					delCache.remove(key);
				}
				Long marktime = cloudNotes.get(key);
				if (marktime != null) {
					if (marktime >= entry.getValue().markTime) {
						localNotes.add(key);
					}
				}
			}
		}
		LinkedHashMap<String, NoteMark> scaleMap = bookNotes.scaleNotes;
		if (scaleMap != null) {
			for (Map.Entry<String, NoteMark> entry : scaleMap.entrySet()) {
				String key = entry.getKey();
				if (delCache != null) {
					delCache.remove(key);
				}
				Long marktime = cloudScale.get(key);
				if (marktime != null) {
					if (marktime >= entry.getValue().markTime) {
						localScale.add(key);
					}
				}
			}
		}

		// Removal waits until after the scans, because removing entries while iterating entrySet()
		// would throw ConcurrentModificationException.
		int upLoadMarks = localMarks.size();
		int upLoadNotes = localNotes.size();
		int upLoadScale = localScale.size();

		for (int i = 0; i < upLoadMarks; i++) {
			String key = localMarks.get(i);
			bookNotes.marks.remove(key);
		}
		for (int i = 0; i < upLoadNotes; i++) {
			String key = localNotes.get(i);
			bookNotes.notes.remove(key);
		}
		for (int i = 0; i < upLoadScale; i++) {
			String key = localScale.get(i);
			bookNotes.scaleNotes.remove(key);
		}

		return bookNotes;
	}

	/**
	 * For each requested timestamp, this finds the bookId through idToBookId and clears that book
	 * from the NoteCloudManager cache.
	 */
	private String removeLocalBooks() {
		int bookSize = idList == null ? 0 : idList.size();
		StringBuilder log = new StringBuilder();
		for (int i = 0; i < bookSize; i++) {
			long timestamp = idList.get(i);
			BookNoteBuilder bookNoteBuilder = new BookNoteBuilder(account);
			String noteUuid = idToBookId.get(timestamp);
			if (i < bookSize - 1) {
				log.append(",");
			}
			NoteCloudManager.getInstance().removeFromCache(noteUuid);
		}
		return log.toString();
	}

	/**
	 * For each book, this collects the ids of the marks, notes and scale notes it still holds into
	 * three lists. It builds one NoteItem from them with the book's timestamp and bookId, then
	 * clears the book from the cache. A null list gives an empty result.
	 */
	private ArrayList<SyncResult.NoteItem> buildUploadItems(ArrayList<BookNotes> books) {
		int bookCount = books == null ? 0 : books.size();
		ArrayList<SyncResult.NoteItem> deleteArr =
				new ArrayList<SyncResult.NoteItem>();
		for (int i = 0; i < bookCount; i++) {
			BookNotes bookNotes = books.get(i);
			ArrayList<Long> delNotes = new ArrayList<Long>();
			ArrayList<Long> delMarks = new ArrayList<Long>();
			ArrayList<Long> delScale = new ArrayList<Long>();

			BookNoteBuilder bookNoteBuilder =
					new BookNoteBuilder(account);

			LinkedHashMap<String, NoteMark> marksMap = bookNotes.marks;
			if (marksMap != null) {
				for (Map.Entry<String, NoteMark> entry : marksMap.entrySet()) {
					NoteMark mark = entry.getValue();
					delMarks.add(mark.id);
				}
			}
			LinkedHashMap<String, NoteMark> notesMap = bookNotes.notes;
			if (notesMap != null) {
				for (Map.Entry<String, NoteMark> entry : notesMap.entrySet()) {
					NoteMark note = entry.getValue();
					delNotes.add(note.id);
				}
			}
			LinkedHashMap<String, NoteMark> scaleMap = bookNotes.scaleNotes;
			if (scaleMap != null) {
				for (Map.Entry<String, NoteMark> entry : scaleMap.entrySet()) {
					NoteMark scale = entry.getValue();
					delScale.add(scale.id);
				}
			}

			SyncResult.NoteItem noteItem = bookNoteBuilder.build(
					delNotes, delMarks, delScale, bookNotes.timestamp,
					bookNotes.bookId);
			deleteArr.add(noteItem);
			NoteCloudManager.getInstance().removeFromCache(bookNotes.bookId);
		}
		return deleteArr;
	}

	private void requestBookNotes() {
		int bookCount = idList == null ? 0 : idList.size();
		// With no timestamps there is nothing to query, so no request is made.
		if (bookCount == 0) {
			return;
		}

		StringBuilder apiLog = new StringBuilder();
		booksById = new LinkedHashMap<>();
		idToBookId = new LinkedHashMap<>();
		for (int i = 0; i < bookCount; i++) {
			long timestamp = idList.get(i);
			BookNotes bookNotes = new BookNotes(timestamp);
			boolean load = bookNotes.load();
			// Books whose local notes fail to load are left out of both maps and out of the query.
			if (load) {
				// Separators go only between ids, so two books give "id1,id2".
				if (apiLog.length() > 0) {
					apiLog.append(",");
				}
				apiLog.append(bookNotes.bookId);
				BookRecord record = new BookRecord();
				record.version = String.valueOf(bookNotes.version);
				record.timestamp = bookNotes.timestamp;
				booksById.put(bookNotes.bookId, record);
				idToBookId.put(record.timestamp, bookNotes.bookId);
			}
		}
		final String params = apiLog.toString();
		// If no book loaded, no request is sent.
		if (StringUtil.isEmpty(params)) {
			return;
		}
		HttpChannel channel = cloudClient;
		channel.setOnHttpEventListener(new HttpEventListener() {
			@Override
			public void onHttpEvent(HttpEvent event, int type, Object o) {
				switch (type) {
					// Only event type 6 is handled; any other event is ignored and no callback is
					// made.
					case 6:
						dispatchBackupBytes(NoteSyncTask.this,(byte[]) o);
						break;
				}
			}
		});
		// The comma-joined book ids are placed straight into the bookids query parameter.
		String url = URL.URL_VERSION + "?bookids=" + params;
		url = URL.appendURLParam(url);
		channel.requestGet(url);
	}

	/**
	 * Forwards to the private decryptAndParse so the anonymous listener can reach it.
	 */
	public static  void dispatchBackupBytes(NoteSyncTask t, byte[] bytes) {
		t.decryptAndParse(bytes);
	}

	/**
	 * Forwards to the private parseUploadResult for the upload reply.
	 */
	public static void dispatchBackupJson(NoteSyncTask  task, String json) {
		task.parseUploadResult(json);
	}

	private void onSyncEmpty(String json) {

	}

	@Override
	public void run() {
		requestBookNotes();
	}

	/**
	 * Per-book data kept between the version request and the diff; it is an inner class, so each
	 * instance belongs to a NoteSyncTask.
	 */
	public class BookRecord {
		public long timestamp;
		public String version;
	}
}
