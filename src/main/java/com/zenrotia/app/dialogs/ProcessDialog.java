package com.zenrotia.app.dialogs;

import android.app.ProgressDialog;
import android.content.Context;

/** A progress dialog that the user cannot cancel. */
public class ProcessDialog extends ProgressDialog {

    public ProcessDialog(Context context) {
        super(context);
        setMessage("Please wait...");
        setCancelable(false);
    }
}
