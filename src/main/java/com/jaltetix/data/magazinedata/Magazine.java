/*
 * Simple XML fills the annotated fields from a magazine element; the unannotated fields keep their
 * defaults until the app's setters change them. Parcelable carries both kinds in one fixed order:
 * writeToParcel writes every field and the Parcel constructor reads them back the same way. That
 * is how an issue passed between screens keeps its download progress and flags. The getters return
 * fields as they are; the list getter hands out the stored list itself.
 */
package com.jaltetix.data.magazinedata;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One issue as the server describes it in a {@code <magazine>} element: set, titles, covers, page
 * layout and sizes, image url patterns, prices, subscription packages and preview pages. The
 * runtime-only values (croppable, stored on the device, removable, download progress) are set by
 * the app and never read from XML. Parcelable, so screens can pass an issue in an Intent or Bundle.
 */
@Root(name = "magazine", strict = false)
public class Magazine implements Parcelable {

    public static final Parcelable.Creator<Magazine> CREATOR = new Parcelable.Creator<Magazine>() {
        @Override
        public Magazine createFromParcel(Parcel in) {
            return new Magazine(in);
        }

        @Override
        public Magazine[] newArray(int size) {
            return new Magazine[size];
        }
    };

    /**
     * Every parsed field uses required = false, so a reply missing an element still parses.
     * Missing strings stay null, and missing numbers and booleans keep their Java defaults of 0,
     * 0.0 and false.
     */
    @Element(name = "ID", required = false)
    private String mId;
    @Element(name = "set_ID", required = false)
    private String mSetId;
    @Element(name = "set_title", required = false)
    private String mSetTitle;
    @Element(name = "title", required = false)
    private String mTitle;
    @Element(name = "description", required = false)
    private String mDesc;
    @Element(name = "date", required = false)
    private String mDate;
    @Element(name = "volume", required = false)
    private String mVolume;
    @Element(name = "first_page", required = false)
    private String mFirstPage;
    @Element(name = "first_page_mr", required = false)
    private String mFirstPageMr;
    @Element(name = "short_url", required = false)
    private String mShortUrl;
    @Element(name = "layout_type", required = false)
    private String mLayoutType;
    @Element(name = "page_count", required = false)
    private int mPageCount;
    @Element(name = "width", required = false)
    private int mWidth;
    @Element(name = "height", required = false)
    private int mHeight;
    /**
     * The z1 and z2 sizes and the z2 tile size are stored exactly as the server sends them;
     * nothing here converts or checks them.
     */
    @Element(name = "img_w_z1", required = false)
    private int mImgWz1;
    @Element(name = "img_h_z1", required = false)
    private int mImgHz1;
    @Element(name = "img_w_z2", required = false)
    private int mImgWz2;
    @Element(name = "img_h_z2", required = false)
    private int mImgHz2;
    @Element(name = "z2_tile_width", required = false)
    private int mZ2TileWidth;
    @Element(name = "z2_tile_height", required = false)
    private int mZ2TileHeight;
    /**
     * A long, carried through the Parcel with writeLong and readLong so the full value survives.
     */
    @Element(name = "last_modified", required = false)
    private long mLastModified;
    /**
     * Null when the reply has no hr_url element; the Parcel code keeps that null through its
     * presence flag.
     */
    @Element(name = "hr_url", required = false)
    private HrUrl mHrUrl;
    /**
     * Price and in-app price are separate doubles. Only the in-app price has a setter, so it can
     * be replaced after parsing while price stays as read.
     */
    @Element(name = "price", required = false)
    private double mPrice;
    @Element(name = "inapp_price", required = false)
    private double mInAppPrice;
    @Element(name = "iap_product_id", required = false)
    private String mIapProductId;
    /**
     * "paid" when the set can be subscribed to, "disabled" when it can't.
     */
    @Element(name = "subscription_status", required = false)
    private String mSubscriptionStatus;
    @Element(name = "latest_issue_state", required = false)
    private int mLatestIssueState;
    /**
     * Null when the element is missing. The list is parcelled as a typed list, so
     * SubscriptionPackage must keep a CREATOR that matches its writeToParcel.
     */
    @ElementList(name = "iap_subscription_packages", entry = "package", required = false)
    private ArrayList<SubscriptionPackage> mIapSubscriptionPackages;
    /**
     * Comma-separated page positions a buyer-to-be may read; see MagazineUtils.getPreviewPagePositions.
     */
    @Element(name = "preview_pages", required = false)
    private String mPreviewPages;
    @Element(name = "password_protected", required = false)
    private boolean mPasswordProtected;

