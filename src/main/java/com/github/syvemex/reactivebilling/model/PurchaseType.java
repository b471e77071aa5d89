/*
 * Lists the two kinds of purchase: a one-off product or a subscription.
 */
package com.github.syvemex.reactivebilling.model;

public enum PurchaseType {
    PRODUCT,
    SUBSCRIPTION
}
