/*
 * Serves a CHM archive's entries to a WebView and tracks reading state by page path. openBook runs
 * parseBook, which opens the CompressedArchive and fills the ChmIndex, then resolves the saved
 * position through toAccessPath. serve streams entries to the embedded server and puts a script
 * tag in front of every HTML page. toRelativePath turns a page URL back into an archive path.
 * getCurrentChapter, saveReadPosition and the bookmark methods all use that path as their key, and
 * pages whose path still counts as remote are not recorded.
 */
package epub.chapter;

import android.net.Uri;
import android.os.Message;
import android.webkit.WebView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.Positon;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.LOG;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import lit.reader.ChapterNode;
import lit.reader.CompressedArchive;
import lit.reader.ChmIndex;
import lit.reader.ChmResource;

import position.ReadPosition;

import webserver.ChmStreamUtil;
import webserver.ChmConfig;

public class ChmBook extends BaseBook
{

	public ChmIndex chapterIndex = new ChmIndex();
	public CompressedArchive chmReader = new CompressedArchive();
	/**
	 * Set by serve each time it writes an HTML entry.
	 */
	public ChmResource lastHtmlResource;
	/**
	 * True only when parseBook extracted the root entry to the cache file; this decides whether
	 * the index is loaded from that file.
	 */
	public boolean hasHhcFile = false;
	/**
	 * The access path openBook computes from the saved read position, or from the archive title
	 * when no position is saved.
	 */
	public String startPosition;


	public ChmBook(String fileFullPath)
	{
		super(fileFullPath);
		// Type 3 matches what getBookType returns.
		mBook.mType = 3;
		// Registers this instance with the ChmConfig singleton, whose base URL getPathNoLinks and
		// toRelativePath depend on.
		ChmConfig.getInstance().setHandler(this, 0);
	}

	@Override
	public boolean supportsRange()
	{
		// serve ignores its range arguments and always writes whole entries.
		return false;
	}

	@Override
	public void refresh()
	{
	}

	/**
	 * Turns an archive path into a loadable URL. While the ChmConfig server runs, the base URL is
	 * joined to the path with exactly one slash, so "a.htm" and "/a.htm" both become base +
	 * "/a.htm", and an empty path gives the bare base URL. Otherwise the archive reader resolves
	 * the path itself.
	 */
	private String getPathNoLinks(String linkPath)
	{
		if (linkPath == null || "".equals(linkPath))
			linkPath = "";

		//扩展路径
		ChmConfig config = ChmConfig.getInstance();
		if (config.isStarted())
		{
			if (linkPath.length() > 0 && linkPath.charAt(0) != '/')
				linkPath = config.getBaseUrl() + "/" + linkPath;
			else
				linkPath = config.getBaseUrl() + linkPath;
		}
		else
			linkPath = chmReader.resolvePath(linkPath);

		return linkPath;
	}

	/**
	 * Null counts as remote, so callers skip paths that toRelativePath could not produce.
	 */
	private boolean isRemoteUrl(String url)
	{
		if (url == null)
			return true;

		if (url.contains("://"))
			return true;

		return false;
	}

	/**
	 * Synchronized so that only one request at a time uses chmReader and updates lastHtmlResource.
	 * The script path is answered from the js string even when the archive has no entry by that
	 * name, and every request returns true, including not-found ones.
	 */
	@Override
	public synchronized boolean serve(OutputStream stream, String path, int rangeBegin, int rangeEnd) throws IOException
	{
		path = Uri.decode(path);
		ChmResource htmlResData = chmReader.findEntry(path);

		if (JS_PATH.equals(path))
		{
			// The script is encoded with the archive's header charset, which is the same value
			// parseBook stores as the book charset when none is set.
			byte[] data = js.getBytes(chmReader.getHeaderValue());
			ChmStreamUtil.writeHeader(stream, data.length, "application/x-javascript");
			stream.write(data);
			stream.flush();
		}
		else if (htmlResData == null)
		{
			ChmStreamUtil.writeNotFound(stream, path);
		}
		else
		{
			String mimeType = ChmStreamUtil.getMimeType(path);
			if (mimeType.equals("text/html"))
			{
				// The length in the header must cover both the tag bytes and the entry, so it is
				// their sum, and the tag is written before the entry data.
				byte[] data = jsTag.getBytes(chmReader.getHeaderValue());
				ChmStreamUtil.writeHeader(stream, htmlResData.size + data.length, mimeType);
				ChmStreamUtil.writeData(stream, data);
				chmReader.writeEntryData(stream, htmlResData);
				lastHtmlResource = htmlResData;

			}
			else
			{
				ChmStreamUtil.writeHeader(stream, htmlResData.size, mimeType);
				chmReader.writeEntryData(stream, htmlResData);
			}
		}
		return true;
	}

	@Override
	public void close()
	{
		if (chapterIndex != null)
			chapterIndex.release();

		if (chmReader != null)
		{
			LOG.E("LOG", "CHM CLOSE");
			chmReader.abort();
		}

		super.close();
	}




