package com.cyvalor.screencaller.enums;

/**
 * Source of a contact's photo or social link; None marks no account. The names are stored in the
 * provider (social_photo_type) and read back with valueOf.
 */
public enum SocialTypeEnum {
    /**
     * The order gives the Parcel codes and the names are stored, so reordering or renaming changes
     * what saved values read back as.
     */
    Facebook,
    Google,
    None,
    Dropbox;

    /** The code written to a Parcel; FromInt reads it back. */
    public static int GetInt(SocialTypeEnum type) {
        return type.ordinal();
    }

    /** An unknown code reads as None. */
    public static SocialTypeEnum FromInt(int code) {
        return code >= 0 && code < values().length ? values()[code] : None;
    }
}
