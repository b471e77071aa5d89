/*
 * Lists the states a purchase can be in: purchased, canceled or refunded.
 */
package com.github.syvemex.reactivebilling.model;

public enum PurchaseState {
    PURCHASED,
    CANCELED,
    REFUNDED
}
