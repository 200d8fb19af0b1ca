/*
 * Builds on-page media elements (hotspots, inline players, galleries, a share plugin) from a
 * page's active data, attaches each to the tile view, and then routes clicks, visibility changes
 * and pause/resume to them. drawActiveData has to run first, because it stores the tile view's
 * detail manager, which click handling, activation and resume read for the current scale and
 * viewport. The visibility flag that setPageVisibility maintains gates activation and resume.
 * Activation hands each element the visible viewport converted back to unscaled coordinates.
 * Clicks go to the most recently added element whose draw area holds the point.
 */
package com.jaltetix.designElements;

import android.content.Context;
import android.graphics.Rect;

import com.jaltetix.constants.ActiveDataType;
import com.jaltetix.data.magazinedata.activedata.ActiveDataParent;
import com.jaltetix.data.magazinedata.activedata.GalleryActiveData;
import com.jaltetix.data.magazinedata.activedata.HotSpotActiveData;
import com.jaltetix.data.magazinedata.activedata.VideoActiveData;
import com.jaltetix.data.magazinedata.activedata.VimeoActiveData;
import com.jaltetix.data.magazinedata.activedata.YoutubeActiveData;
import com.jaltetix.data.magazinedata.activedata.plugins.FbSharePluginData;
import com.jaltetix.designElements.hotspots.HotspotCall;
import com.jaltetix.designElements.hotspots.HotspotMailTo;
import com.jaltetix.designElements.hotspots.HotspotMoveToPage;
import com.jaltetix.designElements.hotspots.HotspotPopupHtml;
import com.jaltetix.designElements.hotspots.HotspotPopupImage;
import com.jaltetix.designElements.hotspots.HotspotPopupVideo;
import com.jaltetix.designElements.hotspots.HotspotPopupVimeo;
import com.jaltetix.designElements.hotspots.HotspotPopupYouTube;
import com.jaltetix.designElements.hotspots.HotspotSubscription;
import com.jaltetix.designElements.hotspots.HotspotWeb;
import com.jaltetix.designElements.media.Gallery;
import com.jaltetix.designElements.media.InlineVideo;
import com.jaltetix.designElements.media.InlineVimeo;
import com.jaltetix.designElements.media.InlineYoutube;
import com.jaltetix.designElements.plugins.FacebookSharePlugin;
import com.jaltetix.qozix.tileview.TileView;
import com.jaltetix.qozix.tileview.detail.DetailManager;

import java.util.ArrayList;
import java.util.List;

public class MediaElementManager
{
    /**
     * Elements in creation order; click hit-testing walks it backwards, so later entries count as
     * on top. Entries accumulate across calls to drawActiveData and nothing here removes them.
     */
    private List<MediaElement> mMediaElementList = new ArrayList<>();
    /**
     * Set only by setPageVisibility; while false, activateElements, activateFirstPage and onResume
     * do nothing.
     */
    private boolean isPageVisible;
    /**
     * Taken from the tile view in drawActiveData; until then it is null and actionActivate and
     * onResume skip their work.
     */
    private DetailManager mDetailManager;


    /**
     * Creates one element per active-data entry in list order and skips any entry for which
     * newMediaElement returns null. Each created element is both recorded in the list and added to
     * the tile view as a scaling view group.
     */
    public void drawActiveData(TileView tileView, List<ActiveDataParent> activeDataList, MediaElement.SizeDetailBox sizeDetailBox)
    {
        mDetailManager = tileView.detailManager;
        for (ActiveDataParent activeDataParent : activeDataList)
        {
           MediaElement item = newMediaElement(tileView.getContext(), sizeDetailBox,activeDataParent);
            if (item!=null)
            {
                mMediaElementList.add(item);
                tileView.addScalingViewGroup(item);
            }
        }
    }



    /**
     * Picks the element class from the active-data type and casts the data to the matching
     * subclass; an unrecognised type returns null, so the entry is not drawn.
     */
    private MediaElement newMediaElement(Context context, MediaElement.SizeDetailBox sizeDetailBox,ActiveDataParent activeDataParent)
    {
        switch (activeDataParent.getActiveDataType())
        {
            case ActiveDataType.HOTSPOT:
                return newWrappedHotspot(context,sizeDetailBox, (HotSpotActiveData) activeDataParent);
            case ActiveDataType.VIDEO:
                return new InlineVideo(context, (VideoActiveData) activeDataParent,sizeDetailBox);
            case ActiveDataType.VIMEO:
                return new InlineVimeo(context, (VimeoActiveData) activeDataParent,sizeDetailBox);
            case ActiveDataType.YOUTUBE:
                return  new InlineYoutube(context, (YoutubeActiveData) activeDataParent,sizeDetailBox);
            case ActiveDataType.GALLERY:
                return new Gallery(context,(GalleryActiveData) activeDataParent,sizeDetailBox);
            case ActiveDataType.FACEBOOK_SHARE_PLUGIN:
                return new FacebookSharePlugin(context, (FbSharePluginData) activeDataParent,sizeDetailBox);
            default:
                return null;
        }
    }

