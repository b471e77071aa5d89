/*
 * A person from a social source, carried between Android components as a Parcelable. writeToParcel
 * and the private Parcel constructor must read and write the same fields in the same order, or
 * values shift into the wrong fields. imageUrl is not written to the parcel, so a copy rebuilt
 * from a parcel has a null image URL. String fields start as "" and socialType starts as Google.
 */
package com.cyvalor.screencaller.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyvalor.screencaller.enums.SocialTypeEnum;

public class Friend implements Parcelable {

	private String socialId = "";
	private String firstName = "";
	private String lastName = "";
	private long databaseId;
	private String username = "";
	private String imageUrl;
	private int probability;
	private SocialTypeEnum socialType = SocialTypeEnum.Google;

	public Friend() {
	}

	/**
	 * Reads in exactly the order writeToParcel writes: three strings, a long, a string, then two
	 * ints.
	 */
	private Friend(Parcel in) {
		socialId = in.readString();
		firstName = in.readString();
		lastName = in.readString();
		databaseId = in.readLong();
		username = in.readString();
		probability = in.readInt();
		// The enum goes through the parcel as an int via GetInt and FromInt.
		socialType = SocialTypeEnum.FromInt(in.readInt());
	}

	/**
	 * Always joins with a space. For example, first name "Ann" and an empty last name give "Ann ".
	 */
	public String getName() {
		return firstName + " " + lastName;
	}

	public String getSocialId() {
		return socialId;
	}

	public void setSocialId(String socialId) {
		this.socialId = socialId;
	}

	public long getDatabaseId() {
		return databaseId;
	}

	public void setDatabaseId(long databaseId) {
		this.databaseId = databaseId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public int getProbability() {
		return probability;
	}

	public void setProbability(int probability) {
		this.probability = probability;
	}

	public SocialTypeEnum getSocialType() {
		return socialType;
	}

	public void setSocialType(SocialTypeEnum socialType) {
		this.socialType = socialType;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	@Override
	public int describeContents() {
		// 0 means the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(socialId);
		out.writeString(firstName);
		out.writeString(lastName);
		out.writeLong(databaseId);
		out.writeString(username);
		out.writeInt(probability);
		out.writeInt(SocialTypeEnum.GetInt(socialType));
	}

	/**
	 * Android uses this static CREATOR to rebuild Friend objects and arrays from parcels.
	 */
	public static final Parcelable.Creator<Friend> CREATOR = new Parcelable.Creator<Friend>() {
		public Friend createFromParcel(Parcel in) {
			return new Friend(in);
		}

		public Friend[] newArray(int size) {
			return new Friend[size];
		}
	};

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
