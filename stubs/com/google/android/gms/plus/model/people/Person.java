// Stand-in for Google Play services' Person (Play services is not served by any registry here and
// Google+ is unreachable): one person of the People API, read from its JSON
// {"id", "displayName", "nickname", "image": {"url"}, "objectType", "gender", "birthday"}.
// A field the JSON lacks reads as null; a missing gender is OTHER, a missing objectType PERSON.
package com.google.android.gms.plus.model.people;

import org.json.JSONObject;

public final class Person {

    public interface Gender {
        int MALE = 0;
        int FEMALE = 1;
        int OTHER = 2;
    }

    public interface ObjectType {
        int PERSON = 0;
        int PAGE = 1;
    }

    public static final class Image {
        private final String mUrl;

        Image(String url) {
            mUrl = url;
        }

        public String getUrl() {
            return mUrl;
        }
    }

    private final String mId;
    private final String mDisplayName;
    private final String mNickname;
    private final String mBirthday;
    private final int mGender;
    private final int mObjectType;
    private final Image mImage;

    public Person(JSONObject json) {
        mId = text(json, "id");
        mDisplayName = text(json, "displayName");
        mNickname = text(json, "nickname");
        mBirthday = text(json, "birthday");
        String gender = text(json, "gender");
        mGender = "male".equals(gender) ? Gender.MALE
                : "female".equals(gender) ? Gender.FEMALE : Gender.OTHER;
        mObjectType = "page".equals(text(json, "objectType")) ? ObjectType.PAGE : ObjectType.PERSON;
        JSONObject image = json.optJSONObject("image");
        mImage = new Image(image == null ? null : text(image, "url"));
    }

    private static String text(JSONObject json, String name) {
        return json.isNull(name) ? null : json.optString(name);
    }

    public String getId() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getNickname() {
        return mNickname;
    }

    public String getBirthday() {
        return mBirthday;
    }

    public int getGender() {
        return mGender;
    }

    public int getObjectType() {
        return mObjectType;
    }

    public Image getImage() {
        return mImage;
    }
}
