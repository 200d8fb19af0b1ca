/*
 * Central constants: string keys and path segments, layout counts, ratios, request codes and tab
 * and dialog indexes, plus source-only annotations that let lint restrict int and String
 * parameters to the listed values.
 */
package com.jaltetix.constants;

import android.support.annotation.IntDef;
import android.support.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class JaltetixConsts {

    /**
     * Not final, so unlike the constants around it this one can be reassigned at runtime.
     */
    public static String DIRECTION_FROM = "DIRECTION_FROM";
    public static final String MENU_POSITION = "CONTENT_TAG";
    public static final String TAB_POSITION = "TAB_POSITION";

    /**
     * Both prefixes end with a dot, so an appended suffix becomes the last segment directly.
     */
    public static final String JALTETIX_BUY_SUBSCRIPTION_PREFIX = "com.jaltetix.jaltetix.subscription.";
    public static final String JALTETIX_BUY_ISSUE_PREFIX = "com.jaltetix.jaltetix.single.";

    public static final String SINGLE_SPREAD = "single_spread";
    public static final String DOUBLE_SPREAD = "double_spread";
    public static final String PATH_XML_INFO = "xml";
    public static final String PATH_IMAGES_RESOURCES = "resources";
    public static final String PATH_IMAGES_GENERAL = "general";
    public static final int PHONE_COLUMN_COUNT = 4;
    public static final int THUMBNAIL_COUNT_TAB_LANDSCAPE = 3;
    public static final int THUMBNAIL_COUNT_TAB_PORTRAIT = 2;
    public static final int THUMBNAIL_COUNT_PHONE_LANDSCAPE = 2;
    public static final int THUMBNAIL_COUNT_PHONE_PORTRAIT = 1;
    public static final int THUMBNAIL_LIST_STEP_COUNT = 1;
    public static final int TAB_COLUMN_COUNT = 5;
    public static final int EXPLORE_MAGAZINE_LOAD_MAX_COUNT = 150;
    public static final int THUMBNAIL_LIST_ITEM_HEIGHT = 400;
    public static final int JSON_CONVERTER = 1;
    public static final int XML_CONVERTER = 2;
    public static final int STRING_CONVERTER = 3;
    public static final long SEARCH_TIMEOUT_TIME_MILLI = 1000;
    /**
     * The product is computed in int arithmetic as 134,217,728, which fits in an int, and only
     * then widened to double.
     */
    public static final double BORDER_HEAP_SIZE = 1024 * 1024 * 128;
    public static final int FEATURED_LOAD_MAGAZINES_COUNT = 10;
    public static final float PORTRAIT_VALIDATION_DIALOG_W_P = 0.5f;
    public static final float SETTINGS_PORTRAIT_DIALOG_W_P = 0.65f;
    public static final float SETTINGS_LANDSCAPE_DIALOG_W_P = 0.5f;
    public static final int DIALOG_HEIGHT_DIFF = 30;
    public static final int EXPLORE_COLUMN_COUNT = 2;
    /**
     * TwitterAuthenticateTask passes this as the request code to startActivityForResult when
     * opening OAuthActivity, so results carrying 3 belong to that flow.
     */
    public static final int TWITTER_REQUEST_CODE = 3;
    public static final int MAGAZINE_READER = 0;
    public static final int MAGAZINE_SHARE = 1;
    public static final int TAB_EXPLORE_SUB_CATEGORY_PORTRAIT = 3;
    public static final int TAB_EXPLORE_SUB_CATEGORY_LANDSCAPE = 4;

    public static final int GREEN_DIALOG = 0;
    public static final int RED_DIALOG = 1;
    public static final int BLUE_DIALOG = 2;

    /**
     * Read by LoadMyLibraryMagazinesTask: 0 returns the merged full list, 1 only the magazines
     * stored on this device.
     */
    public static final int MY_LIBRARY_ALL = 0;
    public static final int MY_LIBRARY_ON_THIS_DEVICE = 1;

    /**
     * SOURCE retention drops the annotation after compilation; it only lets lint flag ints other
     * than 0 and 1 where it is applied, such as the task constructor.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({MY_LIBRARY_ALL, MY_LIBRARY_ON_THIS_DEVICE})
    public @interface LibraryTabIndexes {
    }


    @Retention(RetentionPolicy.SOURCE)
    @IntDef({XML_CONVERTER, STRING_CONVERTER, JSON_CONVERTER})
    public @interface RemoteApiTypes {
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({XML_CONVERTER, STRING_CONVERTER, JSON_CONVERTER})
    public @interface Prefixes {
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({GREEN_DIALOG, RED_DIALOG, BLUE_DIALOG})
    public @interface DialogType {
    }


    /**
     * Restricts annotated String parameters to the three directory names "general", "resources"
     * and "xml".
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({PATH_IMAGES_GENERAL, PATH_IMAGES_RESOURCES, PATH_XML_INFO})
    public @interface DirectoryNames {
    }
}
