/*
 * Pairs an HttpRequest with the HttpResponse to fill. execute runs it, and listeners such as
 * TaskListener receive the outcome as events with the task as the source.
 */
package net.brinevio.reaper.game;

import mojo.EventNode;

public abstract class NetTask extends EventNode {
	private int status;

	protected HttpRequest request;
	protected HttpResponse response;

	public NetTask(HttpRequest request, HttpResponse response) {
		this.request = request;
		this.response = response;
	}

	public abstract void execute();

	public final int getStatus() {
		return status;
	}

	public final void setStatus(int status) {
		this.status = status;
	}

	public final HttpRequest getRequest() {
		return request;
	}

	public final HttpResponse getResponse() {
		return response;
	}
}
