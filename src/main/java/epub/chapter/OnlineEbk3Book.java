/*
 * Opens an online EBK3 book whose chapters may be absent from the file and fetches them around the
 * reading position. A chapter counts as available when the file holds it or when its cache file
 * exists at PATH.getChapPathName. initLayout appends a cached start chapter before it opens the
 * position. Each opened chapter triggers cacheChapters, which splits the following chapters
 * between ChapterLoadQueue and ChapterCacheManager. Online books take their chapter list from
 * EBK3_ChapterList_XML instead of from the layout.
 */
package epub.chapter;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.chap.EBK3_ChapterList_XML;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.util.ArrayList;

import download.ChapterCacheManager;
import download.ChapterLoadQueue;

public class OnlineEbk3Book extends LayoutBook
{
	public EBK3_ChapterList_XML chapterList;

	public OnlineEbk3Book(String bookPath)
	{
		super(bookPath);
	}



	private boolean isChapMissing(int index)
	{
		return mLayoutCore.isMissingChap(index);
	}

	/**
	 * True only when a cache file exists for that book ID and chapter; a null property gives
	 * false.
	 */
	public static boolean isChapCached(Book_Property bookProperty, int index)
	{
		if (bookProperty == null)
			return false;

		String chapPath = PATH.getChapPathName(bookProperty.getBookId(), index);
		File f = new File(chapPath);
		return f.exists();
	}

	/**
	 * A missing book file needs repair, and a chapter found in the file or in the cache does not;
	 * a null property read from the file leads to true.
	 */
	public static boolean needsChapRepair(String bookFile, int index)
	{
		Book_Property p = LayoutCore.getFileBookProperty(bookFile);
		File f = new File(bookFile);
		if (!f.exists())
			return true;

		if (core.hasChap(bookFile, index))
			return false;

		if (isChapCached(p, index))
			return false;

		return true;
	}

	@Override
	public int getChapterListVersion()
	{
		// The server version is used when it is positive; with no list the result is 0.
		if (chapterList == null)
			return 0;
		else if (chapterList.mServerChapListVersion > 0)
			return chapterList.mServerChapListVersion;
		else
			return chapterList.mLocalChapListVersion;
	}

	@Override
	public int getChapterListPvs()
	{
		if (chapterList == null)
			return 0;

		return chapterList.mChapListPvs;
	}

	/**
	 * For online books the list object is created and initialised on the first call, which ignores
	 * bRefresh; later calls pass bRefresh on to it.
	 */
	@Override
	public ArrayList<ChapterItem> getChapterList(boolean bRefresh)
	{
		if (mBookProperty != null && mBookProperty.isOnline())
		{
			if (chapterList == null)
			{
				chapterList = new EBK3_ChapterList_XML(mBook);
				ArrayList<ChapterItem> mList = chapterList.init();
				return mList;
			}
			else
			{
				ArrayList<ChapterItem> mList = chapterList.getChapters(bRefresh);
				return mList;
			}
		}
		else
		{
			return super.getChapterList(bRefresh);
		}
	}

