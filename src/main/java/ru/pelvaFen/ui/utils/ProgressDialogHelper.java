/*
 * Keeps at most one indeterminate progress dialog per helper, and dismisses it on request.
 */
package ru.pelvaFen.ui.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogHelper {

    private ProgressDialog mDialog;

    public void show(Context context, String msg, boolean cancelable) {
        // The old dialog is dismissed first, so a second show() never leaves an earlier dialog
        // stuck open.
        dismiss();
        mDialog = ProgressDialog.show(context, null, msg, true, cancelable);
    }

    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
        // Cleared even when the dialog was already hidden, so a later dismiss() does nothing.
        mDialog = null;
    }
}
