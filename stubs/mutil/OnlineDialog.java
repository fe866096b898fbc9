// Stand-in for the outside library's start-up notice (mutil, not served by any registry): it shows
// the text it is given in a dialog.
package mutil;

import android.app.Activity;
import android.app.AlertDialog;

public class OnlineDialog {
    public static void show(Activity activity, String text) {
        new AlertDialog.Builder(activity).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
    }
}
