/*
 * Holds integer codes for interactive page elements and maps a hotspot link string to one of them
 * by its prefix.
 */
package com.jaltetix.constants;

public class ActiveDataType {

    public static final int HOTSPOT = 0;
    public static final int HOTSPOT_WEB = 1;
    public static final int HOTSPOT_MOVE_TO_PAGE = 2;
    public static final int HOTSPOT_MAILTO = 3;
    public static final int HOTSPOT_POPUP_HTML = 4;
    public static final int HOTSPOT_POPUP_YOUTUBE = 5;
    public static final int HOTSPOT_POPUP_VIMEO = 6;
    public static final int HOTSPOT_POPUP_FLASH = 7;
    public static final int HOTSPOT_POPUP_VIDEO = 8;
    public static final int HOTSPOT_IMAGE = 9;
    public static final int HOTSPOT_SUBSCRIBE = 10;
    public static final int HOTSPOT_CALL = 11;
    public static final int VIDEO = 12;
    public static final int VIMEO = 13;
    public static final int YOUTUBE = 14;
    public static final int GALLERY = 15;
    public static final int FACEBOOK_SHARE_PLUGIN = 16;
    public static final int SOUNDCLOUD = 17;
    public static final int SOUND = 18;

    public static int getHotSpotType(String hotspotLink) {
        int type = -1;

        // Both schemes map to HOTSPOT_WEB; a bare "http" without "://" matches nothing and yields
        // -1.
        if (hotspotLink.startsWith("http://") || hotspotLink.startsWith("https://")) {
            type = HOTSPOT_WEB;
        } else if (hotspotLink.startsWith("[")) {
            type = HOTSPOT_MOVE_TO_PAGE;
        } else if (hotspotLink.startsWith("mailto")) {
            type = HOTSPOT_MAILTO;
        } else if (hotspotLink.startsWith("popupHTML")) {
            type = HOTSPOT_POPUP_HTML;
        } else if (hotspotLink.startsWith("youtube")) {
            type = HOTSPOT_POPUP_YOUTUBE;
        } else if (hotspotLink.startsWith("vimeo")) {
            type = HOTSPOT_POPUP_VIMEO;
        } else if (hotspotLink.startsWith("media:JImage")) {
            type = HOTSPOT_IMAGE;
        } else if (hotspotLink.startsWith("media:JFlash")) {
            type = HOTSPOT_POPUP_FLASH;
        } else if (hotspotLink.startsWith("media:JVideo")) {
            type = HOTSPOT_POPUP_VIDEO;
        } else if (hotspotLink.startsWith("subscribe:subscribe")) {
            type = HOTSPOT_SUBSCRIBE;
        } else if (hotspotLink.startsWith("tel")) {
            type = HOTSPOT_CALL;
        }
        return type;
    }
}
