/*
 * Plain holder for one contact detail line: its kind, upper and lower text, display and default
 * flags, and the owning contact's id.
 */
package com.cyvalor.screencaller.data;

import com.cyvalor.screencaller.enums.ContactInfoItemEnum;

public class ContactInfoItem {
    public ContactInfoItemEnum infoItemEnum;
    public String upText;
    public String downText;
    public boolean canDisplay;
    public boolean isDefault;
    public long contactId;
}