	@Override
	public boolean initLayout()
	{
		if (mLayoutCore == null)
			return false;

		mBookProperty = mLayoutCore.getBookProperty();
		if (mBookProperty != null)
		{
			mBook.mAuthor = mBookProperty.getBookAuthor();
			mBook.mName = mBookProperty.getBookName();
			mBook.mBookID = mBookProperty.getBookId();
			mBook.mType = mBookProperty.getBookType();
			DBAdapter.getInstance().updateBook(mBook);
		}

		setupLayout();

		//insert copyright
		mLayoutCore.insertCover(1, PATH.getCoverDir() + "copyright.xhtml");
		mLayoutCore.insertCover(2, PATH.getCoverDir() + "copyright.xhtml");
		openInitBook();
		initPosition();

		String startPositon = mStartPosition;
		// Byte or chapter positions get "_text_" and up to 64 characters of the saved summary
		// appended, so a 100-character summary adds its first 64. Only the local copy passed to
		// openPosition changes.
		if (startPositon != null &&
			(startPositon.startsWith("|EBK3_byte_") || startPositon.startsWith("/EBK3_c_")))
		{
			String testSummary = mBook.mReadSumary;
			if (testSummary != null)
			{
				int strLen = testSummary.length();
				int maxLen = 64;
				startPositon += "_text_" + testSummary.substring(0, strLen > maxLen ? maxLen : strLen);
			}
		}

		if (startPositon != null && !"".equals(startPositon))
		{
			int chapIndex = core.getPositionChapIndex(startPositon);
			// A start chapter missing from the layout but cached on disk is appended first, so
			// that openPosition can reach it.
			if (isChapMissing(chapIndex) && isChapCached(mBookProperty, chapIndex))
			{
				String chapPath = PATH.getChapPathName(mBook.mBookID, chapIndex);
				mLayoutCore.appendChap(chapPath, 10, null);
			}
		}

		boolean result = mLayoutCore.openPosition(startPositon, mStartOffset);
		return result;
	}

	@Override
	public int getBookType()
	{
		return 10;
	}

	@Override
	public boolean isSerialBook()
	{
		// Uses the stored type, which initLayout overwrites from the book properties.
		return mBook != null && mBook.mType == 10;
	}

	@Override
	public void onChapterOpened(int chapIndex)
	{
		cacheChapters(chapIndex);
	}

	/**
	 * With chapIndex 5, a cache length of 10 and a queue maxCount of 3, chapters 6 to 8 go to the
	 * cleared load queue and chapters 9 to 15 to the cache manager, each only if missing and not
	 * cached. If the queue runs out of room, the second loop carries on from the index where the
	 * first one stopped.
	 */
	public void cacheChapters(int chapIndex)
	{
		if (mBookProperty == null)
			return;

		LOG.E("LOG", "try cache:" + chapIndex);

		int firstch = chapIndex + 1;
		int endchap = firstch + ConfigMgr.getInstance().getReadConfig().mEbk3CacheChapLen;
		ChapterCacheManager.getInstance().setCurrentBook(mBookProperty.getBookId(), 1);
		ChapterLoadQueue.getInstance().clear();

		ArrayList<Integer> needCacheChap = new ArrayList<Integer>();

		int lowch = firstch;

		int highch = Math.min(firstch + ChapterLoadQueue.getInstance().maxCount, endchap);

		ChapterLoadQueue.getInstance().setBookId(mBookProperty.getBookId());
		int i;
		for (i = lowch; i < highch; i++)
		{
			if (!ChapterLoadQueue.getInstance().hasRoom())
				break;

			if (isChapMissing(i))
			{
				if (!isChapCached(mBookProperty, i))
					ChapterLoadQueue.getInstance().addChapter(mBookProperty.getBookId(), i);
			}
		}

		// chapters the load queue could not take are handed to the cache manager
		for (; i < endchap; i++)
		{
			if (isChapMissing(i))
			{
				if (!isChapCached(mBookProperty, i))
					needCacheChap.add(i);
			}
		}

		for (int j = 0; j < needCacheChap.size(); j++)
		{
			LOG.E("LOG", "cache" + needCacheChap.get(j));
			ChapterCacheManager.getInstance().addChapter(mBookProperty.getBookId(), needCacheChap.get(j), 1);
		}
	}

	public boolean needsCache(int chapIndex)
	{
		if (isChapMissing(chapIndex))
		{
			if (!isChapCached(mBookProperty, chapIndex))
				return true;
		}
		return false;
	}

	@Override
	public void saveReadProgress(float chapIndex, float offset)
	{
		// Clears the new-chapter count before the base class saves the progress.
		mBook.mNewChapCount = 0;
		super.saveReadProgress(chapIndex, offset);
	}

}
