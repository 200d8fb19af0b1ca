package com.jaltetix.manager.resourcemanager;

import android.content.Context;
import android.support.annotation.Nullable;

import com.jaltetix.JaltetixApplication;
import com.jaltetix.manager.resourcemanager.impl.MagazineResourceManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The ids the app knows about the current user and device, in memory: the issues bought, the
 * magazine sets subscribed to (both as the publisher last reported them, plus purchases made since)
 * and the issues kept on this device (seeded from the stored issues). Each getter returns the same
 * live set every time, so screens that keep a reference see later changes.
 */
public final class MagazineResInfo {

    private static MagazineResInfo sInstance;
    private static Context sApplication;

    private final Set<String> mBoughtIds = newIdSet();
    private final Set<String> mSubscriptionSetIds = newIdSet();
    private final Set<String> mOnThisDeviceIds = newIdSet();

    private MagazineResInfo() {
        addAll(mOnThisDeviceIds, MagazineResourceManager.getInstance().getOnThisDeviceMagazineIds());
    }

    /** One instance per application: a new application starts again from what the device holds. */
    public static synchronized MagazineResInfo getInstance() {
        if (sInstance == null || sApplication != JaltetixApplication.getContext()) {
            sInstance = new MagazineResInfo();
            sApplication = JaltetixApplication.getContext();
        }
        return sInstance;
    }

    /** The ids of the issues the user owns. */
    public Set<String> getBoughtIds() {
        return mBoughtIds;
    }

    /** Replaces the bought ids with the publisher's list; null (no list sent) leaves none. */
    public void setBoughtIds(@Nullable Set<String> boughtIds) {
        mBoughtIds.clear();
        addAll(mBoughtIds, boughtIds);
    }

    public void addBoughtIds(@Nullable String magazineId) {
        if (magazineId != null) {
            mBoughtIds.add(magazineId);
        }
    }

    /** The ids of the magazine sets the user subscribes to. */
    public Set<String> getSubscriptionIds() {
        return mSubscriptionSetIds;
    }

    /** Replaces the subscribed set ids with the publisher's list. */
    public void setSubscriptionSetIds(@Nullable Set<String> setIds) {
        mSubscriptionSetIds.clear();
        addAll(mSubscriptionSetIds, setIds);
    }

    public void addSubscriptionSetId(@Nullable String setId) {
        if (setId != null) {
            mSubscriptionSetIds.add(setId);
        }
    }

    /** The ids of the issues kept on this device; callers add to it and remove from it. */
    public Set<String> getOnThisDeviceIds() {
        return mOnThisDeviceIds;
    }

    /** On logout: forgets what the user owns. The issues on this device stay. */
    public void clearIds() {
        mBoughtIds.clear();
        mSubscriptionSetIds.clear();
    }

    private static Set<String> newIdSet() {
        return Collections.synchronizedSet(new HashSet<String>());
    }

    private static void addAll(Set<String> target, @Nullable Set<String> ids) {
        if (ids != null) {
            for (String id : ids) {
                if (id != null) {
                    target.add(id);
                }
            }
        }
    }
}
