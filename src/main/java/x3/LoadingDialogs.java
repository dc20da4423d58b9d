/*
 * Builds an indeterminate progress dialog with the app's loading message, shows it and returns it.
 */
package x3;

import android.app.ProgressDialog;
import android.content.Context;

import com.belnenex.sharp.R;

public class LoadingDialogs {
    /**
     * Shows a loading dialog; its owner cancels it.
     */
    public static ProgressDialog create(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.belnenex_loading_title));
        dialog.setIndeterminate(true);
        // The dialog is shown before it is returned, so callers only need to dismiss it.
        dialog.show();
        return dialog;
    }
}
