/*
 * Opens an EPUB through the layout core and serves its embedded resources through a local stream
 * handler. openBook opens the file with the book's directory and makes sure a cover image exists
 * on disk. initLayout copies the book properties into the stored record, inserts the cover pages
 * and opens the start position. getStreamHandler answers resource requests, with byte-range
 * support, from streams that the layout core creates.
 */
package epub.chapter;

import android.net.Uri;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import bookdir.BookDirUtil;

import image.BitmapUtil;

import webserver.ChmStreamUtil;
import webserver.ResourceStreamHandler;

public class EpubBook extends LayoutBook
{

	/**
	 * Set to the stream opened for each resource request; the handler closes its own local
	 * reference in finally.
	 */
	public InputStream resourceStream;
	public String resourcePath;

	public EpubBook(String bookPath)
	{
		super(bookPath);
	}


	/**
	 * Returns the book's directory only if it exists. When the record has no book ID yet, the ID
	 * is read from the file's properties and saved on the record; an ID of 0 gives null.
	 */
	private String getBookDirPath()
	{
		if (mBook.mBookID == 0)
		{
			Book_Property p = LayoutCore.getFileBookProperty(mBook.mFile);
			if (p == null || p.getBookId() == 0)
				return null;
			if (p.getBookId() != 0)
				mBook.mBookID = p.getBookId();
		}

		String dirPath = BookDirUtil.getBookDir(mBook.mBookID);
		if (FILE.isExist(dirPath))
			return dirPath;
		else
			return null;
	}

	@Override
	public boolean isSerialBook()
	{
		return mBook.isMagazine();
	}

	@Override
	public int openBook()
	{
		try
		{
			// Caught as Throwable so that any error while registering the callback is logged and
			// opening goes on.
			mLayoutCore.setChapterPatchLoadCallback(this);
		}
		catch (Throwable e)
		{
			LOG.e(e);
		}

		int openStatus = mLayoutCore.openBook(mBook.mFile, getBookDirPath());
		//get cover
		String coverPath = mBook.mCoverPath;
		// With no cover recorded, an existing file at the derived path is simply recorded.
		// Otherwise the cover is extracted to a .tmp file, converted to the final path and the
		// temp file deleted; mCoverPath is set only after the conversion succeeds.
		if (coverPath == null || "".equals(coverPath))
		{

			coverPath = PATH.getCoverPathName(mBook.mFile);

			File f = new File(coverPath);
			if (!f.exists())
			{
				//从书中获取封面,保存到指定目录下
				String tempCoverPath = coverPath + ".tmp";
				if (core.extractCover(mBook.mFile, tempCoverPath))
				{
					try
					{
						BitmapUtil.convertImage(tempCoverPath, coverPath);
						FILE.delete(tempCoverPath);
						mBook.mCoverPath = coverPath;
					}
					catch (Exception e)
					{
						LOG.e(e);
					}
				}
			}
			else
			{
				mBook.mCoverPath = coverPath;
			}
		}
		mOpenResult = openStatus;
		return openStatus;
	}

	/**
	 * Returns false when there is no layout core. The steps run in order: layout setup, the two
	 * cover pages, openInitBook, the download page for trial books, then initPosition, before
	 * openPosition uses mStartPosition and mStartOffset.
	 */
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
			mBook.mResourceId = mBookProperty.getBookMagazineId();
			mBook.mResourceType = mBookProperty.getZYBookType();
			mBook.mResourceName = mBookProperty.getBookMagazineName();
			mBook.mNewChapCount = 0;
			mBook.mBookOverStatus = 1;
			DBAdapter.getInstance().updateBook(mBook);
		}

		setupLayout();
		mLayoutCore.insertCover(1, PATH.getCoverDir() + "cover.xhtml");
		mLayoutCore.insertCover(2, PATH.getCoverDir() + "cover_vertical.xhtml");
		openInitBook();
		if (isZYEpubTrail())
			mLayoutCore.insertEpubDownload(PATH.getCoverDir() + "totalbookdown.xhtml", "iReaderEpub://book?bookid=" + mBookProperty.getBookId());
		initPosition();
		boolean result = mLayoutCore.openPosition(mStartPosition, mStartOffset);
		return result;
	}

	@Override
	public int getBookType()
	{
		return 5;
	}

	@Override
	public ResourceStreamHandler getStreamHandler()
	{
		// Created once and reused; each request names its resource in the path query parameter.
		if (mStreamHandler == null)
		{
			mStreamHandler = new ResourceStreamHandler()
			{
				@Override
				public boolean serve(OutputStream output, String url, int begin, int end) throws IOException
				{
					String imgPath = Uri.parse(url).getQueryParameter("path");
					if (imgPath == null || imgPath.equals(""))
					{
						ChmStreamUtil.writeNotFound(output, url);
					}
					else
					{
						String mime = ChmStreamUtil.getMimeType(imgPath);
						byte[] buffer = new byte[10240];
						int size;
						resourceStream = mLayoutCore.createResStream(imgPath);
						InputStream openedStream = resourceStream;
						try
						{
						// The stream's available() count is taken as the size of the whole
						// resource.
						int totalSize = resourceStream.available();
						if (begin < 0)
						{
							ChmStreamUtil.writeHeader(output, resourceStream.available(), mime);

							while ((size = resourceStream.read(buffer)) > 0)
							{
								output.write(buffer, 0, size);
							}

							output.flush();
							output.close();
						}
						else
						{
							resourceStream.skip(begin);
							// End is clamped to the size: size 1000, begin 200 and end 5000 give
							// 800 bytes and a range header of 200 to 1000 of 1000.
							int contentLen = (end > totalSize ? totalSize : end) - begin;

							ChmStreamUtil.writeRangeHeader(output, contentLen, mime, begin, end > totalSize ? totalSize : end, totalSize);

							while (contentLen > 0) //读取range指定的内容
							{
								// Reads at most the 10240-byte buffer or what remains, and stops
								// early at end of stream.
								size = resourceStream.read(buffer, 0, Math.min(buffer.length, contentLen));
								if (size < 0)
									break;
								output.write(buffer, 0, size);
								contentLen -= size;
							}

							output.flush();
							output.close();

						}
						}
						finally
						{
							if (openedStream != null)
								openedStream.close();
						}
					}
					// Returns false in every case, including after a full write.
					return false;
				}

				@Override
				public boolean isOpen()
				{
					return mLayoutCore.isBookOpened();
				}

				@Override
				public boolean supportsRange()
				{
					return true;
				}

			};


		}
		return mStreamHandler;
	}

	@Override
	public boolean isZYEpub()
	{
		return mBookProperty != null && mBookProperty.isZYEpub();
	}

	@Override
	public boolean isZYEpubTrail()
	{
		return mBookProperty != null && mBookProperty.isZYEpubTrail();
	}

}
