/*
 * Request holding the voucher name that NetCom.getVoucher URL-encodes into the query string.
 */
package com.garnelix.models.requests;

public class ReqVoucher {
    private String voucherName;

    public String getVoucherName() {
        return voucherName;
    }

    public void setVoucherName(String voucherName) {
        this.voucherName = voucherName;
    }
}
