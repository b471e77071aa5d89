/*
 * Enumerates four social service kinds, including a None constant beside the named services.
 */
package com.cyvalor.screencaller.data;

public enum SocialType {
    Facebook,
    Google,
    None,
    Dropbox
}
