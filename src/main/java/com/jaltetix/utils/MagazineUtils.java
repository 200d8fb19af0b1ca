package com.jaltetix.utils;

import android.text.TextUtils;

import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.data.magazinedata.MagazineSize;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Rules about an issue: whether it must still be paid for (then only its preview pages can be
 * read), whether its set can be subscribed to, which pages the preview holds, and the size an issue
 * takes in a box.
 */
public final class MagazineUtils {

    private static final String SUBSCRIPTION_STATUS_PAID = "paid";

    private MagazineUtils() {
    }

    /**
     * True when the issue has an in-app price and its id is not among the bought ids (null means
     * nothing is bought). A free issue is never payable.
     */
    public static boolean isIssuePayable(Magazine magazine, Set<String> boughtIds) {
        return magazine.getInAppPrice() > 0
                && (boughtIds == null || !boughtIds.contains(magazine.getId()));
    }

    /**
     * True when the issue's set is sold by subscription ("paid") and is not among the subscribed
     * set ids (null means no subscription).
     */
    public static boolean isMagazineSubscribable(Magazine magazine, Set<String> subscribedSetIds) {
        return SUBSCRIPTION_STATUS_PAID.equals(magazine.getSubscriptionStatus())
                && (subscribedSetIds == null || !subscribedSetIds.contains(magazine.getSetID()));
    }

    /**
     * Parses the preview pages of an issue, comma-separated 0-based page positions such as
     * "0,1,2", keeping their order. Entries that are not numbers are skipped. Null when the issue
     * names no preview page.
     */
    public static List<Integer> getPreviewPagePositions(String previewPages) {
        if (TextUtils.isEmpty(previewPages)) {
            return null;
        }
        List<Integer> positions = new ArrayList<>();
        for (String entry : previewPages.split(",")) {
            String position = entry.trim();
            if (position.isEmpty()) {
                continue;
            }
            try {
                positions.add(Integer.parseInt(position));
            } catch (NumberFormatException e) {
                LogUtils.e("Preview page position is not a number: " + position);
            }
        }
        return positions.isEmpty() ? null : positions;
    }

    /**
     * Whether a Huffington issue is one of the newer issues, whose pages the reader crops: those
     * carry a volume label.
     */
    public static boolean isHuffingtonNewIssues(String volume) {
        return !TextUtils.isEmpty(volume);
    }

    /**
     * Scales a magazine of magazineWidth x magazineHeight, keeping its aspect ratio, to fit inside
     * (fitInside true) or to cover (false) a box of width x height. A magazine without a size
     * takes the box.
     */
    public static MagazineSize getMagazineOptimalSize(int width, int height, int magazineWidth,
                                                      int magazineHeight, boolean fitInside) {
        if (magazineWidth <= 0 || magazineHeight <= 0) {
            return new MagazineSize(width, height);
        }
        float scaleX = width / (float) magazineWidth;
        float scaleY = height / (float) magazineHeight;
        float scale = fitInside ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY);
        return new MagazineSize(Math.round(magazineWidth * scale), Math.round(magazineHeight * scale));
    }
}
