/*
 * Category record: key and name can be set from code, while thumb and is_subset have no setters
 * and are only read.
 */
package com.next.flex.bizhi.data;

/**
 * One wallpaper category. is_subset is "1" when the category has sub-categories.
 */
public class Catalog {
	private String key;
	private String name;
	private String thumb;
	private String is_subset;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getThumb() {
		return thumb;
	}

	public String getIs_subset() {
		return is_subset;
	}
}
