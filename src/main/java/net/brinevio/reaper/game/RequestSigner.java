/*
 * Wraps a JSON parameter map for the server and unwraps its reply. The map gets a random nonce, is
 * encoded as UTF-8 JSON, scrambled by xorCipher and turned into a MAC-checked token sent as the
 * single parameter "sc". parseSignedResponse reverses these steps and accepts a reply only if its
 * nonce matches the one stored in the same map.
 */
package net.brinevio.reaper.game;

import mojo.ByteUtils;
import mojo.Platform;

public final class RequestSigner {
	private static final String[] signedParams = new String[4];
	// Signs requests and checks replies: HMAC-SHA-256 keyed like the save codec
	private static final Hmac mac = new Hmac(new Digest(), ByteUtils.toLatin1Bytes("reaper"));

	/**
	 * XORs the data with a keystream, so a second call with the same key restores it. Each 4-byte
	 * group uses (k0 << 16) + k1, low byte first, and then each half advances to its multiplier
	 * times its low 16 bits plus its high 16 bits. The last 1 to 3 bytes take the low bytes of the
	 * next pad, so a size of 6 uses one full pad and two bytes of a second.
	 */
	public static void xorCipher(int key, byte[] data, int offset, int size) {
		int qwords = size / 4;
		int k0 = (key >> 16) & 65535;
		int k1 = key & 65535;
		while (qwords > 0) {
			int pad = (k0 << 16) + k1;
			data[offset++] ^= (pad >> 0);
			data[offset++] ^= (pad >> 8);
			data[offset++] ^= (pad >> 16);
			data[offset++] ^= (pad >> 24);
			k0 = 36969 * (k0 & 65535) + ((k0 >> 16) & 65535);
			k1 = 18000 * (k1 & 65535) + ((k1 >> 16) & 65535);
			--qwords;
		}

		int rem = size & 3;
		int pad = (k0 << 16) + k1;
		for (int shift = 0; shift < rem; ++shift) {
			data[offset++] ^= (pad >> (8 * shift));
		}
	}

	public static HttpRequest buildSignedRequest(int verb, String url,
			ObjectHashMap query) {
		query.put("nonce", Long.toHexString(Json.nextLong()));

		byte[] raw = ByteUtils.encodeUtf8(Json.encode(query));
		xorCipher(1962359733, raw, 0, raw.length);

		String queryString = ByteUtils.buildToken(raw, mac);

		signedParams[0] = "sc";
		signedParams[1] = queryString;
		return HttpRequest.createRequest(verb, url, signedParams, 1);
	}

	public static ObjectHashMap parseSignedResponse(ObjectHashMap query,
			String responseString) {
		if (responseString != null) {
			String trimmed = responseString.trim();
			// A failed check gives null, which makes the method return null.
			byte[] raw = ByteUtils.decodeWithCheck(trimmed, mac);
			if (raw != null) {
				xorCipher(1962359733, raw, 0, raw.length);
				ObjectHashMap response = Json.parseObject(ByteUtils
						.decodeUtf8(raw, 0, raw.length));
				if (response != null
						&& Platform.equalsSafe(Json.getString(response,
								"nonce", null),
								query.get("nonce")))
					return response;
			}
		}

		return null;
	}
}
