/*
 * Lays sound and hotspot overlay views over a tile view, highlights hotspots as the user scrolls,
 * and resolves taps to the active data item under them. The constructor adds a rect view, an oval
 * view and a SoundManager as children; drawActiveDatas sorts the items once and hands the sound
 * items to the SoundManager. Each highlight pass copies the image-view-to-item map from the rect
 * view, computes the vertical band newly exposed since the previous viewport, and animates
 * hotspots that reach into that band by enough. Taps map each item's image through its layer
 * matrix and the detail scale, and report the first area that contains the point to the registered
 * listener.
 */
package com.jaltetix.qozix.tileview.active.active2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.jaltetix.data.magazinedata.activedata.ActiveDataParent;
import com.jaltetix.data.magazinedata.activedata.GalleryActiveData;
import com.jaltetix.data.magazinedata.activedata.HotSpotActiveData;
import com.jaltetix.data.magazinedata.activedata.SoundCloudData;
import com.jaltetix.data.magazinedata.activedata.SoundData;
import com.jaltetix.qozix.tileview.TileView;
import com.jaltetix.qozix.tileview.active.ActiveEventListener;
import com.jaltetix.qozix.tileview.active.active2.data.ImageSize;
import com.jaltetix.qozix.tileview.detail.DetailManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ActiveDataManager {
    private RectActiveView rectActiveView;
    private OvalActiveView ovalActiveView;
    private SoundManager mSoundManager;
    private DetailManager mDetailManager;
    /**
     * Stays true until the first non-empty drawActiveDatas call; after that the lists are not
     * rebuilt, and later calls only rerun the highlight pass.
     */
    private boolean isNewElement = true;
    /**
     * Refilled from rectActiveView at the start of every highlight pass, so it always reflects the
     * rect view's current hotspots.
     */
    private HashMap<ImageView, ActiveDataParent> hotSpotHighlightInfos = new HashMap<>();
    /**
     * Filled with putAll on every tap and never cleared in this class, so entries from earlier
     * taps stay in the map.
     */
    private HashMap<ImageSize, ActiveDataParent> activeDataInfoMaps = new HashMap<>();
    /**
     * Last viewport seen by a highlight pass; a zero rect makes the next pass treat everything
     * from the top down to the current bottom as newly exposed.
     */
    private Rect previousViewPort = new Rect(0, 0, 0, 0);

    private ArrayList<ActiveEventListener> listeners = new ArrayList<ActiveEventListener>();

    /**
     * Children are drawn in the order they are added, so the sound layer draws over the oval
     * layer, which draws over the rect layer.
     */
    public ActiveDataManager(final TileView tileView, Context context, final DetailManager detailManager) {
        mDetailManager = detailManager;
        rectActiveView = new RectActiveView(context, mDetailManager);
        tileView.addView(rectActiveView);
        ovalActiveView = new OvalActiveView(context, mDetailManager);
        tileView.addView(ovalActiveView);
        mSoundManager = new SoundManager(context, mDetailManager);
        tileView.addView(mSoundManager);
    }

    /**
     * A null or empty list does nothing and leaves isNewElement true, so a later non-empty call
     * still does the one-time setup.
     */
    public void drawActiveDatas(List<ActiveDataParent> activeDatas, boolean isVisible) {
        if (activeDatas != null && !activeDatas.isEmpty()) {
            if (isNewElement) {
                isNewElement = false;
                List<HotSpotActiveData> rectActiveDatas = new ArrayList<HotSpotActiveData>();
                List<HotSpotActiveData> ovalActiveDatas = new ArrayList<HotSpotActiveData>();
                List<GalleryActiveData> galleryActiveDatas = new ArrayList<GalleryActiveData>();
                List<ActiveDataParent> soundDatas = new ArrayList<ActiveDataParent>();
                for (ActiveDataParent activeData : activeDatas) {
                    if (activeData instanceof GalleryActiveData) {
                        galleryActiveDatas.add((GalleryActiveData) activeData);
                    } else if ((activeData instanceof SoundCloudData | activeData instanceof SoundData)) {
                        soundDatas.add(activeData);
                    }
                }
                ovalActiveView.setParams(ovalActiveDatas);
                mSoundManager.setItems(soundDatas, isVisible);
                rectActiveView.setParams(rectActiveDatas);
                // Resetting to zero makes the following highlight pass treat the whole area above
                // the current viewport bottom as new.
                previousViewPort = new Rect(0, 0, 0, 0);
            }
            // Runs on every non-empty call, not only the first one.
            highLightHotSpotsFromPageSelected();
        }
    }

    public void onPause(boolean isConfigurationChanged) {
        mSoundManager.onPause(isConfigurationChanged);
    }

    public void onPageSelected(boolean isConfigurationChanged, int position) {
        mSoundManager.onPageSelected(isConfigurationChanged, position);
    }

    /**
     * The point is ignored; the viewport is read from the DetailManager instead.
     */
    public void onScrollComplete(Point point) {
        highLightHotSpotsFromScroll();
    }

    public void clear() {
    }

    /**
     * Unlike the scroll path, this pass runs even when the viewport has not changed.
     */
    private void highLightHotSpotsFromPageSelected() {
        hotSpotHighlightInfos.clear();
        hotSpotHighlightInfos.putAll(rectActiveView.getHotSpotHighlightInfos());
        highLightHotSpotsAction(mDetailManager.getComputedViewport());
    }

    private void highLightHotSpotsFromScroll() {
        hotSpotHighlightInfos.clear();
        hotSpotHighlightInfos.putAll(rectActiveView.getHotSpotHighlightInfos());
        Rect viewPort = mDetailManager.getComputedViewport();

        // Skips the pass when the scroll ended on exactly the same viewport as the previous pass.
        if (!checkViewPortEquality(viewPort, previousViewPort)) {
            highLightHotSpotsAction(viewPort);
        }
    }

    private void highLightHotSpotsAction(Rect viewPort) {
        // Band example: previous 0..1000 and current 300..1300 (a downward scroll) give the band
        // 1000..1300.
        Rect newViewPort = getNewViewPort(viewPort, previousViewPort);

        for (Iterator<Map.Entry<ImageView, ActiveDataParent>> iterator = hotSpotHighlightInfos.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<ImageView, ActiveDataParent> activeDataInfo = iterator.next();
            // Every key must be an ActiveImageView showing a BitmapDrawable, or these casts throw
            // ClassCastException.
            ActiveImageView imageView = (ActiveImageView) activeDataInfo.getKey();
            Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            ImageSize imageSize = new ImageSize(bitmap.getWidth(), bitmap.getHeight());
            RectF rectActiveData = getDrawableArea(activeDataInfo.getValue(), imageSize);

            // Half the hotspot's drawn height, so a hotspot 900..1100 gives 100.
            final int LENGTH_CONDITION = (int) ((rectActiveData.bottom - rectActiveData.top) / 2);

            // With band 1000..1300 and hotspot 900..1100, all three tests hold (1100 <= 1300, 1100
            // >= 1000, 100 >= 100), so the hotspot animates.
            boolean caseTop1 = rectActiveData.bottom <= newViewPort.bottom;
            boolean caseTop2 = rectActiveData.bottom >= newViewPort.top;
            boolean caseTop3 = rectActiveData.bottom - newViewPort.top >= LENGTH_CONDITION;

            // The bottom case requires the top edge to lie inside the band, with at least half the
            // hotspot's height between that edge and the band bottom.
            boolean caseBottom1 = rectActiveData.top <= newViewPort.bottom;
            boolean caseBottom2 = rectActiveData.top >= newViewPort.top;
            boolean caseBottom3 = newViewPort.bottom - rectActiveData.top >= LENGTH_CONDITION;

            // The middle case covers a hotspot that starts at or above the band and ends at or
            // below it.
            boolean caseMiddle1 = rectActiveData.top <= newViewPort.top;
            boolean caseMiddle2 = rectActiveData.bottom >= newViewPort.bottom;
            boolean caseMiddle3 = newViewPort.bottom - rectActiveData.top >= LENGTH_CONDITION;

            if ((caseTop1 && caseTop2 && caseTop3) || (caseBottom1 && caseBottom2 && caseBottom3) || (caseMiddle1 && caseMiddle2 && caseMiddle3)) {
                rectActiveView.animateActiveLayer(imageView);
            }
            previousViewPort.set(viewPort);
        }
    }

    /**
     * Nothing is computed unless a listener is registered, and only the first matching item is
     * delivered.
     */
    public void processHit(final Point coord) {
        if (!listeners.isEmpty()) {
            ActiveDataParent activeData = getViewFromTap(coord.x, coord.y);
            if (activeData != null) {
                for (ActiveEventListener listener : listeners) {
                    listener.onActiveTap(activeData, coord.x, coord.y);
                }
            }
        }
    }

    /**
     * The HashMap does not order its entries, so when two drawn areas overlap the tap the returned
     * item is not fixed.
     */
    private ActiveDataParent getViewFromTap(int xTap, int yTap) {
        activeDataInfoMaps.putAll(rectActiveView.getActiveDataInfoMaps());
        for (Iterator<Map.Entry<ImageSize, ActiveDataParent>> iterator = activeDataInfoMaps.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<ImageSize, ActiveDataParent> activeDataInfo = iterator.next();
            ImageSize imageSize = activeDataInfo.getKey();
            RectF rectActiveData = getDrawableArea(activeDataInfo.getValue(), imageSize);

            if (rectActiveData.contains(xTap, yTap)) {
                return activeDataInfo.getValue();
            }
        }
        return null;
    }

    /**
     * If loadMatrix returned an identity matrix, a 200x100 image at detail scale 0.5 would map to
     * the rect 0,0,100,50; mapRect returns the axis-aligned bounds of the transformed rect.
     */
    private RectF getDrawableArea(ActiveDataParent activeData, ImageSize imageSize) {
        ActiveLayer2 activeLayer2 = new ActiveLayer2(activeData, mDetailManager);
        Matrix matrix = activeLayer2.loadMatrix(0, imageSize.getWidth(), imageSize.getHeight());
        matrix.postScale((float) mDetailManager.getScale(), (float) mDetailManager.getScale());
        RectF rect = new RectF(0, 0, imageSize.getWidth(), imageSize.getHeight());
        matrix.mapRect(rect);
        return rect;
    }

    private boolean checkViewPortEquality(Rect currentViewPort, Rect previousViewPort) {
        return (currentViewPort.top == previousViewPort.top)
                && (currentViewPort.left == previousViewPort.left)
                && (currentViewPort.bottom == previousViewPort.bottom)
                && (currentViewPort.right == previousViewPort.right);
    }

    /**
     * Only the top and bottom of the result are read by the highlight pass; left and right hold
     * the edge differences when the right edge moved, and otherwise the current edges.
     */
    private Rect getNewViewPort(Rect currentViewPort, Rect previousViewPort) {
        Rect newViewPortDifference = new Rect();
        newViewPortDifference.right = currentViewPort.right - previousViewPort.right;
        newViewPortDifference.left = currentViewPort.left - previousViewPort.left;

/*higher part*/
        if (currentViewPort.bottom < previousViewPort.bottom) {
            newViewPortDifference.top = currentViewPort.top;
            newViewPortDifference.bottom = previousViewPort.top;
        }
        else if (currentViewPort.bottom > previousViewPort.bottom) {
            newViewPortDifference.top = previousViewPort.bottom;
            newViewPortDifference.bottom = currentViewPort.bottom;
        }
        else {
            newViewPortDifference.top = currentViewPort.top;
            newViewPortDifference.bottom = currentViewPort.bottom;
        }

/*left right part*/
        if (currentViewPort.right < previousViewPort.right) {
            newViewPortDifference.left = previousViewPort.left - currentViewPort.left;
            newViewPortDifference.right = previousViewPort.right - currentViewPort.right;
        } else if (currentViewPort.right > previousViewPort.right) {
            newViewPortDifference.left = currentViewPort.left - previousViewPort.left;
            newViewPortDifference.right = currentViewPort.right - previousViewPort.right;
        } else {
            newViewPortDifference.right = currentViewPort.right;
            newViewPortDifference.left = currentViewPort.left;
        }

    return newViewPortDifference;
    }

    /**
     * Clears any earlier listener first, so only one listener is registered at a time.
     */
    public void addActiveDataEventListener(ActiveEventListener listener) {
        listeners.clear();
        listeners.add(listener);
    }
}
