/*
 * Builds request URLs: one for the page thumbnail service with a fixed height and count, and two
 * that fill placeholder tokens in a given template.
 */
package com.jaltetix.utils;

public class UrlParserUtils {

    public static String thumbnailUrlParser(String ID, int start, long currentTime) {
        int MAGAZINE_HEIGHT_TO_THUMBNAIL		= 400;
        int MAGAZINE_NUM_TO_LOAD_THUMBNAIL 		= 1;

        // currentTime becomes a keyless final query segment. For example, ID "5", start 3 and time
        // 42 end in ...&start=3&num=1&42.
        return "https://www.jaltetix.com/Frontend/WebService/pageThumbnailList.php?" +
                "mID="+ID+
                "&height="+MAGAZINE_HEIGHT_TO_THUMBNAIL+
                "&start="+start+
                "&num="+MAGAZINE_NUM_TO_LOAD_THUMBNAIL+
                "&"+currentTime;
    }

    public static String topCategoryUrlParser(String url, String topkey, String catFilter, String resultsPerPage){
        // String.replace swaps every occurrence. A token missing from the template leaves it
        // unchanged, and a null argument throws.
        url = url.replace("%top_key%", topkey);
        url = url.replace("%type%", catFilter);
        url = url.replace("%size%", resultsPerPage);
        return url;
    }

    public static String subCategoryUrlParser(String url, String topkey, String subkey, String catFilter, String resultsPerPage){
        url = url.replace("%top_key%", topkey);
        url = url.replace("%sub_key%", subkey);
        url = url.replace("%type%", catFilter);
        url = url.replace("%size%", resultsPerPage);
        return url;
    }

}
