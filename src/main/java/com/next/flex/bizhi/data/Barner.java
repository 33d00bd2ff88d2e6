/*
 * Read-only record of one banner: its name, thumbnail address and baseurl have getters only.
 */
package com.next.flex.bizhi.data;

/**
 * One banner of the hot tab. baseurl is the request address of the category it opens.
 */
public class Barner {
	private String name;
	private String thumb;
	private String baseurl;

	public String getName() {
		return name;
	}

	public String getThumb() {
		return thumb;
	}

	public String getBaseurl() {
		return baseurl;
	}
}
