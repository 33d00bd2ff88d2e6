/*
 * Routes all plain HTTP of the test JVM to one local server; a repeat call reuses that server and
 * only resets the proxy properties.
 */
package com.next.flex.bizhi;

import stubserver.WallpaperServer;

/** Starts the replacement wallpaper server once per JVM and points the JVM's HTTP proxy at it. */
public class AppServer {
	private static WallpaperServer server;

	public static synchronized int start() {
		if (server == null) {
			server = WallpaperServer.start(0);
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		return server.getPort();
	}
}
