// Stand-in for the Android support library (android.support.v4.util.Pair), which no registry here
// serves. It is the platform's android.util.Pair under the support-library name.
package android.support.v4.util;

public class Pair<F, S> extends android.util.Pair<F, S> {

    public Pair(F first, S second) {
        super(first, second);
    }
}
