/*
 * Holds where a media file lives (server URL, file type, server id and UID) as read from a url
 * element, and turns them into a full path. A static table maps upper-case file extensions to
 * folder names shared by every instance. The object is a Parcelable whose four strings are written
 * and read in one fixed order.
 */
package com.jaltetix.data.magazinedata.activedata;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "url", strict = false)
public class ActiveDataUrl implements Parcelable {

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public ActiveDataUrl createFromParcel(Parcel in) {
            return new ActiveDataUrl(in);
        }

        public ActiveDataUrl[] newArray(int size) {
            return new ActiveDataUrl[size];
        }
    };
    /**
     * Filled once in the static block below; lookups are case-sensitive, so only the eight
     * upper-case keys give a folder name and any other type gives null.
     */
    private static HashMap<String, String> convertedfileType = new HashMap<>();
    @Element(name = "server_url", required = false)
    private String serverUrl;
    @Element(name = "file_type", required = false)
    private String fileType;
    @Element(name = "server_ID", required = false)
    private String serverId;
    @Element(name = "UID", required = false)
    private String UID;

    static {
        convertedfileType.put("SWF", "flash");
        convertedfileType.put("PNG", "image");
        convertedfileType.put("GIF", "image");
        convertedfileType.put("JPG", "image");
        convertedfileType.put("MP3", "sound");
        convertedfileType.put("FLV", "video");
        convertedfileType.put("MP4", "video");
        convertedfileType.put("F4V", "video");
    }


    ActiveDataUrl() {

    }

    ActiveDataUrl(Parcel in) {
        readFromParcel(in);
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getUID() {
        return UID;
    }

    public void setUID(String UID) {
        this.UID = UID;
    }

    /**
     * Only an exact FLV is changed to MP4, and the change is stored in fileType, so getFileType
     * returns MP4 afterwards. For example, base/, FLV and UID abcdef12 give
     * base/video/abc/def/abcdef12.MP4, since the MP4 key also maps to video.
     */
    public String getPath() {
        if (fileType.equals("FLV")) {
            fileType = "MP4";
        }
        return serverUrl + getMappedFileType() + "/" + getUID().substring(0, 3) + "/" + getUID().substring(3, 6) + "/" + getUID() + "." + fileType;
    }

    public String getMappedFileType() {
        return convertedfileType.get(getFileType());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serverUrl);
        dest.writeString(fileType);
        dest.writeString(serverId);
        dest.writeString(UID);
    }

    /**
     * Must read in the order writeToParcel writes: server URL, file type, server id, UID.
     */
    private void readFromParcel(Parcel in) {
        serverUrl = in.readString();
        fileType = in.readString();
        serverId = in.readString();
        UID = in.readString();
    }
}
