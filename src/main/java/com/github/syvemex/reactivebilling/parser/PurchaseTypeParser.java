/*
 * Maps "inapp" to PRODUCT and "subs" to SUBSCRIPTION, matching case exactly. Any other string
 * throws IllegalArgumentException, and null throws NullPointerException.
 */
package com.github.syvemex.reactivebilling.parser;

import com.github.syvemex.reactivebilling.model.PurchaseType;

public class PurchaseTypeParser {

    public static PurchaseType parse(String s) {
        PurchaseType type;
        if (s.equals("inapp")) {
            type = PurchaseType.PRODUCT;
        } else if (s.equals("subs")) {
            type = PurchaseType.SUBSCRIPTION;
        } else {
            throw new IllegalArgumentException("Unknown purchase type: " + s);
        }
        return type;
    }
}
