package com.jaltetix.qozix.tileview.active.active2;

import android.graphics.Matrix;

import com.jaltetix.data.magazinedata.activedata.ActiveDataParent;
import com.jaltetix.qozix.tileview.detail.DetailLevel;
import com.jaltetix.qozix.tileview.detail.DetailManager;

/**
 * Places an active item on the page: turns its "mask" (shape corners) and "matrix" (scale, skew,
 * centre) strings, given in page units, into a shape size and a Matrix in the unscaled pixels of
 * the detail level. The second page of a spread (page index 2) is shifted by one page width.
 */
public class ActiveLayer2 {

    private final float[] mMatrixValues;
    private final float mFactor;
    private final int mPageOffset;
    private final int mShapeWidth;
    private final int mShapeHeight;

    public ActiveLayer2(ActiveDataParent activeData, DetailManager detailManager) {
        mMatrixValues = split(activeData.getMatrix());
        float[] mask = split(activeData.getMask());

        // A level with a second page pattern spans two pages, so one page gets half the width.
        DetailLevel level = detailManager.getCurrentDetailLevel();
        int pageZoomWidth = (level != null && level.getPatternLeftPage() != null) ? detailManager.getWidth() / 2 : detailManager.getWidth();
        mFactor = (float) pageZoomWidth / detailManager.getPageWidth();
        mPageOffset = activeData.getPageIndex() == 2 ? pageZoomWidth : 0;

        mShapeWidth = (int) ((Math.abs(mask[0]) + Math.abs(mask[4])) * mFactor);
        mShapeHeight = (int) ((Math.abs(mask[1]) + Math.abs(mask[5])) * mFactor);
    }

    private static float[] split(String row) {
        String[] strings = row.split(",");
        float[] values = new float[strings.length];
        for (int i = 0; i < strings.length; i++) {
            values[i] = Float.parseFloat(strings[i].trim());
        }
        return values;
    }

    /**
     * The matrix that draws the shape (0,0 to shape size) at its place on the page. Given an image
     * size, the image is first stretched onto the shape.
     *
     * @param offsetX    extra horizontal shift in detail pixels
     * @param imageWidth width of an image to fit onto the shape, or 0 to draw the shape itself
     * @param imageHeight height of that image, or 0
     */
    public Matrix loadMatrix(int offsetX, int imageWidth, int imageHeight) {
        // Row-major scaleX, skewX, transX / skewY, scaleY, transY, as the media elements read the
        // matrix string; only the centre is in page units.
        float[] values = {
                mMatrixValues[0], mMatrixValues[3], mMatrixValues[4] * mFactor + mPageOffset + offsetX,
                mMatrixValues[2], mMatrixValues[1], mMatrixValues[5] * mFactor,
                0, 0, 1};
        Matrix matrix = new Matrix();
        matrix.setValues(values);
        // The matrix string gives the centre of the shape.
        matrix.preTranslate(-mShapeWidth / 2f, -mShapeHeight / 2f);
        if (imageWidth > 0 && imageHeight > 0) {
            matrix.preScale((float) mShapeWidth / imageWidth, (float) mShapeHeight / imageHeight);
        }
        return matrix;
    }

    public int getShapeWidth() {
        return mShapeWidth;
    }

    public int getShapeHeight() {
        return mShapeHeight;
    }
}
