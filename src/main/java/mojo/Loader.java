/*
 * preInit loads the asset path table before anything else. postInit, which needs the platform's
 * language, loads the text table. getString and getStrings then map keys to texts and fall back to
 * the key itself. wrap and decode pass asset data through unchanged.
 */
package mojo;

import java.util.HashMap;

/**
 * The tables read at start-up: the asset path of every image and sound by index ("paths"), and the
 * texts of the language ("strings", optional): keys and texts as two string arrays. A text is looked
 * up by its key, which is the text itself in the source language, or by its index.
 */
public final class Loader
{
	public static String language;
	public static String locale;
	public static String[] paths;
	public static String[] strings;
	
	/**
	 * Key to text, filled by postInit. It stays empty if no table was read, so every lookup
	 * returns its key.
	 */
	private static HashMap texts = new HashMap();
	
	static void preInit()
	{
		DataReader reader = Platform.loadAsset("paths");
		// Indexed by asset number.
		paths = reader.readAsciiArray();
		reader.close();
	}
	
	static void postInit()
	{
		language = Platform.getLanguage();
		// locale starts equal to language.
		locale = language;
		DataReader reader = Platform.loadAsset("strings");
		// When loadAsset gives null, nothing is read: strings stays null and texts stays empty.
		if (reader != null) {
			String[] keys = reader.readStringArray();
			strings = reader.readStringArray();
			reader.close();
			for (int i = 0; i < keys.length; i++) {
				// keys and strings pair by index; with a duplicate key, the later text wins.
				texts.put(keys[i], strings[i]);
			}
		}
	}
	
	/**
	 * Assets are stored as they are read, so the reader is returned as it is.
	 */
	static DataReader wrap(String path, DataReader reader)
	{
		return reader;
	}
	
	/**
	 * The shader text is stored as it is read, so nothing changes in place.
	 */
	static void decode(byte[] data, int offset, int length)
	{
	}
	
	static String getString(String key)
	{
		String text = (String) texts.get(key);
		// A missing key returns the key itself: "Play" with no entry gives "Play".
		return text != null ? text : key;
	}
	
	static String[] getStrings(String[] keys)
	{
		String[] result = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			result[i] = getString(keys[i]);
		}
		return result;
	}
}
