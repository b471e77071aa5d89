/*
 * Four kinds of contact info item; ordinals run 0 to 3 in declared order.
 */
package com.cyvalor.screencaller.enums;

public enum ContactInfoItemEnum {
    Number,
    Email,
    Address,
    BigStatus
}
