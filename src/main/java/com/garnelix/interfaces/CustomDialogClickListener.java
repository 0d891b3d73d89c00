/*
 * Callbacks for a dialog's three buttons, each given its AlertAction; positive also gets typed
 * input, optionally a transaction id.
 */
package com.garnelix.interfaces;

import com.garnelix.constants.enums.AlertAction;

public interface CustomDialogClickListener {

    void onPositiveButtonClicked(AlertAction actionId, String userInput);

    void onPositiveButtonClicked(AlertAction actionId, String userInput, String transactionId);

    void onNegativeButtonClicked(AlertAction actionId);

    void onNeutralButtonClicked(AlertAction actionId);
}
