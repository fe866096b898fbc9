package net.brinevio.reaper.game;

import mojo.ComparableBase;
import mojo.Platform;

public final class ItemType extends ComparableBase {
	
	/**
	 * Matches by name; the first match wins, and null means no match.
	 */
	public static ItemType isBackupEntry(String name) {
		for (int i = 0; i < registry.length; i++) {
			ItemType def = registry[i];
			if (Platform.equalsSafe(name, def.name)) {
				return def;
			}
		}
		return null;
	}
	
	/**
	 * Same as above, but matches by key instead of name.
	 */
	public static ItemType parseBackupStamp(String name) {
		for (int i = 0; i < registry.length; i++) {
			ItemType def = registry[i];
			if (Platform.equalsSafe(name, def.key)) {
				return def;
			}
		}
		return null;
	}
	
	public String name;
	public String label;
	public String key;
	static ItemType[] registry;	
}
