// Stand-in for Google Play services' Plus entry point (Play services is not served by any registry
// here and Google+ is unreachable). Connecting a client built with API loads the signed-in person
// from the People API address in the system property "plus.api.url" (see People).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Plus {

    public static final People PeopleApi = new People();

    public static final Api API = new Api() {
        @Override
        protected void onConnecting(GoogleApiClient client) {
            PeopleApi.loadCurrentPerson(client);
        }
    };

    /**
     * A bare name here, unlike the real scope, which is a full address.
     */
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("plus.login");

    private Plus() {
    }
}
