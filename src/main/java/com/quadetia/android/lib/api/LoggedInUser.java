/*
 * Holds a fixed snapshot of the signed-in account (ids, contact details, subscription flags and
 * times, sex, birthday and an anonymous flag) and passes it between Android components as a
 * Parcelable. writeToParcel and CREATOR.createFromParcel must handle the fourteen values in the
 * same order and with the same types. Booleans travel as ints 1/0, sex as its enum name or "", and
 * the birthday as epoch milliseconds or 0. The two subscription checks compare
 * subscriptionExpires, held in seconds, with the device clock converted to seconds.
 */
package com.quadetia.android.lib.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LoggedInUser implements Parcelable {
    public enum Sex {
        MALE, FEMALE, TRANNY;

        public String toString() {
            return this == MALE ? "M" : "F";     // anything but MALE is reported as "F"
        }

        /**
         * Accepts "M" or "F" in any case; any other string yields null, and a null argument throws
         * NullPointerException.
         */
        public static Sex sexValue(final String sexString) {
            return sexString.equalsIgnoreCase("M") ? MALE : sexString.equalsIgnoreCase("F") ? FEMALE : null;
        }
    }

    public static String getExtraLoggedInUser() {
        return EXTRA_LOGGED_IN_USER;
    }

    public static Creator<LoggedInUser> getCreator() {
        return CREATOR;
    }

    public static final String EXTRA_LOGGED_IN_USER = "loggedInUser";

    public static final Creator<LoggedInUser> CREATOR = new Creator<LoggedInUser>() {
        public LoggedInUser createFromParcel(Parcel in) {
            // Reads values in exactly the order writeToParcel writes them, which is also the
            // constructor's parameter order (subscriptionExpires comes right after isPremium, not
            // in field declaration order); reordering either side corrupts every value after the
            // change.
            return new LoggedInUser(in.readLong(), in.readString(), in.readString(),
                    in.readInt() == 1, in.readInt(),
                    in.readInt() == 1, in.readInt(),
                    in.readInt() == 1, in.readInt(),
                    in.readInt() == 1, in.readLong(),
                    getSex(in.readString()),
                    in.readLong(),
                    in.readInt() == 1);
        }

        // Reverses writeToParcel's sex encoding: "" becomes null, anything else goes through
        // Sex.valueOf on the enum name, so FEMALE comes back as FEMALE rather than being read from
        // its "F" form.
        private Sex getSex(final String sexString) {
            return !sexString.contentEquals("") ? Sex.valueOf(sexString) : null;
        }

        public LoggedInUser[] newArray(int size) {
            return new LoggedInUser[size];
        }
    };

    private final long userId;
    private final String username;
    private final String emailAddress;
    private final boolean isPremium;
    private final boolean isPlus;
    private final boolean wasVip;
    private final int subscriptionExpires;
    private final int subscriptionId;
    private final boolean isRecurring;
    private final int dateNextCheck;
    private final long loginTime;
    private final Sex sex;
    private final Date birthday;
    final boolean isAnonymous;

    /**
     * Empty user: zero id, empty strings, every flag false, every number zero, and null sex and
     * birthday.
     */
    LoggedInUser() {
        this(0, "", "",
                false, 0,
                false, 0,
                false, 0,
                false, 0,
                null, 0, false);
    }

    public LoggedInUser(long userId, String username, String emailAddress,
                        boolean isPremium, int subscriptionExpires,
                        boolean wasVip, int subscriptionId,
                        boolean isRecurring, int dateNextCheck,
                        boolean isPlus, long loginTime,
                        Sex sex, long birthday,
                        boolean isAnonymous) {
        this.userId = userId;
        this.username = username;
        this.emailAddress = emailAddress;
        this.isPremium = isPremium;
        this.subscriptionExpires = subscriptionExpires;
        this.wasVip = wasVip;
        this.subscriptionId = subscriptionId;
        this.isRecurring = isRecurring;
        this.dateNextCheck = dateNextCheck;
        this.isPlus = isPlus;
        this.loginTime = loginTime;
        this.sex = sex;
        // A non-positive timestamp means unknown and is stored as null, so the 0 that
        // writeToParcel writes for a missing birthday comes back as null.
        this.birthday = birthday > 0 ? new Date(birthday) : null;
        this.isAnonymous = isAnonymous;
    }

    public long getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public boolean isPremium() {
        return isPremium;
    }

    public boolean isPlus() {
        return isPlus;
    }

    public boolean wasVip() {
        return wasVip;
    }

    public int getSubscriptionExpires() {
        return subscriptionExpires;
    }

    public int getSubscriptionId() {
        return subscriptionId;
    }

    public boolean isRecurring() {
        return isRecurring;
    }

    public int getDateNextCheck() {
        return dateNextCheck;
    }

    public long getLoginTime() {
        return loginTime;
    }

    public Date getBirthday() {
        return birthday;
    }

    public Sex getSex() {
        return sex;
    }

    public boolean isAnonymous() {
        return isAnonymous;
    }

    /**
     * True when the user is premium with no expiry recorded (0), or when the expiry second is
     * still ahead; for example, expires 2000 with the clock at 1500 seconds gives true whatever
     * isPremium is.
     */
    public boolean hasCurrentAnywhereSub() {
        return (isPremium && subscriptionExpires == 0) ||
            subscriptionExpires > (System.currentTimeMillis() / 1000);
    }

    /**
     * A zero expiry never counts as expired; otherwise true once the expiry second has passed, for
     * example 1500 with the clock at 2000. At exactly the expiry second this check and
     * hasCurrentAnywhereSub are both false, unless the expiry is 0.
     */
    public boolean hasSubscriptionExpired() {
        return subscriptionExpires > 0 && subscriptionExpires < (System.currentTimeMillis() / 1000);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(userId);
        dest.writeString(username);
        dest.writeString(emailAddress);
        dest.writeInt(isPremium ? 1 : 0);
        dest.writeInt(subscriptionExpires);
        dest.writeInt(wasVip ? 1 : 0);
        dest.writeInt(subscriptionId);
        dest.writeInt(isRecurring ? 1 : 0);
        dest.writeInt(dateNextCheck);
        dest.writeInt(isPlus ? 1 : 0);
        dest.writeLong(loginTime);
        // Writes name() rather than toString(), so CREATOR can restore the exact constant with
        // Sex.valueOf.
        dest.writeString(sex != null ? sex.name() : "");
        dest.writeLong(birthday != null ? birthday.getTime() : 0);
        dest.writeInt(isAnonymous ? 1 : 0);
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("userId: ").append(userId);
        s.append(", username: ").append(username);
        s.append(", email: ").append(emailAddress);
        s.append(", isPremium: ").append(isPremium);
        s.append(", subscriptionExpires: ").append(subscriptionExpires);
        s.append(", wasVip: ").append(wasVip);
        s.append(", subscriptionId: ").append(subscriptionId);
        s.append(", isRecurring: ").append(isRecurring);
        s.append(", dateNextCheck: ").append(dateNextCheck);
        s.append(", isPlus: ").append(isPlus);
        s.append(", loginTime: ").append(loginTime);
        s.append(", birthday: ");
        if (birthday != null) {
            // A new formatter is built on each call, using the default time zone, so the printed
            // day can differ between devices.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            s.append(format.format(birthday));
        } else {
            s.append("?");
        }
        s.append(", isAnonymous: ").append(isAnonymous);
        // An unknown sex prints as "?".
        s.append(", sex: ").append(sex != null ? sex.name() : "?");
        return s.toString();
    }
}
