package com.jaltetix.data.magazinedata;

/**
 * A width and height in pixels, as MagazineUtils.getMagazineOptimalSize computes them for a cover
 * or thumbnail.
 */
public class MagazineSize {

    private final int mMagazineWidth;
    private final int mMagazineHeight;

    public MagazineSize(int magazineWidth, int magazineHeight) {
        mMagazineWidth = magazineWidth;
        mMagazineHeight = magazineHeight;
    }

    public int getMagazineWidth() {
        return mMagazineWidth;
    }

    public int getMagazineHeight() {
        return mMagazineHeight;
    }
}
