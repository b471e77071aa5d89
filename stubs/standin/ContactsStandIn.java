// Stands in for the device's contacts provider (ContactsContract, authority com.android.contacts),
// which Robolectric does not have. One raw contact per contact (contact id = raw contact id), kept
// in an in-memory SQLite database. It answers the queries the app makes: Contacts (_id,
// display_name, has_phone_number, in_visible_group, lookup), Contacts/<id>/photo (data15),
// RawContacts (contact_id, account_name, account_type), Data and its Phone, Email and
// StructuredPostal views (contact_id, mimetype, data1, data2) and PhoneLookup (_id, number, type,
// display_name). Rows get in as on Android: insert RawContacts, then Data rows with raw_contact_id,
// mimetype, data1, data2 or data15; addContact does this in one call.
package standin;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;

/**
 * Keeps contacts in an in-memory SQLite database, so they last only as long as this provider
 * instance, unlike the device's contacts provider, which stores them on disk. Each raw contact
 * also becomes its own contact here, with the same id, instead of being joined with matching raw
 * contacts.
 */
public class ContactsStandIn extends ContentProvider {

    private static final int CONTACTS = 1, PHOTO = 2, RAW_CONTACTS = 3, DATA = 4, PHONES = 5, EMAILS = 6, POSTALS = 7, LOOKUP = 8;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", PHOTO);
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/postals", POSTALS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", LOOKUP);
    }

    private SQLiteDatabase db;

    /** Adds a contact through this provider's insert; email, photo and account may be null. Returns its id. */
    public static long addContact(ContentResolver cr, String name, String accountName, String accountType,
            String email, byte[] photo, String... numbers) {
        ContentValues raw = new ContentValues();
        raw.put(RawContacts.ACCOUNT_NAME, accountName);
        raw.put(RawContacts.ACCOUNT_TYPE, accountType);
        long id = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, raw));
        addData(cr, id, StructuredName.CONTENT_ITEM_TYPE, name, 0);
        for (String number : numbers) {
            addData(cr, id, Phone.CONTENT_ITEM_TYPE, number, Phone.TYPE_MOBILE);
        }
        if (email != null) {
            addData(cr, id, Email.CONTENT_ITEM_TYPE, email, Email.TYPE_HOME);
        }
        if (photo != null) {
            ContentValues values = new ContentValues();
            values.put(Data.RAW_CONTACT_ID, id);
            values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
            values.put(Photo.PHOTO, photo);
            cr.insert(Data.CONTENT_URI, values);
        }
        return id;
    }

    private static void addData(ContentResolver cr, long rawId, String mimetype, String data1, int data2) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, mimetype);
        values.put(Data.DATA1, data1);
        values.put(Data.DATA2, data2);
        cr.insert(Data.CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_name TEXT, account_type TEXT)");
        db.execSQL("CREATE TRIGGER raw_contact_id AFTER INSERT ON raw_contacts BEGIN"
                + " UPDATE raw_contacts SET contact_id = NEW._id WHERE _id = NEW._id; END");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                + " mimetype TEXT, data1 TEXT, data2 INTEGER, data15 BLOB)");
        db.execSQL("CREATE VIEW data_view AS SELECT d.*, r.contact_id AS contact_id"
                + " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id");
        // in_visible_group is fixed at 1 and lookup is the bare contact id, where the platform
        // works out visibility from groups and gives a lookup key string.
        db.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, (SELECT data1 FROM data_view d WHERE"
                + " d.contact_id = r.contact_id AND mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name,"
                + " EXISTS (SELECT 1 FROM data_view d WHERE d.contact_id = r.contact_id AND mimetype = '"
                + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number, 1 AS in_visible_group, contact_id AS lookup"
                + " FROM raw_contacts r");
        db.execSQL("CREATE VIEW phone_lookup AS SELECT d._id AS data_id, d.contact_id AS _id, d.data1 AS number,"
                + " d.data2 AS type, c.display_name AS display_name FROM data_view d JOIN contacts c"
                + " ON c._id = d.contact_id WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only the URIs added to MATCHER are served, so a single-row URI such as contacts/<id>
        // throws here, where the platform answers it.
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case PHOTO:
                return db.query("data_view", projection, "contact_id = ? AND mimetype = ?",
                        new String[] { uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE }, null, null, null);
            case RAW_CONTACTS:
                return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case DATA:
                return db.query("data_view", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONES:
                return ofKind(Phone.CONTENT_ITEM_TYPE, projection, selection, selectionArgs, sortOrder);
            case EMAILS:
                return ofKind(Email.CONTENT_ITEM_TYPE, projection, selection, selectionArgs, sortOrder);
            case POSTALS:
                return ofKind(StructuredPostal.CONTENT_ITEM_TYPE, projection, selection, selectionArgs, sortOrder);
            case LOOKUP:
                // The platform's loose number comparison picks the rows ("+48 600 100 200" = "600100200").
                StringBuilder ids = new StringBuilder("-1");
                Cursor all = db.query("phone_lookup", new String[] { "data_id", "number" }, null, null, null, null, null);
                while (all.moveToNext()) {
                    if (PhoneNumberUtils.compare(all.getString(1), uri.getLastPathSegment())) {
                        ids.append(',').append(all.getLong(0));
                    }
                }
                all.close();
                return db.query("phone_lookup", projection, "data_id IN (" + ids + ")", null, null, null, null);
            default:
                throw new IllegalArgumentException("Not in the contacts stand-in: " + uri);
        }
    }

    private Cursor ofKind(String mimetype, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String where = "mimetype = '" + mimetype + "'" + (selection == null ? "" : " AND (" + selection + ")");
        return db.query("data_view", projection, where, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                long id = db.insert("raw_contacts", null, values);
                getContext().getContentResolver().notifyChange(RawContacts.CONTENT_URI, null);
                return ContentUris.withAppendedId(RawContacts.CONTENT_URI, id);
            case DATA:
                Uri row = ContentUris.withAppendedId(Data.CONTENT_URI, db.insert("data", null, values));
                getContext().getContentResolver().notifyChange(RawContacts.CONTENT_URI, null);
                return row;
            default:
                throw new IllegalArgumentException("Not in the contacts stand-in: " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) != RAW_CONTACTS) {
            throw new IllegalArgumentException("Not in the contacts stand-in: " + uri);
        }
        int count = db.delete("raw_contacts", selection, selectionArgs);
        getContext().getContentResolver().notifyChange(RawContacts.CONTENT_URI, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update throws, where the platform updates the matching rows.
        throw new IllegalArgumentException("Not in the contacts stand-in: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, where the platform returns the MIME type of the rows.
        return null;
    }
}
