package com.selvedex.tubeplayer.modals;

/**
 * One video of the search feed, read by Gson, or one history row. The cached flag and path come
 * from the history table only.
 */
public class Video {
	String id;
	String title;
	String uploader;
	String uploaded;
	int duration;
	int viewCount;
	AccessControl accessControl;
	boolean cached;
	String cachedPath;

	public String getId() {
		return id;
	}
	public void setId(String pId) {
		id = pId;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String pTitle) {
		title = pTitle;
	}
	public String getUploader() {
		return uploader;
	}
	public void setUploader(String pUploader) {
		uploader = pUploader;
	}
	public String getUploaded() {
		return uploaded;
	}
	public void setUploaded(String pUploaded) {
		uploaded = pUploaded;
	}
	public int getDuration() {
		return duration;
	}
	public void setDuration(int pDuration) {
		duration = pDuration;
	}
	public int getViewCount() {
		return viewCount;
	}
	public void setViewCount(int pViewCount) {
		viewCount = pViewCount;
	}
	public AccessControl getAccessControl() {
		return accessControl;
	}
	public boolean isCached() {
		return cached;
	}
	public void setCached(boolean pCached) {
		cached = pCached;
	}
	public void setCachedPath(String pCachedPath) {
		cachedPath = pCachedPath;
	}

}
