/*
 * Models one phone contact by joining rows from the platform contacts provider with this contact's
 * row in the app's ScreenCallerProvider table. That row holds the display flag, photo file name,
 * social ids, photo URLs and photo source. Constructors fill a contact from an id, a phone number,
 * a first/last name pair or a list cursor, and saveContact writes the app-side fields back. Static
 * helpers build account filters and cache the resulting comma-separated contact id list through
 * PrefHelper. The setPhoto overloads record a generated file name and write image data into
 * PhotoHelper's directory on external storage. getInfo reads the static context, so setContext
 * must be called before it.
 */
package com.cyvalor.screencaller.data;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.cyvalor.screencaller.enums.ContactInfoItemEnum;
import com.cyvalor.screencaller.enums.SocialTypeEnum;
import com.cyvalor.screencaller.helpers.PhotoHelper;
import com.cyvalor.screencaller.helpers.PrefHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Parcelable carries only the id and the app-side fields; names, numbers, email and thumbnail are
 * not parceled and arrive with their field defaults.
 */
public class Contact implements Parcelable {

	/**
	 * Shared by every instance and set only through setContext; getInfo is the only member that
	 * reads it.
	 */
	static private Context context;
	private SocialTypeEnum socialPhotoType = SocialTypeEnum.None;
	private long id;
	private String displayName = "";
	private String familyName = "";
	private String firstName = "";
	private String email = "";
	private String filename = "";
	private String numberType = "";
	private Bitmap photoThumb;
	/**
	 * In the id constructor this list and numberTypeList are filled together, so index i of each
	 * describes the same phone row; the other constructors fill only this list.
	 */
	private ArrayList<String> number = new ArrayList<String>();
	private ArrayList<String> numberTypeList = new ArrayList<String>();
	private boolean canDisplay;
	private ArrayList<Friend> probableFriends;
	private boolean isLoaded;
	private String facebookPhotoUrl = "";
	private String googlePhotoUrl = "";
	/**
	 * "none" is the default for both social ids until a provider row or a setter replaces it.
	 */
	private String facebookId = "none";
	private String googleId = "none";
	private String dropboxPhotoUrl = "";

	public static final Creator<Contact> CREATOR = new Creator<Contact>() {
		@Override
		public Contact createFromParcel(Parcel in) {
			return new Contact(in);
		}

		@Override
		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(facebookId);
		out.writeString(googleId);
		out.writeString(facebookPhotoUrl);
		out.writeString(googlePhotoUrl);
		out.writeString(dropboxPhotoUrl);
		out.writeInt(canDisplay ? 0 : 1);
		out.writeString(filename);
		out.writeInt(SocialTypeEnum.GetInt(socialPhotoType));
		out.writeLong(id);
	}

	/**
	 * Reads the fields in the order writeToParcel wrote them; a 0 read back restores canDisplay as
	 * true.
	 */
	private Contact(Parcel in) {
		facebookId = in.readString();
		googleId = in.readString();
		facebookPhotoUrl = in.readString();
		googlePhotoUrl = in.readString();
		dropboxPhotoUrl = in.readString();
		canDisplay = (in.readInt() == 0);
		filename = in.readString();
		socialPhotoType = SocialTypeEnum.FromInt(in.readInt());
		id = in.readLong();
	}

	public Contact() {

	}

	public Contact(long id) {
		this.id = id;
		this.number = new ArrayList<String>();
	}

	public static void setContext(Context mcontext) {
		context = mcontext;
	}

	/**
	 * Loads the contact's name, then its phone numbers, then its app row, each from its own query;
	 * if no contact has this id, every field except id keeps its default. The display name is
	 * composed from the split parts according to the caller_field_ordering preference.
	 */
	public Contact(Context context, long id) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String[] phoneProjection = null;
		String[] nameProjection = new String[] { ContactsContract.Contacts.DISPLAY_NAME };