    /**
     * These fields come last in the Parcel. A new field must go at the same spot in both
     * writeToParcel and the Parcel constructor, or every later value is read from the wrong place.
     */
    private boolean mCroppable;
    private boolean mStoredMagazineState;
    private boolean mRemoveable;
    private int mDownloadsResCount;
    private int mTotalResCount;
    private float mDownloadsPercent;

    /**
     * Leaves every field at its default until the XML reader or the setters fill it.
     */
    public Magazine() {
    }

    /**
     * Reads in exactly the order writeToParcel writes.
     */
    protected Magazine(Parcel in) {
        mId = in.readString();
        mSetId = in.readString();
        mSetTitle = in.readString();
        mTitle = in.readString();
        mDesc = in.readString();
        mDate = in.readString();
        mVolume = in.readString();
        mFirstPage = in.readString();
        mFirstPageMr = in.readString();
        mShortUrl = in.readString();
        mLayoutType = in.readString();
        mPageCount = in.readInt();
        mWidth = in.readInt();
        mHeight = in.readInt();
        mImgWz1 = in.readInt();
        mImgHz1 = in.readInt();
        mImgWz2 = in.readInt();
        mImgHz2 = in.readInt();
        mZ2TileWidth = in.readInt();
        mZ2TileHeight = in.readInt();
        mLastModified = in.readLong();
        // Matches the flag writeToParcel puts first. 1 means six strings follow, in base, full,
        // block, page, block-fixed, page-medium order; 0 leaves mHrUrl null and reads none of
        // them.
        if (in.readInt() == 1) {
            mHrUrl = new HrUrl();
            mHrUrl.setBase(in.readString());
            mHrUrl.setFullSuffix(in.readString());
            mHrUrl.setBlockSuffix(in.readString());
            mHrUrl.setPageSuffix(in.readString());
            mHrUrl.setBlockSuffixFixed(in.readString());
            mHrUrl.setPageSuffixMedium(in.readString());
        }
        mPrice = in.readDouble();
        mInAppPrice = in.readDouble();
        mIapProductId = in.readString();
        mSubscriptionStatus = in.readString();
        mLatestIssueState = in.readInt();
        // Returns null when a null list was written, so a missing package list comes back as null,
        // not as an empty list.
        mIapSubscriptionPackages = in.createTypedArrayList(SubscriptionPackage.CREATOR);
        mPreviewPages = in.readString();
        // Booleans travel as the ints 1 and 0; any other int reads as false.
        mPasswordProtected = in.readInt() == 1;
        mCroppable = in.readInt() == 1;
        mStoredMagazineState = in.readInt() == 1;
        mRemoveable = in.readInt() == 1;
        mDownloadsResCount = in.readInt();
        mTotalResCount = in.readInt();
        // The last value read. When a Magazine is nested in a larger Parcel, reading must stop
        // exactly where writing stopped, or the next object reads shifted data.
        mDownloadsPercent = in.readFloat();
    }

    /**
     * Writes strings, ints, the long, the optional HrUrl, the prices, the subscription data, the
     * preview pages, and finally the booleans and progress values. This is exactly the order the
     * Parcel constructor reads.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mSetId);
        dest.writeString(mSetTitle);
        dest.writeString(mTitle);
        dest.writeString(mDesc);
        dest.writeString(mDate);
        dest.writeString(mVolume);
        dest.writeString(mFirstPage);
        dest.writeString(mFirstPageMr);
        dest.writeString(mShortUrl);
        dest.writeString(mLayoutType);
        dest.writeInt(mPageCount);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeInt(mImgWz1);
        dest.writeInt(mImgHz1);
        dest.writeInt(mImgWz2);
        dest.writeInt(mImgHz2);
        dest.writeInt(mZ2TileWidth);
        dest.writeInt(mZ2TileHeight);
        dest.writeLong(mLastModified);
        // HrUrl is not Parcelable: a presence flag, then its strings.
        dest.writeInt(mHrUrl != null ? 1 : 0);
        // Passes the six HrUrl strings in the order the Parcel constructor hands them to the HrUrl
        // setters.
        if (mHrUrl != null) {
            dest.writeString(mHrUrl.getBase());
            dest.writeString(mHrUrl.getFullSuffix());
            dest.writeString(mHrUrl.getBlockSuffix());
            dest.writeString(mHrUrl.getPageSuffix());
            dest.writeString(mHrUrl.getBlockSuffixFixed());
            dest.writeString(mHrUrl.getPageSuffixMedium());
        }
        dest.writeDouble(mPrice);
        dest.writeDouble(mInAppPrice);
        dest.writeString(mIapProductId);
        dest.writeString(mSubscriptionStatus);
        dest.writeInt(mLatestIssueState);
        // Accepts a null list, which the reading side turns back into null.
        dest.writeTypedList(mIapSubscriptionPackages);
        dest.writeString(mPreviewPages);
        dest.writeInt(mPasswordProtected ? 1 : 0);
        dest.writeInt(mCroppable ? 1 : 0);
        dest.writeInt(mStoredMagazineState ? 1 : 0);
        dest.writeInt(mRemoveable ? 1 : 0);
        dest.writeInt(mDownloadsResCount);
        dest.writeInt(mTotalResCount);
        dest.writeFloat(mDownloadsPercent);
    }

    /**
     * 0 because the Parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Getters return the parsed or set value unchanged; any string getter may return null when the
     * reply lacked that element.
     */
    public String getId() {
        return mId;
    }

