/*
 * Collects the active elements of an active_data element into one list, each child tag choosing
 * which subclass of ActiveDataParent is built. The list can be sent between Android components as
 * a Parcelable, where each entry carries its own class so the mixed types survive the round trip.
 */
package com.jaltetix.data.magazinedata.activedata;

import android.os.Parcel;
import android.os.Parcelable;

import com.jaltetix.data.magazinedata.activedata.plugins.FbSharePluginData;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

@Root(name = "active_data", strict = false)
public class ActiveData implements Parcelable {

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public ActiveData createFromParcel(Parcel in) {
            return new ActiveData(in);
        }

        public ActiveData[] newArray(int size) {
            return new ActiveData[size];
        }
    };
    /**
     * Simple XML matches each child's tag against these entries, so youtube builds a
     * YoutubeActiveData and hotspot a HotSpotActiveData, and adds them all to this one list;
     * unlisted tags are skipped because strict is off.
     */
    @ElementListUnion({
            @ElementList(entry = "youtube", inline = true, required = false, type = YoutubeActiveData.class),
            @ElementList(entry = "video", inline = true, required = false, type = VideoActiveData.class),
            @ElementList(entry = "vimeo", inline = true, required = false, type = VimeoActiveData.class),
            @ElementList(entry = "hotspot", inline = true, required = false, type = HotSpotActiveData.class),
            @ElementList(entry = "gallery", inline = true, required = false, type = GalleryActiveData.class),
            @ElementList(entry = "sound_cloud", inline = true, required = false, type = SoundCloudData.class),
            @ElementList(entry = "sound_player", inline = true, required = false, type = SoundData.class),
            @ElementList(entry = "fbShare", inline = true, required = false, type = FbSharePluginData.class)
    })
    public List<ActiveDataParent> list;

    /**
     * Used by Simple XML, which fills list after construction; list stays null when no matching
     * children exist.
     */
    ActiveData() {

    }

    ActiveData(Parcel in) {
        readFromParcel(in);
    }

    public List<ActiveDataParent> getList() {
        return list;
    }

    public void setList(List<ActiveDataParent> list) {

        this.list = list;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each entry is written with its class name, so readFromParcel rebuilds it with that
        // class's CREATOR. Both sides must stay in step.
        dest.writeList(list);
    }

    /**
     * The list is created here, so it is non-null after unparcelling; the loader of
     * ActiveDataParent resolves the subclass names stored with each entry.
     */
    private void readFromParcel(Parcel in) {
        list = new ArrayList<>();
        in.readList(list, ActiveDataParent.class.getClassLoader());
    }
}
