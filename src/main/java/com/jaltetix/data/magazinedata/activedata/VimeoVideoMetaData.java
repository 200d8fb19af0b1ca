/*
 * Holds a video's metadata as plain fields with one getter and one setter for each. The class has
 * no XML or parcel annotations and no logic of its own, so its values come only through the
 * setters or from code outside it. Field names keep their underscored style, and the accessor
 * names follow them.
 */
package com.jaltetix.data.magazinedata.activedata;

public final class VimeoVideoMetaData {

    /**
     * Every String field starts as null and every numeric field as 0, so an unset count cannot be
     * told apart from a real zero.
     */
    private String url;
    /**
     * Held as an int, like id, so it can only store values up to 2147483647.
     */
    private int user_id;
    private String title;
    private String tags;
    private String user_portrait_large;
    /**
     * Width and height are both floats, though setWidth takes an int and setHeight takes a float.
     */
    private float width;
    private float height;
    /**
     * The three stats counts are plain ints; nothing here checks that they are non-negative.
     */
    private int stats_number_of_likes;
    private String thumbnail_small;
    private String user_url;
    private String embed_privacy;
    private int id;
    private String thumbnail_medium;
    private int stats_number_of_comments;
    private String user_name;
    /**
     * A plain int whose unit this class does not define or convert.
     */
    private int duration;
    private String user_portrait_medium;
    private String description;
    private String user_portrait_huge;
    private String user_portrait_small;
    /**
     * Kept as text; nothing in this class parses its format or checks it.
     */
    private String upload_date;
    private String thumbnail_large;
    private int stats_number_of_plays;

    public String getUrl() {
        return url;
    }

    public void setUrl(String value) {
        this.url = value;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int value) {
        this.user_id = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String value) {
        this.title = value;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String value) {
        this.tags = value;
    }

    public String getUser_portrait_large() {
        return user_portrait_large;
    }

    public void setUser_portrait_large(String value) {
        this.user_portrait_large = value;
    }

    public float getWidth() {
        return width;
    }

    /**
     * The int argument widens to float on assignment, so 640 is stored as 640.0f.
     */
    public void setWidth(int value) {
        this.width = value;
    }

    public float getHeight() {
        return height;
    }

    /**
     * Stores the float as given, with no range check, so negative or NaN values pass through.
     */
    public void setHeight(float value) {
        this.height = value;
    }

    public int getStats_number_of_likes() {
        return stats_number_of_likes;
    }

    public void setStats_number_of_likes(int value) {
        this.stats_number_of_likes = value;
    }

    public String getThumbnail_small() {
        return thumbnail_small;
    }

    public void setThumbnail_small(String value) {
        this.thumbnail_small = value;
    }

    public String getUser_url() {
        return user_url;
    }

    public void setUser_url(String value) {
        this.user_url = value;
    }

    public String getEmbed_privacy() {
        return embed_privacy;
    }

    public void setEmbed_privacy(String value) {
        this.embed_privacy = value;
    }

    public int getId() {
        return id;
    }

    /**
     * Unlike the other setters, the parameter shares the field's name, so this.id is needed to
     * reach the field.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getThumbnail_medium() {
        return thumbnail_medium;
    }

    public void setThumbnail_medium(String value) {
        this.thumbnail_medium = value;
    }

    public int getStats_number_of_comments() {
        return stats_number_of_comments;
    }

    public void setStats_number_of_comments(int value) {
        this.stats_number_of_comments = value;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String value) {
        this.user_name = value;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int value) {
        this.duration = value;
    }

    public String getUser_portrait_medium() {
        return user_portrait_medium;
    }

    public void setUser_portrait_medium(String value) {
        this.user_portrait_medium = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public String getUser_portrait_huge() {
        return user_portrait_huge;
    }

    public void setUser_portrait_huge(String value) {
        this.user_portrait_huge = value;
    }

    public String getUser_portrait_small() {
        return user_portrait_small;
    }

    public void setUser_portrait_small(String value) {
        this.user_portrait_small = value;
    }

    public String getUpload_date() {
        return upload_date;
    }

    public void setUpload_date(String value) {
        this.upload_date = value;
    }

    public String getThumbnail_large() {
        return thumbnail_large;
    }

    public void setThumbnail_large(String value) {
        this.thumbnail_large = value;
    }

    public int getStats_number_of_plays() {
        return stats_number_of_plays;
    }

    public void setStats_number_of_plays(int value) {
        this.stats_number_of_plays = value;
    }

}
