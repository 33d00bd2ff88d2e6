/*
 * Read-only envelope of the categories reply: a status string plus the Catalog array.
 */
package com.next.flex.bizhi.data;

/**
 * Server reply with categories; status "0" means success.
 */
public class CatalogResponse {
	private String status;
	private Catalog[] catalog;

	public String getStatus() {
		return status;
	}

	public Catalog[] getCatalog() {
		return catalog;
	}
}
