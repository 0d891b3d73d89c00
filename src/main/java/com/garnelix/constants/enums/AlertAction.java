/*
 * Names the kinds of alert action, from cancelling subscriptions to version change.
 */
package com.garnelix.constants.enums;

public enum AlertAction {
    CANCEL_SUBSCRIPTION,
    CHANGE_PASSWORD,
    RENEW_SUBSCRIPTION,
    RESUME_PLAY,
    FORGOT_PASSWORD,
    ALERT_OK,
    VERSION_CHANGE
}
