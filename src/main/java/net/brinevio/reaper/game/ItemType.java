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
	// The store's catalogue: the trial, each tier, and each upgrade from a lower tier ("tier" +
	// tier + current tier, as GameScreen.buildTierMessage names them); the product code is the name.
	static ItemType[] registry = {
		product("trial"), product("tier1"), product("tier2"), product("tier3"),
		product("tier21"), product("tier31"), product("tier32")
	};

	private static ItemType product(String name) {
		ItemType type = new ItemType();
		type.name = name;
		type.label = name;
		type.key = name;
		return type;
	}
}