		ContentResolver cr = context.getContentResolver();
		this.id = id;
		Cursor managedCursor = cr.query(ContactsContract.Contacts.CONTENT_URI, nameProjection,
				ContactsContract.Contacts._ID + " = '" + id + "'", null, null);
		if (managedCursor != null) {
			if (managedCursor.getCount() > 0) {
				if (managedCursor.moveToFirst()) {
					String temp = managedCursor.getString(0);
					if (temp != null) {
						// The name splits at its last space, so "Ana Maria Lopez" gives firstName
						// "Ana Maria" and familyName "Lopez"; a name with no space goes entirely
						// into familyName.
						int space = temp.lastIndexOf(" ");
						if (space == -1) {
							firstName = "";
							familyName = temp;
						} else {
							firstName = temp.substring(0, space);
							familyName = temp.substring(space + 1);
						}
					}
					// The name cursor is closed here, inside the branch; with no match it is closed
					// below.
					managedCursor.close();
					phoneProjection = new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE };
					Cursor numberCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneProjection,
							ContactsContract.Data.CONTACT_ID + " ='" + id + "'", null, null);
					if (numberCursor != null) {
						if (numberCursor.getCount() > 0) {
							while (numberCursor.moveToNext()) {
								String tempNumber = numberCursor.getString(0);
								// Null or empty numbers are skipped together with their type
								// label, which keeps the two lists the same length.
								if ((tempNumber != null) && (!tempNumber.equals(""))) {
									number.add(tempNumber);
									getNumberTypeList().add(
											ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), numberCursor.getInt(1), "") + "");
								}
							}
						}
						// The display name is only set inside this branch, so a null phone cursor
						// leaves displayName as "" even though the name parts were read. For
						// example, with ordering "family", "Ana Maria" and "Lopez" give "Lopez Ana
						// Maria"; any other value gives first name first.
						if (prefs.getString("caller_field_ordering", "first").equals("family")) {
							setDisplayName((getFamilyName() + " " + getFirstName()).trim());
						} else {
							setDisplayName((getFirstName() + " " + getFamilyName()).trim());
						}

