/*
 * Holds a prompt's answer: finish stores the code and text on the UI thread and queues this
 * object, and run posts them as an event on the game thread.
 */
package mojo;

/**
 * The answer of a system text prompt (see Http.open).
 */
public final class HttpConnection extends InputResult
{
	private int code;
	private String text;
	
	// UI thread: the answer is handed to the game thread as a task.
	final void finish(int code, String text)
	{
		this.code = code;
		this.text = text;
		// The fields are set before the object is queued, so run reads the final values.
		Platform.addTask(this);
	}
	
	@Override
	public final void run()
	{
		postEvent(code, text);
	}
}