    // Only rectangular hotspots are supported; the link decides the hotspot kind
    private MediaElement newWrappedHotspot(Context context, MediaElement.SizeDetailBox sizeDetailBox,HotSpotActiveData activeData)
    {
        MediaElement ret =null;
        if (activeData.getShape().equals("rect"))
        {
            // getHotSpotType classifies the link; a link matching none of these kinds falls to
            // default and leaves ret null, as does any non-"rect" shape.
            switch (ActiveDataType.getHotSpotType(activeData.getLink()))
            {
                case ActiveDataType.HOTSPOT_WEB:
                    ret = new HotspotWeb(context,activeData,sizeDetailBox);
                    break;
                case ActiveDataType.HOTSPOT_MOVE_TO_PAGE:
                    ret = new HotspotMoveToPage(context,activeData,sizeDetailBox);
                    break;
                case ActiveDataType.HOTSPOT_SUBSCRIBE:
                    ret = new HotspotSubscription(context,activeData,sizeDetailBox);
                    break;
                case ActiveDataType.HOTSPOT_MAILTO:
                    ret = new HotspotMailTo(context,activeData,sizeDetailBox);
                    break;
                case ActiveDataType.HOTSPOT_CALL:
                    ret = new HotspotCall(context,activeData,sizeDetailBox);
                    break;
                case ActiveDataType.HOTSPOT_IMAGE:
                    ret = new HotspotPopupImage(context,activeData,sizeDetailBox);
                    break;
                case ActiveDataType.HOTSPOT_POPUP_HTML:
                    ret = new HotspotPopupHtml(context,activeData,sizeDetailBox);
                    break;
                case ActiveDataType.HOTSPOT_POPUP_YOUTUBE:
                    ret = new HotspotPopupYouTube(context,activeData,sizeDetailBox);
                    break;
                case ActiveDataType.HOTSPOT_POPUP_VIMEO:
                    ret = new HotspotPopupVimeo(context,activeData,sizeDetailBox);
                    break;
                case ActiveDataType.HOTSPOT_POPUP_VIDEO:
                    ret = new HotspotPopupVideo(context,activeData,sizeDetailBox);
                    break;
                default:break;
            }

        }
        return ret;

    }

    public List<MediaElement> getMediaElementList()
    {
        return mMediaElementList;
    }

    // Topmost element (last added) gets the click first
    public boolean handleElementClick(int clickX, int clickY)
    {
        for (int i = mMediaElementList.size() - 1; i > -1; i--)
        {
            MediaElement item = mMediaElementList.get(i);
            // Click coordinates are in scaled view space, while element rects are unscaled, so the
            // point is divided by the current scale and truncated. At scale 2.0, a click at (300,
            // 120) is tested as (150, 60), but the element still receives the original (300, 120).
            int scaledX = (int) (clickX / mDetailManager.getScale());
            int scaledY = (int) (clickY / mDetailManager.getScale());
            Rect currentElementRect = item.getCurrentElementDrawAreaRect();
            if (currentElementRect.contains(scaledX, scaledY))
            {
                item.clickEvent(clickX, clickY);
                // The first hit consumes the click, so elements beneath it are not notified; false
                // means no element contained the point.
                return true;
            }
        }
        return false;
    }

    public void activateElements()
    {

        // Re-checks activation against the current viewport only while the page is marked visible.
        if (isPageVisible)
        {
            actionActivate();
        }
    }

    public void activateFirstPage()
    {
        // Acts only when the page is already visible, then repeats the visible path with position
        // 0, notifying every element and activating again.
        if (isPageVisible)
        {
            setPageVisibility(0,true);
        }
    }

    private void actionActivate()
    {
        if (mDetailManager!=null)
        {
            // The viewport arrives in scaled pixels and is converted in place before each element
            // tests it against its own unscaled area.
            Rect visibleAreaOfViewPort = mDetailManager.getComputedViewport();
            toUnscaledRect(visibleAreaOfViewPort, mDetailManager.getScale());
            for (MediaElement item : mMediaElementList)
            {
                item.findElementsForActivate(visibleAreaOfViewPort);
            }
        }
    }

    // Converts the rect in place from scaled to unscaled coordinates
    private void toUnscaledRect(Rect visibleAreaOfViewPort, double scale)
    {
        // Each edge is divided by the scale and truncated toward zero. At scale 0.5, a viewport of
        // left 100 and right 400 becomes 200 and 800.
        visibleAreaOfViewPort.left= (int) (visibleAreaOfViewPort.left/ scale);
         visibleAreaOfViewPort.right = (int) (visibleAreaOfViewPort.right / scale);
        visibleAreaOfViewPort.top = (int) (visibleAreaOfViewPort.top / scale);
      visibleAreaOfViewPort.bottom =  (int) (visibleAreaOfViewPort.bottom / scale);
    }

    public void setPageVisibility(int pagePosition,boolean isVisible)
    {
        // Showing always notifies every element and activates, even if the page was already
        // visible; hiding notifies only on a real visible-to-hidden change, so repeated hide calls
        // do nothing.
        if (isVisible)
        {
            isPageVisible=true;
            for (MediaElement item : mMediaElementList)
            {
                item.setPageVisibilityToTheUser(true,pagePosition);
            }
            actionActivate();
        }
        else if (isPageVisible)
        {
            isPageVisible=false;
            for (MediaElement item : mMediaElementList)
            {
                item.setPageVisibilityToTheUser(false,pagePosition);
            }
        }
    }

    /**
     * Forwarded to every element regardless of visibility or whether drawActiveData has run.
     */
    public void onPause(int pagePosition) 
    {
        for (MediaElement item : mMediaElementList)
        {
            item.onPause(pagePosition);
        }
    }

    public void onResume(int pagePosition) 
    {
        // Elements resume only on a visible page with a known detail manager, receiving the
        // unscaled viewport so each can judge whether it is on screen.
        if (mDetailManager!=null && isPageVisible)
        {
            Rect visibleAreaOfViewPort = mDetailManager.getComputedViewport();
            toUnscaledRect(visibleAreaOfViewPort, mDetailManager.getScale());
            for (MediaElement item : mMediaElementList)
            {
                item.onResume(visibleAreaOfViewPort,pagePosition);
            }
        }
    }
}