						numberCursor.close();
					}

					// A null projection returns every column, so each value is fetched by column
					// name rather than by position.
					Cursor appCursor = cr.query(ScreenCallerProvider.CONTENT_URI, null, "_id = '" + id + "'", null, null);
					if (appCursor != null) {
						if (appCursor.moveToFirst()) {
							// setCanDisplay needs a non-null string and treats only "true" or "0"
							// as true.
							setCanDisplay(appCursor.getString(appCursor.getColumnIndex("can_display")));
							setFilename(appCursor.getString(appCursor.getColumnIndex("photo_filepath")));
							setFacebookId(appCursor.getString(appCursor.getColumnIndex("facebook_id")));
							setFacebookPhotoUrl(appCursor.getString(appCursor.getColumnIndex("facebook_photo_url")));
							setGoogleId(appCursor.getString(appCursor.getColumnIndex("google_id")));
							setGooglePhotoUrl(appCursor.getString(appCursor.getColumnIndex("google_photo_url")));
							// A null source becomes None; any other value must be the exact name
							// of a SocialTypeEnum constant, or valueOf throws.
							setSocialPhotoType(appCursor.getString(appCursor.getColumnIndex("social_photo_type")));
							setDropboxPhotoUrl(appCursor.getString(appCursor.getColumnIndex("dropbox_photo_url")));
						}
						appCursor.close();

					}
				}
			} else {
				managedCursor.close();
			}
		}
	}

	/**
	 * Resolves a caller's number through the PhoneLookup filter URI. Only the given number is
	 * added to the list, not the contact's other numbers, and only can_display and photo_filepath
	 * are loaded, so the social fields keep their defaults. Empty input, a null resolver or no
	 * match leaves the object at its defaults.
	 */
	public Contact(Context context, String number) {
		if (!TextUtils.isEmpty(number)) {
			ContentResolver cr = context.getContentResolver();
			Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			if (cr != null) {
				Cursor managedCursor = null;
				try {
					managedCursor = cr.query(lookupUri, new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.TYPE }, null, null,
							null);
				} catch (Exception e) {
					// a failed lookup is treated as no match
				}
				if (managedCursor != null && managedCursor.moveToFirst()) {
					setId(managedCursor.getLong(0));
					getNumber().add(number);
					int numberType = managedCursor.getInt(1);
					if (numberType != 0) {
						// A non-zero type becomes its localized label followed by ": ", ready to
						// prefix the number; type 0 leaves numberType as "".
						setNumberType(ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), numberType, "") + ": ");
					}
					managedCursor.close();

					Cursor nameCursor = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts.DISPLAY_NAME },
							ContactsContract.Contacts._ID + " = '" + getId() + "'", null, null);
					if (nameCursor != null) {
						if (nameCursor.moveToFirst()) {
							// Here the provider's display name is kept as-is and is not reordered
							// by the caller_field_ordering preference.
							setDisplayName(nameCursor.getString(0));
							// Split at the last space, as the id constructor does.
							int space = getDisplayName().lastIndexOf(" ");
							// With no space, index -1 gives an empty first name, and substring(0)
							// makes the family name the whole name.
							setFirstName(space == -1 ? "" : getDisplayName().substring(0, space));
							setFamilyName(getDisplayName().substring(space + 1));
						}
						nameCursor.close();
					}

					Cursor appCursor = cr.query(ScreenCallerProvider.CONTENT_URI, new String[] { "can_display", "photo_filepath" },
							"_id = '" + getId() + "'", null, null);
					if (appCursor != null) {
						if (appCursor.moveToFirst()) {
							setCanDisplay(appCursor.getString(0));
							setFilename(appCursor.getString(1));
						}
						appCursor.close();
					}
				} else if (managedCursor != null) {
					managedCursor.close();
				}
			}
		}
	}

	/**
	 * The joined name must equal DISPLAY_NAME exactly, and only the first matching contact's id is
	 * used. The stored first and family names are the arguments (trimmed by the setters), not the
	 * provider's name, and number type labels are not collected.
	 */
	public Contact(Context context, String firstName, String lastName) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		ContentResolver cr = context.getContentResolver();
		// Quotes are stripped so the name can be embedded in the selection
		String disname = firstName.replaceAll("'", "").trim() + " " + lastName.replaceAll("'", "").trim();
		Cursor managedCursor = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts._ID },
				ContactsContract.Contacts.DISPLAY_NAME + " = '" + disname.trim() + "'", null, null);
		if (managedCursor != null) {
			if (managedCursor.getCount() > 0) {
				if (managedCursor.moveToFirst()) {
					long id = managedCursor.getLong(0);
					setId(id);
					setFirstName(firstName);
					setFamilyName(lastName);
					managedCursor.close();

					Cursor numberCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, ContactsContract.Data.CONTACT_ID + " ='" + id + "'", null, null);
					if (numberCursor != null) {
						if (numberCursor.getCount() > 0) {
							while (numberCursor.moveToNext()) {
								String tempNumber = numberCursor.getString(0);
								if ((tempNumber != null) && (!tempNumber.equals(""))) {
									getNumber().add(tempNumber);
								}
							}
						}
						// This uses the same preference rule as the id constructor, and it
						// likewise runs only when the phone cursor is non-null.
						if (prefs.getString("caller_field_ordering", "first").equals("family")) {
							setDisplayName((getFamilyName() + " " + getFirstName()).trim());
						} else {
							setDisplayName((getFirstName() + " " + getFamilyName()).trim());
						}

						numberCursor.close();
					}

					Cursor appCursor = cr.query(ScreenCallerProvider.CONTENT_URI, null, "_id = '" + id + "'", null, null);
					if (appCursor != null) {
						if (appCursor.moveToFirst()) {
							setCanDisplay(appCursor.getString(appCursor.getColumnIndex("can_display")));
							setFilename(appCursor.getString(appCursor.getColumnIndex("photo_filepath")));
							setFacebookId(appCursor.getString(appCursor.getColumnIndex("facebook_id")));
							setFacebookPhotoUrl(appCursor.getString(appCursor.getColumnIndex("facebook_photo_url")));
							setGoogleId(appCursor.getString(appCursor.getColumnIndex("google_id")));
							setGooglePhotoUrl(appCursor.getString(appCursor.getColumnIndex("google_photo_url")));
							setSocialPhotoType(appCursor.getString(appCursor.getColumnIndex("social_photo_type")));
							setDropboxPhotoUrl(appCursor.getString(appCursor.getColumnIndex("dropbox_photo_url")));
						}
						appCursor.close();
					}
				}
			} else {
				managedCursor.close();
			}
		}
	}

	/**
	 * No queries are made. The cursor must already be positioned on a row with the id in column 0
	 * and the display name in column 1, and the caller chooses the name order. A null name leaves
	 * the name fields and displayName as "".
	 */
	public Contact(Cursor cursor, boolean isFamilyFirst) {
		this.id = cursor.getLong(0);

		String temp = cursor.getString(1);
		if (temp != null) {
			int space = temp.lastIndexOf(" ");
			if (space == -1) {
				setFirstName("");
				setFamilyName(temp);
			} else {
				setFirstName(temp.substring(0, space));
				setFamilyName(temp.substring(space + 1));
			}

			if (isFamilyFirst) {
				setDisplayName((getFamilyName() + " " + getFirstName()).trim());
			} else {
				setDisplayName((getFirstName() + " " + getFamilyName()).trim());
			}
		}
	}

	/**
	 * Appends each distinct account name/type pair found among raw contacts to the two parallel
	 * lists, which must stay the same length. Pairs where both are null are skipped; a null name
	 * or type alone is listed as the text "null", the marker the account lists read; matching
	 * ignores case.
	 */
	public static void GetAccountTypes(Context context, ArrayList<String> accountNames, ArrayList<String> accountTypes) {
		ContentResolver cr = context.getContentResolver();

		String accountNameField = ContactsContract.RawContacts.ACCOUNT_NAME;
		String accountTypeField = ContactsContract.RawContacts.ACCOUNT_TYPE;

		Cursor mainCursor = cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[] { accountNameField, accountTypeField }, null, null, null);

		if (mainCursor != null) {
			if (mainCursor.getCount() > 0) {
				while (mainCursor.moveToNext()) {
					String accountName = String.valueOf(mainCursor.getString(0));
					String accountType = String.valueOf(mainCursor.getString(1));
					boolean addAccount = true;
					if (mainCursor.isNull(0) && mainCursor.isNull(1)) {
						addAccount = false;
					} else {
						for (int i = 0; i < accountNames.size(); i++) {
							if (accountNames.get(i).equalsIgnoreCase(accountName) && accountTypes.get(i).equalsIgnoreCase(accountType)) {
								addAccount = false;
								break;
							}
						}
					}
					if (addAccount) {
						accountNames.add(accountName);
						accountTypes.add(accountType);
					}
				}
			}
			mainCursor.close();
		}
	}

	/**
	 * Returns the cached id list unless it is empty or requery is true. Otherwise it rebuilds the
	 * list from the stored selection, a comma-separated list of "name=type" entries, by OR-ing one
	 * account clause per entry and collecting the CONTACT_ID of every matching raw contact.
	 */
	public static String getAccountIdsToDisplay(Context context, boolean requery) {
		String ids = "";
		if (!PrefHelper.getQueriedIds().equalsIgnoreCase("") && !requery) {
			return PrefHelper.getQueriedIds();
		}

		List<String> contactsToDisplay = new ArrayList<String>(Arrays.asList(PrefHelper.getContactsToDisplay().split(",")));

		StringBuilder query = new StringBuilder();
		Cursor mainCursor;

		String accountNameField = ContactsContract.RawContacts.ACCOUNT_NAME;
		String accountTypeField = ContactsContract.RawContacts.ACCOUNT_TYPE;

		for (String s : contactsToDisplay) {
			String[] splited = s.split("=");
			// Entries without an "=" are ignored. For "me=local" the clause is "( account_name
			// ='me' AND account_type ='local' ) OR ", with single quotes in the name doubled.
			if (splited.length > 1) {
				// The pair "null=null" selects raw contacts with no account, using IS tests,
				// because "= 'null'" would only match the literal text.
				if (splited[0].equals("null") && splited[1].equals("null")) {
					query.append("( ").append(accountNameField).append(" IS ").append(splited[0]).append(" AND ").append(accountTypeField).append(" IS ")
							.append(splited[1]).append(" ) OR ");
				} else {
					query.append("( ").append(accountNameField).append(" ='").append(splited[0].replace("'", "''")).append("' AND ")
							.append(accountTypeField).append(" ='").append(splited[1]).append("' ) OR ");
				}
			}
		}

		// An empty selection returns "" without querying or caching. Deleting the last three
		// characters removes the final "OR " and leaves a harmless trailing space.
		if (query.length() > 1) {
			query.delete(query.length() - 3, query.length());
			ContentResolver cr = context.getContentResolver();
			mainCursor = cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[] { ContactsContract.RawContacts.CONTACT_ID }, query.toString(), null,
					null);
			StringBuilder temp = new StringBuilder();
			String id;
			if (mainCursor != null) {
				if (mainCursor.getCount() > 0) {
					// One id is appended per matching raw contact, so a contact with several
					// matching raw contacts appears more than once.
					while (mainCursor.moveToNext()) {
						id = mainCursor.getString(0);
						if (!TextUtils.isEmpty(id)) {
							temp.append(id).append(",");
						}
					}
				}
				mainCursor.close();
			}

			// This drops the trailing comma, so "12,15," becomes "12,15".
			if (temp.length() > 1) {
				temp = temp.delete(temp.length() - 1, temp.length());
			}

			ids = temp.toString();
			// The result is cached even when it is empty; an empty cache makes the next call query
			// again anyway.
			PrefHelper.setQueriedIds(ids);
		}
		return ids;
	}

	/**
	 * Returns the icon of the first authenticator whose type equals accountType exactly, loaded
	 * from that authenticator's package, or null when none matches.
	 */
	public static Drawable getIconForAccount(String accountType, AccountManager accMan, Context context) {
		AuthenticatorDescription ad[] = accMan.getAuthenticatorTypes();
		for (int i = 0; i < ad.length; i++) {
			if (ad[i].type.equals(accountType)) {
				PackageManager pkgManager = context.getPackageManager();
				Drawable icon = pkgManager.getDrawable(ad[i].packageName, ad[i].iconId, null);
				return icon;
			}
		}
		return null;
	}

	/**
	 * Uses the same lookup as getIconForAccount but returns the authenticator's label text.
	 */
	public static CharSequence getLabelForAccount(String accountType, AccountManager accMan, Context context) {
		AuthenticatorDescription ad[] = accMan.getAuthenticatorTypes();
		for (int i = 0; i < ad.length; i++) {
			if (ad[i].type.equals(accountType)) {
				PackageManager pkgManager = context.getPackageManager();
				CharSequence label = pkgManager.getText(ad[i].packageName, ad[i].labelId, null);
				return label;
			}
		}
		return null;
	}

	/**
	 * Tries an update of the row whose _id matches. If no row changed, it inserts the same values,
	 * including _id. The photo source is stored as its string form, which
	 * setSocialPhotoType(String) reads back through valueOf. The method returns true whatever the
	 * provider reports.
	 */
	public boolean saveContact(Context context) {
		ContentValues cValues = new ContentValues();
		cValues.put("photo_filepath", filename);
		cValues.put("facebook_id", facebookId);
		cValues.put("google_id", googleId);
		cValues.put("facebook_photo_url", facebookPhotoUrl);
		cValues.put("google_photo_url", googlePhotoUrl);
		cValues.put("dropbox_photo_url", dropboxPhotoUrl);
		cValues.put("_id", id);
		cValues.put("social_photo_type", getSocialPhotoType().toString());
		cValues.put("can_display", canDisplay ? 0 : 1);
		if (context.getContentResolver().update(ScreenCallerProvider.CONTENT_URI, cValues, "_id='" + id + "'", null) <= 0) {
			context.getContentResolver().insert(ScreenCallerProvider.CONTENT_URI, cValues);
		}
		return true;
	}

	/**
	 * Deletes every raw contact belonging to this contact id from the system provider, then this
	 * contact's row in the app table.
	 */
	public void deleteContact(Context context) {
		String contactIdField = ContactsContract.RawContacts.CONTACT_ID;
		context.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, contactIdField + "='" + id + "'", null);
		context.getContentResolver().delete(ScreenCallerProvider.CONTENT_URI, "_id='" + id + "'", null);
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getNumberType() {
		return numberType;
	}

	public void setNumberType(String numberType) {
		this.numberType = numberType;
	}

	public boolean canDisplay() {
		return canDisplay;
	}

	/**
	 * The argument must be non-null. Both "true" and the stored value "0" mean displayable,
	 * matching the inverted 0/1 encoding used by saveContact and the parcel.
	 */
	public void setCanDisplay(String canDisplay) {
		this.canDisplay = canDisplay.equals("true") || canDisplay.equals("0");
	}

	/**
	 * Records only the file's name and photo source; no data is copied.
	 */
	public void setPhoto(File file, SocialTypeEnum source) {
		setSocialPhotoType(source);
		filename = file.getName();
	}

	/**
	 * Names the file "<id>_<first number>.jpeg", or "<id>_<display name>.jpeg" when there are no
	 * numbers. For id 42 and number "+1 555-0100", the stripping below gives "42_1 555-0100.jpeg".
	 * The name is set even when storage is not mounted. The referenced bitmap must still be alive;
	 * it is written as JPEG at quality 100 and then recycled, so the caller must not use it
	 * afterwards.
	 */
	public void setPhoto(WeakReference<Bitmap> bitmap, SocialTypeEnum source) {
		setSocialPhotoType(source);
		if (number.size() > 0) {
			filename = id + "_" + number.get(0) + ".jpeg";
		} else {
			filename = id + "_" + displayName + ".jpeg";
		}

		String state = Environment.getExternalStorageState();
		// Let's clean the filename
		filename = filename.replaceAll("[*]", "");
		filename = filename.replaceAll("[/]", "");
		filename = filename.replaceAll("[<]", "");
		filename = filename.replaceAll("[>]", "");
		filename = filename.replaceAll("[:]", "");
		filename = filename.replaceAll("[+]", "");
		boolean mExternalStorageWriteable = Environment.MEDIA_MOUNTED.equals(state);
		if (mExternalStorageWriteable) {
			try {
				File sdCard = Environment.getExternalStorageDirectory();
				String directoryPath = PhotoHelper.getDiskPath(sdCard);
				File directory = new File(directoryPath);
				directory.mkdirs();
				File file = new File(directory, filename);
				FileOutputStream fOut = new FileOutputStream(file);
				bitmap.get().compress(Bitmap.CompressFormat.JPEG, 100, fOut);
				bitmap.get().recycle();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the file name the same way as the Bitmap overload, but '+' is not stripped here, so
	 * the same number can produce a different file name than through that overload.
	 */
	public void setPhoto(InputStream photo, SocialTypeEnum source) {
		setSocialPhotoType(source);
		if (number.size() > 0) {
			filename = id + "_" + number.get(0) + ".jpeg";
		} else {
			filename = id + "_" + displayName + ".jpeg";
		}

		String state = Environment.getExternalStorageState();
		// Let's clean the filename
		filename = filename.replaceAll("[*]", "");
		filename = filename.replaceAll("[/]", "");
		filename = filename.replaceAll("[<]", "");
		filename = filename.replaceAll("[>]", "");
		filename = filename.replaceAll("[:]", "");
		boolean mExternalStorageWriteable = Environment.MEDIA_MOUNTED.equals(state);

		if (mExternalStorageWriteable) {
			try {
				File sdCard = Environment.getExternalStorageDirectory();
				String directoryPath = PhotoHelper.getDiskPath(sdCard);
				File directory = new File(directoryPath);
				directory.mkdirs();
				File file = new File(directory, filename);
				FileOutputStream fOut = new FileOutputStream(file);
				int length;
				byte[] buffer = new byte[1024];
				try {

					// Copies the stream in 1 KB chunks until read returns zero or less. The
					// caller's stream is not closed here.
					while ((length = photo.read(buffer)) > 0) {
						fOut.write(buffer, 0, length);
					}
					fOut.close();

				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * The name getters and setters trim, so stored and returned names never carry leading or
	 * trailing spaces.
	 */
	public String getDisplayName() {
		return displayName.trim();
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName.trim();
	}

	/**
	 * Returns the live list, so additions by the caller, or by the constructors through this
	 * getter, change the contact itself.
	 */
	public ArrayList<String> getNumber() {
		return number;
	}

	public void setNumber(ArrayList<String> number) {
		this.number = number;
	}

	public String getFirstName() {
		return firstName.trim();
	}

	public void setFirstName(String first_name) {
		this.firstName = first_name.trim();
	}

	public String getFamilyName() {
		return familyName.trim();
	}

	public void setFamilyName(String family_name) {
		this.familyName = family_name.trim();
	}

	public String getFacebookPhotoUrl() {
		return facebookPhotoUrl;
	}

	public void setFacebookPhotoUrl(String facebookPhotoUrl) {
		this.facebookPhotoUrl = facebookPhotoUrl;
	}

	public String getFacebookId() {
		return facebookId;
	}

	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}

	public ArrayList<String> getNumberTypeList() {
		return numberTypeList;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public ArrayList<Friend> getProbableFriends() {
		return probableFriends;
	}

	public void setProbableFriends(ArrayList<Friend> probableFriends) {
		this.probableFriends = probableFriends;
	}

	public Bitmap getPhotoThumb() {
		return photoThumb;
	}

	public void setPhotoThumb(Bitmap photoThumb) {
		this.photoThumb = photoThumb;
	}

	public boolean isLoaded() {
		return isLoaded;
	}

	public void setLoaded(boolean isLoaded) {
		this.isLoaded = isLoaded;
	}

	/**
	 * Builds the list shown for a contact. The first item is a BigStatus entry carrying the
	 * display flag and id. Then come one Number item per phone row, one Email item per email row
	 * and one Address item per postal row, in that order. Rows with a null value are skipped, and
	 * nothing is cached, so each call queries again.
	 */
	public Collection<ContactInfoItem> getInfo() {
		ArrayList<ContactInfoItem> list = new ArrayList<ContactInfoItem>();
		ContactInfoItem statusItem = new ContactInfoItem();
		statusItem.infoItemEnum = ContactInfoItemEnum.BigStatus;
		statusItem.canDisplay = canDisplay;
		statusItem.contactId = id;
		list.add(statusItem);

		ContentResolver cr = context.getContentResolver();

		Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.TYPE }, ContactsContract.Data.CONTACT_ID + " ='" + id + "'", null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					String tempNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					if (tempNumber != null) {
						ContactInfoItem item = new ContactInfoItem();
						item.upText = tempNumber;
						// getTypeLabel returns a CharSequence, which is cast to String for the
						// item's lower text.
						item.downText = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(),
								cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)), "");
						item.infoItemEnum = ContactInfoItemEnum.Number;
						list.add(item);
					}
				}
			}
			cursor.close();
		}
		cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.CommonDataKinds.Email.TYPE },
				ContactsContract.Data.CONTACT_ID + " ='" + id + "'", null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					String tempEmail = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
					if (tempEmail != null) {
						ContactInfoItem item = new ContactInfoItem();
						item.upText = tempEmail;
						item.downText = (String) ContactsContract.CommonDataKinds.Email.getTypeLabel(context.getResources(),
								cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE)), "");
						item.infoItemEnum = ContactInfoItemEnum.Email;
						list.add(item);
					}
				}
			}
			cursor.close();
		}
		cursor = cr.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS },
				ContactsContract.Data.CONTACT_ID + " ='" + id + "'", null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					String address = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
					if (address != null) {
						ContactInfoItem item = new ContactInfoItem();
						item.upText = address;
						// Addresses have no type label, so the lower text is set to "" rather than
						// left unset.
						item.downText = "";
						item.infoItemEnum = ContactInfoItemEnum.Address;
						list.add(item);
					}
				}
			}
			cursor.close();
		}

		return list;
	}

	public String getGoogleId() {
		return googleId;
	}

	public void setGoogleId(String googleId) {
		this.googleId = googleId;
	}

	public String getGooglePhotoUrl() {
		return googlePhotoUrl;
	}

	public void setGooglePhotoUrl(String googlePhotoUrl) {
		this.googlePhotoUrl = googlePhotoUrl;
	}

	public SocialTypeEnum getSocialPhotoType() {
		return socialPhotoType;
	}

	public void setSocialPhotoType(SocialTypeEnum socialTypeEnum) {
		this.socialPhotoType = socialTypeEnum;
	}

	public void setSocialPhotoType(String socialPhotoType) {
		// A null string from a missing column value maps to None; otherwise the text must name an
		// existing constant.
		this.socialPhotoType = SocialTypeEnum.valueOf(socialPhotoType == null ? SocialTypeEnum.None.toString() : socialPhotoType);
	}

	public String getDropboxPhotoUrl() {
		return dropboxPhotoUrl;
	}

	public void setDropboxPhotoUrl(String dropboxPhotoUrl) {
		this.dropboxPhotoUrl = dropboxPhotoUrl;
	}
}
