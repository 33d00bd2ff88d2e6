/*
 * Read-only envelope of a wallpaper page: a status string plus the NewPic array that Getbizhidata
 * copies into its lists.
 */
package com.next.flex.bizhi.data;

/**
 * Server reply with a page of wallpapers; status "0" means success.
 */
public class NewPicResponse {
	private String status;
	private NewPic[] bizhi;

	public String getStatus() {
		return status;
	}

	public NewPic[] getBizhi() {
		return bizhi;
	}
}
