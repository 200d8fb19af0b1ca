package com.jaltetix.customview.circular_menu;

import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * One item of the {@link CircularMenu}: an icon placed in the middle of its sector, halfway between
 * the toggle circle and the edge of the (growing) menu circle, and the action it runs when pressed.
 */
public class CircularMenuItem {

    private final Drawable mIcon;
    private final int mIconSize;
    private final String mTag;
    private final RectF mBounds = new RectF();
    private OnCircularMenuPressed mCallback;

    private CircularMenuItem(Drawable icon, int iconSize, String tag) {
        mIcon = icon;
        mIconSize = iconSize;
        mTag = tag;
    }

    public static CircularMenuItem getInstance(Drawable icon, int iconSize, String tag) {
        return new CircularMenuItem(icon, iconSize, tag);
    }

    public String getTag() {
        return mTag;
    }

    public void setOnCircularMenuPressed(OnCircularMenuPressed callback) {
        mCallback = callback;
    }

    public OnCircularMenuPressed getCallback() {
        return mCallback;
    }

    /**
     * Where the icon is now drawn.
     */
    public RectF getBounds() {
        return mBounds;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    /**
     * Places the icon for the menu's current size.
     *
     * @param centerRect the toggle circle
     * @param menuRect   the menu circle as far as it is revealed
     * @param startAngle the start of the item's sector, degrees clockwise from 3 o'clock
     * @param sweep      the sector's width in degrees
     * @param radius     the menu's full radius
     * @param anchor     the centre of both circles
     */
    public void setMenuPath(RectF centerRect, RectF menuRect, float startAngle, int sweep, float radius, Point anchor) {
        float innerRadius = centerRect.width() / 2;
        float outerRadius = Math.min(menuRect.width() / 2, radius);
        float distance = (innerRadius + outerRadius) / 2;
        double angle = Math.toRadians(startAngle + sweep / 2f);
        float x = anchor.x + (float) (distance * Math.cos(angle));
        float y = anchor.y + (float) (distance * Math.sin(angle));
        float half = mIconSize / 2f;
        mBounds.set(x - half, y - half, x + half, y + half);
        mIcon.setBounds((int) mBounds.left, (int) mBounds.top, (int) mBounds.right, (int) mBounds.bottom);
    }

    /**
     * The item's action.
     */
    public interface OnCircularMenuPressed {
        void onMenuItemPressed();
    }
}
