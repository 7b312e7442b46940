/*
 * Tracks one detected permission: descriptive fields copied from a TrCookie, the owning
 * AdvertisementData, and a smoothed signal score, and it can be passed across processes as a
 * Parcelable. bind attaches fresh advertisement and cookie data, copies the cookie's fields, then
 * folds the advertisement RSSI into score through updateScore, which stamps lastUpdated. The flag
 * queries test bits of the owner's status, and the comparator orders entries by score.
 * lastUpdatedOrZero, scoreOrMin and the elapsed helpers supply defaults for entries never updated.
 * writeToParcel and the Parcel constructor must handle fields in the same order.
 */
package com.sydavo.ble;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;
import java.util.Locale;

public final class Permission
        implements Parcelable {
    private String serialNumber, name, description;
    /**
     * level holds the latest raw reading from bind, while score holds the smoothed value.
     */
    private Integer level;
    private AdvertisementData owner;
    private TrCookie details;
    private Long lastUpdated;
    private Boolean enabled;
    private Integer score;
    private String accessCategory, accessCategoryDesc;
    private Long startValue, endValue;
    private String ownerName;
    private Long permissionId;
    private String permissionName, permissionDesc;
    private long ownerId;

    /**
     * Set through setGroup, which also refreshes lastUpdated. It is not written to the parcel.
     */
    protected SessionSummary group;

    /**
     * New instances start enabled, whereas the Parcel constructor takes enabled from the parcel
     * instead.
     */
    protected Permission() {
        this.enabled = true;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Nullable boxed fields come
     * through readValue, so a null survives the round trip. ownerId and group are not part of the
     * parcel, so a copy has ownerId 0 and no group.
     */
    private Permission(Parcel in) {
        this.serialNumber = in.readString();
        this.name = in.readString();
        this.description = in.readString();
        this.level = (Integer) in.readValue(null);
        this.score = (Integer) in.readValue(null);
        this.accessCategory = in.readString();
        this.accessCategoryDesc = in.readString();
        this.startValue = (Long) in.readValue(null);
        this.endValue = (Long) in.readValue(null);
        this.ownerName = in.readString();
        this.lastUpdated = (Long) in.readValue(null);
        this.permissionId = (Long) in.readValue(null);
        this.permissionName = in.readString();
        this.permissionDesc = in.readString();
        this.enabled = in.readInt() == 1 ? true : false;

        int l = in.readInt();
        // A length of -1 stands for a permission without a cookie, which comes back without one.
        if (l >= 0) {
            byte[] b = new byte[l];
            in.readByteArray(b);

            // The rebuilt cookie receives the permission, access category and owner name values
            // just read from the parcel, in addition to what fillFromRawData takes from the bytes.
            this.details = new TrCookie();
            details.fillFromRawData(b);
            details.setPermissionId(this.permissionId);
            details.setPermissionName(this.permissionName);
            details.setPermissionDesc(this.permissionDesc);
            details.setAccessCategory(this.accessCategory);
            details.setAccessCategoryDesc(this.accessCategoryDesc);
            details.setOwnerName(this.ownerName);
        }

        // Read last because the owner is written last, using AdvertisementData's class loader.
        this.owner = in.readParcelable(AdvertisementData.class.getClassLoader());
    }

    /**
     * Orders by score even though the method name mentions level. With ascending true, scores -80
     * and -60 compare as -1, so -80 comes first; with ascending false the order flips.
     */
    public static Comparator<Permission> levelComparator(final boolean ascending) {
        return new Comparator<Permission>() {
            public int compareByLevel(Permission d1, Permission d2) {
                return compareLevels(d1.getScore(), d2.getScore(), ascending);
            }

            public int compare(Permission d1, Permission d2) {
                return this.compareByLevel(d1, d2);
            }
        };
    }

    /**
     * Bit masks tested against the owner's status value; FLAG_EXTRA is the high bit 0x80.
     */
    private static int FLAG_FIRST = 0x01,
            FLAG_SECOND = 0x02,
            FLAG_THIRD = 0x04,
            FLAG_EXTRA = 0x80;

    /**
     * Returns false when there is no owner, so all four flag getters report false until bind
     * supplies advertisement data.
     */
    private boolean hasFlag(int flag) {
        boolean has = false;

        if (this.owner != null) {
            has = ByteUtil.hasBit(this.owner.getSupraStatus(), flag);
        }

        return has;
    }

    /**
     * Both scores are unboxed here, so each must be non-null.
     */
    private static int compareLevels(Integer lhs, Integer rhs, boolean ascending) {
        int val;

        if (lhs < rhs) {
            val = ascending ? -1 : 1;
        } else if (lhs > rhs) {
            val = ascending ? 1 : -1;
        } else {
            val = 0;
        }

        return val;
    }

    public final String getSerialNumber() {
        return this.serialNumber;
    }

    /**
     * Blends the new reading into the old score as score = (1 - ratio) * new + ratio * old, so a
     * higher ratio keeps more history. For example, with old -70, new -50 and ratio 0.75, the
     * result is 0.25 * -50 + 0.75 * -70 = -65. On the first call old equals new, so the score
     * starts at the first reading.
     */
    protected void updateScore(int newLevel, float ratio) {
        // An input of 127 is treated as -127 before blending.
        int sanitized = newLevel == 127 ? -127 : newLevel;
        int oldLevel = this.score != null ? this.score : sanitized;

        // also catches NaN
        if (!(ratio >= 0.0) || !(ratio <= 1.0)) {
            // Ratios outside 0 to 1, such as 1.5 or -0.2, are replaced by 0.5, which is an even
            // blend.
            ratio = 0.5f;
        }

        float score = ((1 - ratio) * sanitized) + (ratio * oldLevel);

        // The cast truncates toward zero, so -65.5 becomes -65, not -66.
        this.score = (int) score;
        this.lastUpdated = System.currentTimeMillis();
    }

    protected void bind(AdvertisementData advertisementData, TrCookie cookie, float ratio) {
        this.owner = advertisementData;
        this.details = cookie;
        // Without advertisement data the reading falls back to -127.
        Integer rssi = -127;

        if (advertisementData != null) {
            rssi = advertisementData.getRssi();
        }

        level = rssi;

        // When cookie is null, the previous descriptive fields are kept, although details was
        // already set to null above.
        if (cookie != null) {
            this.serialNumber = String.valueOf(cookie.getSerialNumber());
            this.name = cookie.getDeviceName();
            this.description = cookie.getDeviceDesc();
            this.accessCategory = cookie.getAccessCategory();
            this.accessCategoryDesc = cookie.getAccessCategoryDesc();
            this.ownerName = cookie.getOwnerName();
            this.permissionId = cookie.getPermissionId();
            this.permissionName = cookie.getPermissionName();
            this.permissionDesc = cookie.getPermissionDesc();
            this.startValue = cookie.getAccessStart();
            this.endValue = cookie.getAccessEnd();
        }

        // ownerId changes only when the advertisement carries these ids. Otherwise it keeps its
        // previous value, which is 0 at first.
        if (advertisementData != null && advertisementData.hasSupraIds()) {
            this.ownerId = advertisementData.getSupraCounter();
        }

        // Feeds the raw reading through the smoothing with the caller's ratio, which also sets
        // lastUpdated.
        this.updateScore(this.level, ratio);
    }

    protected final void setGroup(SessionSummary group) {
        this.group = group;
        this.lastUpdated = System.currentTimeMillis();
    }

    /**
     * Long.valueOf throws NumberFormatException when serialNumber is null or not numeric, as it is
     * before bind has run with a cookie.
     */
    public final Long getSerialNumberLong() {
        return Long.valueOf(this.serialNumber);
    }

    public final String getName() {
        return name;
    }

    public final Integer getScore() {
        return score;
    }

    public final Long getLastUpdated() {
        return lastUpdated;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final Long getPermissionId() {
        return permissionId;
    }

    /**
     * Returns null until updateScore or setGroup has stamped lastUpdated.
     */
    public final Long elapsedSinceUpdate() {
        Long duration = null;

        if (this.lastUpdated != null) {
            duration = System.currentTimeMillis() - this.lastUpdated;
        }

        return duration;
    }

    public final boolean hasOwner() {
        return this.owner != null;
    }

    public final boolean hasFirstFlag() {
        return this.hasFlag(FLAG_FIRST);
    }

    public final boolean hasSecondFlag() {
        return this.hasFlag(FLAG_SECOND);
    }

    public final boolean hasThirdFlag() {
        return this.hasFlag(FLAG_THIRD);
    }

    public final boolean hasExtraFlag() {
        return this.hasFlag(FLAG_EXTRA);
    }

    protected final long getOwnerId() {
        return this.ownerId;
    }

    protected AdvertisementData getOwnerObject() {
        return this.owner;
    }

    protected final TrCookie getDetails() {
        return this.details;
    }

    /**
     * Converts to seconds, so 2500 ms gives 2.5, and returns 0 when the entry was never updated.
     */
    protected final float elapsedSeconds() {
        Long elapsed = this.elapsedSinceUpdate();
        float seconds = 0;

        if (elapsed != null) {
            seconds = (float) elapsed / 1000.0f;
        }

        return seconds;
    }

    protected final long lastUpdatedOrZero() {
        Long ret = this.getLastUpdated();

        return ret != null ? ret : 0L;
    }

    /**
     * Using Integer.MIN_VALUE for a missing score puts unscored entries below every real score in
     * numeric comparisons.
     */
    protected final int scoreOrMin() {
        Integer ret = this.getScore();

        return ret != null ? ret : Integer.MIN_VALUE;
    }

    @Override
    public String toString() {
        String s = super.toString();

        try {
            s = String.format(Locale.getDefault(),
                    "SerialNumber: %s, Name: %s, Desc: %s, AccessCategory: %s, AccessCategoryDesc: %s, Owner: %s, PermissionId: %d, PermissionName: %s, PermissionDesc: %s",
                    this.serialNumber,
                    this.name,
                    this.description,
                    this.accessCategory,
                    this.accessCategoryDesc,
                    this.ownerName,
                    this.permissionId,
                    this.permissionName,
                    this.permissionDesc);
        } catch (Exception ex) {
            //do nothing
        }

        return s;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order is the wire format read back by the Parcel constructor, so a new field
        // must be added at the same position in both.
        dest.writeString(this.serialNumber);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeValue(this.level);
        dest.writeValue(this.score);
        dest.writeString(this.accessCategory);
        dest.writeString(this.accessCategoryDesc);
        dest.writeValue(this.startValue);
        dest.writeValue(this.endValue);
        dest.writeString(this.ownerName);
        dest.writeValue(this.lastUpdated);
        dest.writeValue(this.permissionId);
        dest.writeString(this.permissionName);
        dest.writeString(this.permissionDesc);
        dest.writeInt(this.enabled ? 1 : 0);
        // The length goes before the bytes so the reader can allocate the array; -1 without a
        // cookie. The boxed fields above are written as values, so a null one stays null.
        dest.writeInt(this.details != null ? this.details.getData().length : -1);
        if (this.details != null) {
            dest.writeByteArray(this.details.getData());
        }
        // Written last to match the read order in the Parcel constructor.
        dest.writeParcelable(this.owner, flags);
    }

    /**
     * createFromParcel and newArray delegate to fromParcel and arrayOf, and fromParcel is the only
     * caller of the private Parcel constructor.
     */
    public static final Parcelable.Creator<Permission> CREATOR = new Creator<Permission>() {
        public Permission fromParcel(Parcel source) {
            return new Permission(source);
        }

        public Permission[] arrayOf(int size) {
            return new Permission[size];
        }

        @Override
        public Permission createFromParcel(Parcel source) {
            return this.fromParcel(source);
        }

        @Override
        public Permission[] newArray(int size) {
            return this.arrayOf(size);
        }
    };
}