	/**
	 * Put in front of every text/html response so that each page loads the script served at
	 * JS_PATH.
	 */
	public static String jsTag = "<script src='ZHANGYUEscroll.js'></script>";
	/**
	 * Defines initialize, which scrolls the window down one pixel every 60 ms, and sc, which stops
	 * that timer.
	 */
	public static String js = "var currentpos, timer; \r\n function initialize() {\r\n timer = setInterval(\"scrollwindow()\", 60); }\r\n  function sc() {\r\n clearInterval(timer);\r\n }\r\n  function scrollwindow() {\r\n  window.scrollBy(0, 1);\r\n   }\r\n";
	private static final String JS_PATH = "/ZHANGYUEscroll.js";

	/**
	 * Returns the index's own list whatever the argument is; parseBook fills this list in place.
	 */
	@Override
	public ArrayList<ChapterItem> getChapterList(boolean isChapterPage)
	{
		return chapterIndex.getChapters();
	}

	//加载一本书
	@Override
	public int openBook()
	{
		// Message 400 is sent before parsing. On failure 402 is sent and -1 returned; on success
		// 401 is sent carrying a ReadPosition with the saved path and offsets.
		sendEmptyMessage(400);
		//解析本地chm文件
		try
		{
			this.parseBook();
		}
		catch (Exception e)
		{
			LOG.e(e);
			sendEmptyMessage(402);
			return -1;
		}
		//获取欲打开的书的位置
		startPosition = toAccessPath(mBook.mReadPosition);//如果没有从头开始读
		ReadPosition readPos = new ReadPosition();
		readPos.position = startPosition;
		readPos.offsetX = mBook.mReadOffsetX;
		readPos.offsetY = mBook.mReadOffsetY;
		// isOpen checks for status 3, so the book counts as open only after a successful parse.
		mStatus = 3;
		Message msg = new Message();
		msg.what = 401;
		msg.obj = readPos;
		sendMessage(msg);
		return 1;
	}

	//检查是否打开了
	@Override
	public boolean isOpen()
	{
		boolean tmpIsOpen = false;
		tmpIsOpen = mStatus == 3;

		return tmpIsOpen;
	}

	//转化为系统能访问的路径
	@Override
	public String toAccessPath(String pos)
	{
		// A null or empty position falls back to the archive's title page before getPathNoLinks
		// resolves it.
		return getPathNoLinks((pos == null || "".equals(pos)) ? chmReader.findTitle() : pos);
	}

	/**
	 * Reverses getPathNoLinks. When the reader's URL prefix is present it is stripped. Otherwise
	 * the server base URL and the slash after it are stripped, so base + "/a/b.htm" gives
	 * "a/b.htm". A path that matches neither comes back unchanged.
	 */
	@Override
	public String toRelativePath(String path)
	{
		if (path == null)
			return path;

		String contentPath = ChmConfig.getInstance().getBaseUrl();

		int index = path.indexOf(chmReader.getUrlPrefix());
		if (-1 != index)
			path = path.substring(index + chmReader.getUrlPrefixLength());
		else
		{
			index = path.indexOf(contentPath);
			if (-1 != index)
			{
				path = path.substring(index + contentPath.length() + 1);
			}
		}

		return path;
	}

	@Override
	public int getBookType()
	{
		return 3;
	}

	@Override
	public boolean isZYEpub()
	{
		return false;
	}

	@Override
	public int getPageCount()
	{
		return 0;
	}

	@Override
	public void refreshIdeas()
	{
	}

	@Override
	public void updateIdea(LocalIdeaBean bean, String mark)
	{
	}

	/**
	 * When the reader is already aborted, parsing is skipped and nothing is thrown. A failed parse
	 * throws, and openBook reports that as 402. When the root entry is missing or cannot be
	 * extracted, the reader lists its root chapters straight into the index's list.
	 */
	@Override
	public void parseBook() throws IOException
	{
		String toCacheFile = PATH.getHHCFilePathName(mBook.mFile);
		chmReader.initialize(mBook.mFile, PATH.getCacheDir());

		if (!chmReader.isAborted() && !chmReader.parseArchive(false))
			throw new IOException("Read Fail");

		if (mBook.mCharset == null)
			mBook.mCharset = chmReader.getHeaderValue();

		if (chmReader.hasRootEntry())
			hasHhcFile = chmReader.extractRootEntry(toCacheFile);

		if (chmReader.hasRootEntry() && hasHhcFile)
			chapterIndex.load(toCacheFile, chmReader.getHeaderValue());
		else
			chmReader.listRootChapters(chapterIndex.getChapters());


	}

