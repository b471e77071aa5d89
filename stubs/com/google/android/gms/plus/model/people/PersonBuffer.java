// Stand-in for Google Play services' PersonBuffer (Play services is not served by any registry
// here and Google+ is unreachable): the people of one People API answer.
package com.google.android.gms.plus.model.people;

import java.util.List;

public final class PersonBuffer {

    private final List<Person> mPeople;

    public PersonBuffer(List<Person> people) {
        mPeople = people;
    }

    public int getCount() {
        return mPeople.size();
    }

    public Person get(int position) {
        return mPeople.get(position);
    }

    /** Nothing to release: the people are plain objects. */
    public void close() {
    }
}
