/*
 * Web service URLs built by concatenating onto BASE, plus query fragments.
 */
package com.jaltetix.constants;

public class Paths {

    public static final String BASE = "https://www.magazines.example/Frontend/WebService/";

    public static final String BASE_PATH_YOUTUBE_THUMBNAIL = BASE + "getYoutubeThumbnail.php";

    public static final String BASE_PATH_VIDEO_THUMBNAIL = BASE + "videoThumbnail.php";

    /**
     * Ends with "mID=", so an id is appended directly.
     */
    public static final String PAGE_THUMBNAIL_LIST = BASE + "pageThumbnailList.php?mID=";

    /**
     * These fragments carry no "?" or "&", so separators have to be added when joining them.
     */
    public static final String START = "start=";

    public static final String NUM = "num=";

    public static final String HEIGHT = "height=";

    /**
     * The %trackId% and %clientId% placeholders must be replaced before the URL is usable.
     */
    public static final String SOUND_CLOUD_STREAM_PATH = "https://api.soundcloud.com/tracks/%trackId%/stream?client_id=%clientId%";
}
