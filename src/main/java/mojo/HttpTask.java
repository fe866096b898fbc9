/*
 * execute starts a new thread that makes the blocking request in send, stores the result code and
 * queues this task with Platform.addTask. run, on the game thread, posts that code. The response
 * is filled entirely on the worker thread before the task is queued.
 */
package mojo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.brinevio.reaper.game.HttpRequest;
import net.brinevio.reaper.game.HttpResponse;
import net.brinevio.reaper.game.NetTask;

/**
 * Sends the request on its own thread and fills the response. The listeners then get, on the game
 * thread, event 3 for a 2xx reply, 2 for any other reply and 1 when no reply came.
 */
final class HttpTask extends NetTask
{
	/**
	 * Written by the worker thread before addTask; read by run.
	 */
	private int result;
	
	HttpTask(HttpRequest request, HttpResponse response)
	{
		super(request, response);
	}
	
	@Override
	public final void execute()
	{
		new Thread(new Runnable() {
			public void run()
			{
				result = send();
				// Queued only after send returns, so the response fields are complete when the
				// listeners run.
				Platform.addTask(HttpTask.this);
			}
		}).start();
	}
	
	private int send()
	{
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
			conn.setRequestMethod(request.getMethodName());
			conn.setRequestProperty("User-Agent", Platform.getUserAgent());
			byte[] body = request.getBody();
			if (body != null) {
				conn.setDoOutput(true);
				if (request.getContentType() != null) {
					conn.setRequestProperty("Content-Type", request.getContentType());
				}
				// Sends Content-Length up front and streams the body without buffering it.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int status = conn.getResponseCode();
			response.setStatusCode(status);
			response.setContentType(conn.getContentType());
			response.setLocation(conn.getHeaderField("Location"));
			// For a status of 400 or more, getInputStream throws, so the error stream is read
			// instead; it can be null, and then no body is set.
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in != null) {
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				// read returns -1 at the end, which stops the loop.
				while ((n = in.read(buf)) > 0) {
					data.write(buf, 0, n);
				}
				in.close();
				response.setBody(data.toByteArray());
			}
			conn.disconnect();
			// For example, 204 gives 3, while 304 and 404 give 2.
			return status >= 200 && status < 300 ? 3 : 2;
		} catch (Exception e) {
			// Any failure, such as a bad URL, an I/O error or a read that breaks off, gives 1.
			// Response fields set before the failure stay set.
			return 1;
		}
	}
	
	@Override
	public final void run()
	{
		postEvent(result, null);
	}
}
