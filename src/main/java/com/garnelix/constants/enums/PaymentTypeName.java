/*
 * Enumerates the payment types the app tells apart; constants use mixed casing, so name() strings
 * differ in style.
 */
package com.garnelix.constants.enums;

public enum PaymentTypeName {
    Braintree,
    VOUCHER,
    InAppPurchase,
    Garnelix,
    DU,
    Etisalat,
    EtisalatApp,
    Maxis,
    OoredooKW,
    AmazonKindle,
    MobilySA,
    OoredooOman,
    OoredooQA,
    Paypal,
    VivaBH,
    VivaKW,
    ZainSA
}
