/*
 * Enumerates four constants naming the kinds of contact information item.
 */
package com.cyvalor.screencaller.data;

public enum ContactInfoItemType {
    Number,
    Email,
    Address,
    BigStatus
}
