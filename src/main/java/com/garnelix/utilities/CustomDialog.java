/*
 * Builds a password prompt dialog and routes its buttons back to the hosting activity.
 */
package com.garnelix.utilities;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.garnelix.R;
import com.garnelix.constants.enums.AlertAction;
import com.garnelix.interfaces.CustomDialogClickListener;

public class CustomDialog {

    /**
     * Asks for the current password before the change to newPassword, which the caller keeps and
     * sends itself; confirm hands the typed text to the activity (a CustomDialogClickListener)
     * with the action, cancel reports the action.
     */
    public static void showPasswordAlertBox(final Activity activity, final AlertAction action, String title, String message,
                                            String positiveText, String negativeText, String newPassword) {
        // The activity must implement CustomDialogClickListener, or this cast throws
        // ClassCastException before anything is shown.
        final CustomDialogClickListener listener = (CustomDialogClickListener) activity;
        final EditText input = new EditText(activity);
        input.setId(R.id.edit_dialog_password);
        input.setHint(R.string.current_password);
        // Both flags are needed: the password variation only takes effect together with the text
        // class, and it masks the typed characters.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
        builder.setTitle(title);
        if (TextUtil.isNotNullEmpty(message)) {
            builder.setMessage(message);
        }
        builder.setView(input);
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes the raw text, which may be empty; AlertDialog dismisses itself after a
                // button click.
                listener.onPositiveButtonClicked(action, input.getText().toString());
            }
        });
        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismisses first, then tells the listener.
                dialog.dismiss();
                listener.onNegativeButtonClicked(action);
            }
        });
        // Returns at once, and results come only through the listener. Neither callback fires if
        // the dialog is cancelled with back or an outside tap.
        builder.show();
    }
}
