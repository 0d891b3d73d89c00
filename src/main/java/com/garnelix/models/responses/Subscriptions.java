/*
 * One subscription of an account, listed in ResAccount.subscriptions: the product, start and end
 * dates kept as server strings, the license, the payment method, and whether it can be cancelled.
 */
package com.garnelix.models.responses;

public class Subscriptions {
    private String productName;
    private String startDate;
    private String endDate;
    private String licenseId;
    private String paymentMethodName;
    /**
     * False when the JSON omits it, because Gson leaves a boolean at its default.
     */
    private boolean canCancel;

    public String getProductName() {
        return productName;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getLicenseId() {
        return licenseId;
    }

    public String getPaymentMethodName() {
        return paymentMethodName;
    }

    public boolean isCanCancel() {
        return canCancel;
    }
}
