/*
 * Checks the purchase state and purchase type parsers. Codes 0, 1 and 2 map to purchased, canceled
 * and refunded, and code 3 throws. "inapp" and "subs" map to product and subscription. The type
 * match is case-sensitive, so "Subs" throws.
 */
package com.github.syvemex.reactivebilling.parser;

import static org.junit.Assert.assertEquals;

import com.github.syvemex.reactivebilling.model.PurchaseState;
import com.github.syvemex.reactivebilling.model.PurchaseType;

import org.junit.Test;

public class ParserTest {

    @Test
    public void purchaseStateCodes() {
        assertEquals(PurchaseState.PURCHASED, PurchaseStateParser.parse(0));
        assertEquals(PurchaseState.CANCELED, PurchaseStateParser.parse(1));
        assertEquals(PurchaseState.REFUNDED, PurchaseStateParser.parse(2));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownPurchaseStateThrows() {
        PurchaseStateParser.parse(3);
    }

    @Test
    public void purchaseTypes() {
        assertEquals(PurchaseType.PRODUCT, PurchaseTypeParser.parse("inapp"));
        assertEquals(PurchaseType.SUBSCRIPTION, PurchaseTypeParser.parse("subs"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownPurchaseTypeThrows() {
        PurchaseTypeParser.parse("Subs");
    }
}
