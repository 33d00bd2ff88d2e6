/*
 * Wallpaper record that travels inside intents, which is why it is Serializable; key, src and
 * localname can be read and set.
 */
package com.next.flex.bizhi.data;

import java.io.Serializable;

/**
 * One wallpaper of a server reply. type is 1 once downloaded and 2 once set as wallpaper;
 * localname is the file name of a bundled picture.
 */
public class NewPic implements Serializable {
	private String key;
	private String src;
	/**
	 * Written through setType only; this class offers no getter for it.
	 */
	private int type;
	private String localname;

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

	public void setType(int type) {
		this.type = type;
	}

	public String getLocalname() {
		return localname;
	}

	public void setLocalname(String localname) {
		this.localname = localname;
	}
}
