/*
 * load must run once at start: it fixes the visitor and counts the visit. trackEvent only bumps
 * the hit count. save writes the four values in the order load reads them and clears the changed
 * flag, so unchanged state is never rewritten.
 */
package net.brinevio.reaper.game;

import mojo.Platform;

/**
 * Page and goal tracking for one account and domain ("/menu", "/goal/trial"). Its state (visitor
 * id, first visit, visit and hit counts) is kept in save file 3. The tree holds no
 * transport for the hits, so they are only counted.
 */
public final class Tracker {
	public static Tracker instance;

	private final String account;
	private final String domain;
	private long visitorId;
	private long firstVisit;
	private int visits;
	private int hits;
	private boolean changed;

	public Tracker(String account, String domain) {
		this.account = account;
		this.domain = domain;
		instance = this;
	}

	/**
	 * Restores the state saved by save, or starts a new visitor when there is none (null). Either
	 * way this run counts as a new visit.
	 */
	public final void load(BitStream in) {
		long now = Platform.currentTimeMillis();
		if (in == null) {
			// Two 32-bit draws make the id. The low draw is masked so that one with its top bit
			// set does not sign-extend into the high word.
			visitorId = ((long) MathUtil.nextBits(32) << 32) | (MathUtil.nextBits(32) & 0xFFFFFFFFL);
			firstVisit = now;
		} else {
			visitorId = in.readLong();
			firstVisit = in.readLong();
			visits = in.readInt();
			hits = in.readInt();
		}
		visits++;
		changed = true;
	}

	/**
	 * The page name is not kept; every call counts as one hit.
	 */
	public final void trackEvent(String page) {
		hits++;
		changed = true;
	}

	/**
	 * Writes the state and returns true if it changed since the last save; otherwise writes
	 * nothing and returns false.
	 */
	public final boolean save(BitStream out) {
		if (!changed) return false;
		out.writeLong(visitorId);
		out.writeLong(firstVisit);
		out.writeInt(visits);
		out.writeInt(hits);
		changed = false;
		return true;
	}
}
