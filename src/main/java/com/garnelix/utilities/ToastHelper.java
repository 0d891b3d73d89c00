/*
 * Shows short error toasts and does nothing when the Context is null.
 */
package com.garnelix.utilities;

import android.content.Context;
import android.widget.Toast;

import com.garnelix.R;

public class ToastHelper {

    public static void displayErrorMessage(Context context, String message) {
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    public static void DisplayCriticalError(Context context) {
        if (context != null) {
            // The text is the critical_error string resource, read through the same context.
            displayErrorMessage(context, context.getString(R.string.critical_error));
        }
    }
}
