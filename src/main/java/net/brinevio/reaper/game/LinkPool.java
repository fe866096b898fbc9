/*
 * LinkPool is a single pool whose new entries are Link objects, handed out through obtain.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;

public final class LinkPool extends BaseEntry {

	private static final LinkPool instance = new LinkPool();

	@Override
	public final BaseEntry newInstance() {
		return new Link();
	}

	public static Link obtain() {
		return (Link)instance.acquire();
	}
}
