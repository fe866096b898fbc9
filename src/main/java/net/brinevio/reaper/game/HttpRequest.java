/*
 * Builds outgoing HTTP request values through two static factories, and the private constructor
 * means every instance comes from one of them. Parameters arrive as a flat array of key/value
 * pairs. A GET request appends them to the URL as a query string, while createRequest turns them
 * into a form-encoded POST body that NetTask implementations read back through the getters.
 */
package net.brinevio.reaper.game;

import mojo.ByteUtils;
import mojo.TextBuffer;
import mojo.ComparableBase;

public final class HttpRequest extends ComparableBase {
	private String url;
	private int method;
	private String path;
	private String contentType;
	private byte[] body;

	private static final byte[] EMPTY_BODY = new byte[0];

	private HttpRequest() {
	}

	public final String getUrl() {
		return url;
	}

	public final int getMethod() {
		return method;
	}

	/**
	 * Unknown codes fall through to the case-0 label, so anything other than 1 or 2 reads as GET.
	 */
	public final String getMethodName() {
		switch (method) {
		default:
		case 0:
			return "GET";

		case 1:
			return "PUT";

		case 2:
			return "POST";
		}
	}

	public final String getPath() {
		return path;
	}

	public final void setPath(String path) {
		this.path = path;
	}

	public final String getContentType() {
		return contentType;
	}

	public final byte[] getBody() {
		return body;
	}

	// any method other than 0 (GET) is sent as a form-encoded POST
	public static HttpRequest createRequest(int method, String url,
			String[] params, int count) {
		if (method == 0)
			return createGetRequest(url, params, count);

		HttpRequest request = new HttpRequest();
		byte[] body;

		if (params == null || params.length == 0)
			body = EMPTY_BODY;
		else {
			TextBuffer buf = new TextBuffer();

			// Pair i sits at params[2i] and params[2i+1], and a null value writes the bare key, so
			// {"a","x y","b",null} with count 2 gives "a=" plus the encoded "x y", then "&b&".
			for (int i = 0; i < count; ++i) {
				String key = params[i * 2 + 0];
				String value = params[i * 2 + 1];

				buf.append(key);
				if (value != null) {
					buf.append('=');
					ByteUtils.appendUrlEncoded(buf, value);
				}

				buf.append('&');
			}

			// Drops the trailing '&' left by the last pair.
			buf.setLength(buf.length() - 1);
			body = buf.toBytes();
		}

		request.url = url;
		request.method = 2;
		request.contentType = "application/x-www-form-urlencoded";
		request.body = body;
		return request;
	}

	public static HttpRequest createGetRequest(String url, String[] params,
			int count) {
		HttpRequest request = new HttpRequest();

		request.method = 0;
		// Without parameters the URL is stored untouched, while "/p" with the pair ("a","1")
		// becomes "/p?a=1".
		if (count != 0 && params != null && params.length != 0) {
			TextBuffer buf;

			buf = new TextBuffer(url);
			buf.append('?');

			for (int i = 0; i < count; ++i) {
				String key = params[i * 2 + 0];
				String value = params[i * 2 + 1];

				buf.append(key);
				if (value != null) {
					buf.append('=');
					ByteUtils.appendUrlEncoded(buf, value);
				}

				buf.append('&');
			}

			buf.setLength(buf.length() - 1);
			url = buf.toString();
		}

		request.url = url;
		return request;
	}
}
