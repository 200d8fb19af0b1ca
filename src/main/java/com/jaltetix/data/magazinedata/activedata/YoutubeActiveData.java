package com.jaltetix.data.magazinedata.activedata;

import android.support.annotation.NonNull;

import org.simpleframework.xml.Root;

/**
 * Binds a <youtube> element, ignoring unknown children.
 */
@Root(name = "youtube", strict = false)
public class YoutubeActiveData extends ActiveDataParent {


    YoutubeActiveData() {
        activeDataType = 14;
    }

    @NonNull
    @Override
    public String getThumbnailURL() {
        // The link from getLink() is appended as is after f=.
        return "https://www.magazines.example/Frontend/WebService//getYoutubeThumbnail.php?f=" + getLink();
    }


}
