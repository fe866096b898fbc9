/*
 * Shared image cache keyed by URL, created lazily by getInstance. load answers at once for cached
 * or local images and starts a NetTask for remote ones, receiving that task's callbacks as a
 * TaskListener. Listeners match each event to its request through the URL payload.
 */
package net.brinevio.reaper.game;

import mojo.Image;
import mojo.Platform;

public final class ResourceLoader extends TaskListener {
	private static ResourceLoader instance;
	public static ResourceLoader getInstance() {
		if (instance == null)
			instance = new ResourceLoader();
		return instance;
	}

	private ObjectHashMap cache = new ObjectHashMap();

	public final Image getCached(String url) {
		return (Image) cache.get(url);
	}

	// fires 2 when the image is ready, 1 when it could not be loaded;
	// a colon marks a remote address, anything else is a local asset
	public final void load(String url) {
		if (cache.get(url) != null)
			postEvent(2, url);
		else if (url.indexOf(":") == -1) {
			Image img = Platform.loadImage(url);
			if (img != null) {
				cache.put(url, img);
				postEvent(2, url);
			} else
				postEvent(1, url);
		} else {
			NetTask task = Platform.createTask(HttpRequest.createGetRequest(url, null, 0), new HttpResponse());
			task.addListener(this);
			task.execute();
		}
	}

	@Override
	public final void onFailure(NetTask task) {
		String url = task.getRequest().getUrl();
		postEvent(1, url);
	}

	@Override
	public final void onSuccess(NetTask task) {
		String url = task.getRequest().getUrl();
		int action = 1;
		byte[] data = task.getResponse().getBody();
		if (data != null) {
			Image img = Platform.decodeImage(data, 0, data.length);
			// Only decoded images are cached, so a URL that failed is fetched again on the next
			// load.
			if (img != null) {
				cache.put(url, img);
				action = 2;
			}
		}
		postEvent(action, url);
	}
}
