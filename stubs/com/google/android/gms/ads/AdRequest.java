// Stand-in for Google Play services ads' AdRequest (Play services is not served by any registry here
// and the ad service is unreachable). The request is never sent, so what the builder is told is
// not kept.
package com.google.android.gms.ads;

import java.util.Date;

public final class AdRequest {

    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;
    /** The error code listeners get: no ad is ever served. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public Builder setGender(int gender) {
            return this;
        }

        public Builder setBirthday(Date birthday) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
