/*
 * Enumerates screens that can start a flow, plus an Unknown value.
 */
package com.garnelix.constants.enums;

public enum CallingSource {
    Unknown,
    ActivitySignup,
    ActivityVoucher,
    ActivityLogin , ActivityMYAccount
}
