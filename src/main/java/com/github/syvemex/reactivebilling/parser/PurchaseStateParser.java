/*
 * Maps an integer purchase state to PurchaseState: 0 gives purchased, 1 canceled and 2 refunded.
 * Any other number throws IllegalArgumentException naming the value, never returning null.
 */
package com.github.syvemex.reactivebilling.parser;

import com.github.syvemex.reactivebilling.model.PurchaseState;

public class PurchaseStateParser {

    public static PurchaseState parse(int s) {
        PurchaseState state;
        switch (s) {
            case 0:
                state = PurchaseState.PURCHASED;
                break;
            case 1:
                state = PurchaseState.CANCELED;
                break;
            case 2:
                state = PurchaseState.REFUNDED;
                break;
            default:
                throw new IllegalArgumentException("Unknown purchase state: " + s);
        }
        return state;
    }
}
