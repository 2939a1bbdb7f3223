/*
 * Plain holder for one bookmark: the file identity, the page index and the time it was added,
 * filled and read by the bookmark database helper.
 */
package app.bookmark;

/**
 * 书签
 * 
 */
public class Bookmark {
	public String fileIdentity;
	public int pageIndex;
	public long addedTime;
	
	public long getAddedTime() {
		return addedTime;
	}
	public String getFileIdentity() {
		return fileIdentity;
	}
	public int getPageIndex() {
		return pageIndex;
	}
	public void setAddedTime(long addedTime) {
		this.addedTime = addedTime;
	}
	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}
	public void setFileIdentity(String fileIdentity) {
		this.fileIdentity = fileIdentity;
	}

}