    public String getSetID() {
        return mSetId;
    }

    public String getSetTitle() {
        return mSetTitle;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDesc() {
        return mDesc;
    }

    public String getDate() {
        return mDate;
    }

    public String getVolume() {
        return mVolume;
    }

    public String getFirstPage() {
        return mFirstPage;
    }

    public String getFirstPageMr() {
        return mFirstPageMr;
    }

    public String getShortUrl() {
        return mShortUrl;
    }

    public String getLayoutType() {
        return mLayoutType;
    }

    public int getPageCount() {
        return mPageCount;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getImgWz1() {
        return mImgWz1;
    }

    public int getImgHz1() {
        return mImgHz1;
    }

    public int getImgWz2() {
        return mImgWz2;
    }

    public int getImgHz2() {
        return mImgHz2;
    }

    public int getZ2TileWidth() {
        return mZ2TileWidth;
    }

    public int getZ2TileHeight() {
        return mZ2TileHeight;
    }

    public long getLastModified() {
        return mLastModified;
    }

    public HrUrl getHrUrl() {
        return mHrUrl;
    }

    public double getPrice() {
        return mPrice;
    }

    public double getInAppPrice() {
        return mInAppPrice;
    }

    /**
     * Replaces the parsed inapp_price; mPrice keeps the value that was read.
     */
    public void setInAppPrice(double inAppPrice) {
        mInAppPrice = inAppPrice;
    }

    public String getIapProductId() {
        return mIapProductId;
    }

    public String getSubscriptionStatus() {
        return mSubscriptionStatus;
    }

    /**
     * Overwrites the parsed subscription_status, so later reads and the Parcel see the new value.
     */
    public void setSubscriptionStatus(String subscriptionStatus) {
        mSubscriptionStatus = subscriptionStatus;
    }

    public int getLatestIssueState() {
        return mLatestIssueState;
    }

    /**
     * Returns the stored list, not a copy, so changes made through it change this issue and what
     * writeToParcel writes.
     */
    public ArrayList<SubscriptionPackage> getIapSubscriptionPackages() {
        return mIapSubscriptionPackages;
    }

    /**
     * Keeps the given list by reference; null is accepted and parcels as null.
     */
    public void setIapSubscriptionPackages(ArrayList<SubscriptionPackage> iapSubscriptionPackages) {
        mIapSubscriptionPackages = iapSubscriptionPackages;
    }

    /**
     * The raw comma-separated text, null when the element is missing; nothing here splits it.
     */
    public String getPreviewPages() {
        return mPreviewPages;
    }

    public boolean isPasswordProtected() {
        return mPasswordProtected;
    }

    public boolean isCroppable() {
        return mCroppable;
    }

    /**
     * Runtime-only, set by the app; it travels in the Parcel with the other flags.
     */
    public void setCroppable(boolean croppable) {
        mCroppable = croppable;
    }

    /**
     * Travels in the Parcel with the other runtime flags and leaves the parsed data untouched.
     */
    public void setStoredMagazineState(boolean storedMagazineState) {
        mStoredMagazineState = storedMagazineState;
    }

    public boolean isRemoveable() {
        return mRemoveable;
    }

    public void setRemoveable(boolean removeable) {
        mRemoveable = removeable;
    }

    /**
     * Stored as given, with no check against the total count set below.
     */
    public void setDownloadsResCount(int downloadsResCount) {
        mDownloadsResCount = downloadsResCount;
    }

    public void setTotalResCount(int totalResCount) {
        mTotalResCount = totalResCount;
    }

    public float getDownloadsPercent() {
        return mDownloadsPercent;
    }

    /**
     * Stored as given with no range check, and parcelled as a float.
     */
    public void setDownloadsPercent(float downloadsPercent) {
        mDownloadsPercent = downloadsPercent;
    }
}
