/*
 * Read-only envelope of the banners reply: status and des report the outcome, catalog holds the
 * Barner entries.
 */
package com.next.flex.bizhi.data;

/**
 * Server reply with the banners; des describes a failed status.
 */
public class BarnerResponse {
	private String status;
	private Barner[] catalog;
	private String des;

	public String getStatus() {
		return status;
	}

	public Barner[] getCatalog() {
		return catalog;
	}

	public String getDes() {
		return des;
	}
}
