/*
 * Mutable holder for a reply. Setters fill the status, content type, location and body, and
 * readers such as ResourceLoader take the raw body bytes or the UTF-8 text from getText.
 */
package net.brinevio.reaper.game;

import mojo.ByteUtils;
import mojo.ComparableBase;

public final class HttpResponse extends ComparableBase {
	private int statusCode;
	private String contentType;
	private String location;
	private byte[] body;

	public final int getStatusCode() {
		return statusCode;
	}

	public final void setStatusCode(int code) {
		this.statusCode = code;
	}

	public final String getContentType() {
		return contentType;
	}

	public final void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public final String getLocation() {
		return location;
	}

	public final void setLocation(String location) {
		this.location = location;
	}

	public final byte[] getBody() {
		return body;
	}

	public final void setBody(byte[] body) {
		this.body = body;
	}

	public final String getText() {
		// A missing body yields an empty string instead of null.
		return body == null ? "" : ByteUtils.decodeUtf8(body, 0, body.length);
	}
}
