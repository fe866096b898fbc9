/*
 * Shows a single-line text prompt on the UI thread and returns its HttpConnection at once. The
 * dialog's OK button, its Cancel button and any other cancel all end in connection.finish, which
 * queues the answer for the game thread.
 */
package mojo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.widget.EditText;

/**
 * The system text prompt: a dialog with a title, an optional message and a text field.
 */
final class Http
{
	/**
	 * Shows the prompt on the UI thread. The answer comes back on the game thread as event 0 with the
	 * entered text, or event 1 when the prompt is cancelled.
	 */
	static HttpConnection open(final String title, final String message, final String text, final int maxLength)
	{
		// Created on the calling thread and returned before the dialog exists; the caller keeps it
		// and waits for the event it posts later.
		final HttpConnection connection = new HttpConnection();
		Platform.activity.runOnUiThread(new Runnable() {
			public void run()
			{
				final EditText field = new EditText(Platform.activity);
				field.setSingleLine(true);
				// A maxLength of 0 or below leaves the length unlimited.
				if (maxLength > 0) {
					field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
				}
				if (text != null) {
					field.setText(text);
					// Puts the caret after the prefilled text.
					field.setSelection(field.getText().length());
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(Platform.activity);
				builder.setTitle(title);
				if (message != null) {
					builder.setMessage(message);
				}
				builder.setView(field);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						connection.finish(0, field.getText().toString());
					}
				});
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						// Cancel goes through dialog.cancel, so both it and a back press report
						// event 1 through the one cancel listener.
						dialog.cancel();
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog)
					{
						connection.finish(1, null);
					}
				});
				builder.show();
			}
		});
		return connection;
	}
}
