// Stand-in for Google Play services' Scope (Play services is not served by any registry here and
// Google sign-in is unreachable): the name of a permission a client asks for.
package com.google.android.gms.common.api;

public final class Scope {

    private final String mName;

    public Scope(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
