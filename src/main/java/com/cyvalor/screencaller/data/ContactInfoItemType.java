package com.cyvalor.screencaller.Data;

/**
 * Kind of entry a ContactInfoItem holds.
 */
public enum ContactInfoItemType {
    Number,
    Email,
    Address,
    BigStatus
}
