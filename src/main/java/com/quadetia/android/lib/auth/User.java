package com.quadetia.android.lib.auth;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Represents a user from/to the API
 * 
 * @see com.quadetia.android.lib.auth.AuthManager
 */
public class User implements Parcelable {
	public static final String USER_ID_EXTRA = "UserIDExtra";
	public static final String USER_EXTRA = "UserExtra";
	
	private final long userID;
	private final String username;
	private final String emailAddress;
	private final Date birthday;
	private final Sex sex;
	private final String coverImageFilename;
	private final String city;
	private final String state;
	private final long followerCount;
	
	/**
	 * toString gives "M", "F" or "N/A", and fromString maps "N/A" back to UNSPECIFIED, so a parcel
	 * round trip keeps the value.
	 */
	public enum Sex {
		MALE,
		FEMALE,
		UNSPECIFIED;
		
		@Override
		public String toString() {
			String str = null;
			switch (this) {
				case MALE: {str = "M"; break;}
				case FEMALE: {str = "F"; break;}
				case UNSPECIFIED: default: {str = "N/A"; break;}
			}
			
			return str;
		}
		
		/**
		 * Returns a {@link Sex} enum instance from an "M"/"MALE" or "F"/"FEMALE" string, ignoring case
		 * 
		 * @param sexString An "M", "MALE", "F", "FEMALE" or any other string
		 * @return A {@link Sex} enum instance; UNSPECIFIED for any other string
		 */
		public static Sex fromString(final String sexString) {
			// A null argument matches no branch, because equalsIgnoreCase(null) is false, so null
			// yields UNSPECIFIED.
			Sex sex = null;
			if ("M".equalsIgnoreCase(sexString) || "MALE".equalsIgnoreCase(sexString)) {
				sex = MALE;
			} else if ("F".equalsIgnoreCase(sexString) || "FEMALE".equalsIgnoreCase(sexString)) {
				sex = FEMALE;
			} else {
				sex = UNSPECIFIED;
			}
			return sex;
		}
	}
	
	public User(final long userID, final String username, final String emailAddress, final Date birthday, 
			final Sex sex, final String coverImageFilename,	final String city, final String state, 
			final long followerCount) {
		this.userID = userID;
		this.username = username;
		this.emailAddress = emailAddress;
		this.birthday = birthday;
		this.sex = sex;
		this.coverImageFilename = coverImageFilename;
		this.city = city;
		this.state = state;
		this.followerCount = followerCount;
	}
	
	@Override
	public int describeContents() {
	    // Returns 0 because writeToParcel writes no file descriptors.
	    return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		/*
		 * NOTE: this order needs to be preserved in CREATOR.createFromParcel below
		 */
	    dest.writeLong(userID);
	    dest.writeString(username);
	    dest.writeString(emailAddress);
	    // A null birthday is written as 0 and read back as new Date(0), so null becomes the epoch
	    // after unparceling.
	    dest.writeLong(birthday != null ? birthday.getTime() : 0);
	    // A null sex is written as "" and read back as UNSPECIFIED, so null does not survive a
	    // round trip.
	    dest.writeString(sex != null ? sex.toString() : "");
	    dest.writeString(coverImageFilename);
	    dest.writeString(city);
	    dest.writeString(state);
	    dest.writeLong(followerCount);
	}
	
	/**
	 * The reads here must mirror writeToParcel exactly. Moving one read shifts every later field,
	 * e.g. city would receive state.
	 */
	public static final Parcelable.Creator<User> CREATOR = 
			new Parcelable.Creator<User>() {
		@Override
		public User createFromParcel(Parcel source) {
			//NOTE: this order needs to be equal to the order in writeToParcel.
	    	return new User(
	    			source.readLong(), source.readString(), source.readString(), new Date(source.readLong()),
	    			Sex.fromString(source.readString()), source.readString(), source.readString(), 
	    			source.readString(), source.readLong()
	    	);
	   	}
	
		@Override
		public User[] newArray(int size) {
	        return new User[size];
	    }
	};
	
	/* Accessor Methods */
				
	public long getUserID() {
		return userID;
	}

	public String getUsername() {
		return username;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public Date getBirthday() {
		return birthday;
	}

	public Sex getSex() {
		return sex;
	}

	public String getCoverImageFilename() {
		return coverImageFilename;
	}
	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public long getFollowerCount() {
		return followerCount;
	}
}
