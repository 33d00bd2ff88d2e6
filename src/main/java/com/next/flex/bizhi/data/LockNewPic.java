/*
 * Row type for lock screen pictures: Getbizhidata.loadDataLock saves one per new src of a category
 * and reads all rows back to skip stored ones.
 */
package com.next.flex.bizhi.data;

/**
 * A lock screen picture kept in the database: key is its category, src its address.
 */
public class LockNewPic {
	private String key;
	private String src;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}
}