	/**
	 * Compares each chapter path with the page path, both raw and decoded, and returns the last
	 * item of the first consecutive run of matches. For paths [a, b, b, c] and page b it returns
	 * the second b and stops at c. A null view, a remote page or no match gives null.
	 */
	@Override
	public ChapterItem getCurrentChapter(Object wView)
	{
		WebView nowPageView = (WebView) wView;
		ChapterItem tmpChapItem = null;
		if (nowPageView != null)
		{
			String chapPath = toRelativePath(nowPageView.getOriginalUrl());
			if (isRemoteUrl(chapPath))
				return null;

			boolean hasFind = false;
			ArrayList<ChapterItem> chapterItems = getChapterList(true);
			int all = chapterItems.size();
			for (int i = 0; i < all; i++)
			{
				ChapterNode tmpNode = (ChapterNode) chapterItems.get(i);
				if (chapPath.equals(tmpNode.getPath()) || Uri.decode(chapPath).equals(tmpNode.getPath()))
				{
					tmpChapItem = (ChapterNode) chapterItems.get(i);
					hasFind = true;
				}
				else if (hasFind)
					break;
			}
		}

		return tmpChapItem;
	}


	/**
	 * For remote pages only the read time is updated, and the book row is inserted or updated
	 * (moved to the front under time sort); the method then returns without calling super. Local
	 * pages store their path, offsets, zoom and title, using the path as title when the view has
	 * none. Exceptions are logged and super still runs.
	 */
	@Override
	public void saveReadPosition(Object wView, float rOffsetX, float rOffsetY)
	{

		try
		{
			WebView nowPageView = (WebView) wView;
			if (nowPageView != null)
			{
				String chapPath = toRelativePath(nowPageView.getOriginalUrl());
				if (isRemoteUrl(chapPath))
				{
					mBook.mReadTime = System.currentTimeMillis();
					if (mBook.mID == -1)
						DBAdapter.getInstance().insertBook(mBook);
					else
					{
						DBAdapter.getInstance().updateBook(mBook);
						if (BookSHUtil.isTimeSort())
							DBAdapter.getInstance().pushBookToFirstOrder(mBook.mID);
					}
					return;
				}
				String title = nowPageView.getTitle();
				if (title != null)
					mBook.mLastPageTitle = title;

				if (mBook.mLastPageTitle == null)
					mBook.mLastPageTitle = chapPath;

				mBook.mReadPosition = chapPath;
				mBook.mReadOffsetX = rOffsetX;
				mBook.mReadOffsetY = rOffsetY;
				// A scale of 1.5 is stored as 150.
				mBook.mReadZoom = (int) ((nowPageView.getScale() * 100));
				mBook.setLastDate();//更新此书最后阅读时间
			}
		}
		catch (Exception e)
		{
			LOG.e(e);
		}
		super.saveReadPosition(wView, rOffsetX, rOffsetY);

	}


	/**
	 * Stores a bookmark keyed by book ID and page path, with percent 0 and the thumbnail as
	 * summary. Returns true unless the insert returns -1.
	 */
	@Override
	public boolean addBookmark(Object wView, String thumbnail)
	{
		WebView nowPageView = (WebView) wView;
		if (nowPageView != null)
		{
			String chapPath = toRelativePath(nowPageView.getOriginalUrl());
			if (isRemoteUrl(chapPath))
				return false;

			BookMark mMark = new BookMark();

			mMark.mBookID = mBook.mID;//加入此书ID
			mMark.mPositon = chapPath;
			mMark.mPercent = 0;//书签比例
			mMark.mSummary = thumbnail;
			mMark.mDate = System.currentTimeMillis();//设定系统的加入当前的时间

			long bID = DBAdapter.getInstance().insertBookMark(mMark);
			if (bID != -1)
				return true;
		}
		return false;
	}


	public boolean removeCurrentBookmark(WebView nowPageView)
	{
		if (nowPageView != null)
		{
			String chapPath = toRelativePath(nowPageView.getOriginalUrl());
			if (isRemoteUrl(chapPath))
				return false;

			if (DBAdapter.getInstance().deleteBookMark(mBook.mID, chapPath))
				return true;
		}
		return false;
	}

	/**
	 * Looks for the same book ID and page path that addBookmark stores.
	 */
	@Override
	public boolean hasBookmark(Object wView)
	{
		WebView nowPageView = (WebView) wView;
		if (nowPageView != null)
		{
			String chapPath = toRelativePath(nowPageView.getOriginalUrl());
			if (isRemoteUrl(chapPath))
				return false;

			BookMark mMark = new BookMark();

			mMark.mBookID = mBook.mID;//加入此书ID
			mMark.mPositon = chapPath;
			return DBAdapter.getInstance().queryByUniQuecheckBookMarkExsit(mMark.mBookID, mMark.mPositon);

		}
		return false;
	}

	@Override
	public Positon parsePosition(String charset)
	{
		return null;
	}

	@Override
	public void updateHighlight(BookHighLight in, int sBuyState)
	{
	}

	/**
	 * The archive title, without the resolution that toAccessPath applies.
	 */
	public String getDefaultStartPosition()
	{
		return chmReader.findTitle();
	}

	@Override
	public void addIdea(LocalIdeaBean ready)
	{

	}

	@Override
	public long getTextOffset(String text, int chapIndex)
	{
		return 0;
	}

	@Override
	public boolean isHtmlBased()
	{
		return true;
	}



}
