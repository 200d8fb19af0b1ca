/*
 * Builds a blur in two stages: Composer gathers radius, sampling, colour and the async flag into
 * one BlurFactor, and capture fills in the bitmap's size and hands that same factor object to a
 * BitmapComposer, which draws the result into the view. Because the factor object is shared rather
 * than copied, options set on the Composer after capture still reach the BitmapComposer.
 */
package com.jaltetix.blurry;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Shows a blurred copy of a bitmap in an ImageView:
 * {@code Blurry.with(ctx).radius(25).sampling(1).color(c).async().capture(bitmap).bmpInto(view)}.
 */
public class Blurry {

    private Blurry() {
    }

    public static Composer with(Context context) {
        return new Composer(context);
    }

    /**
     * Collects the blur options.
     */
    public static class Composer {

        private final Context mContext;
        private final BlurFactor mFactor = new BlurFactor();
        private boolean mAsync;

        Composer(Context context) {
            mContext = context;
        }

        /**
         * Not checked here; Blur.of treats a negative radius as 0 and a sampling below 1 as 1.
         */
        public Composer radius(int radius) {
            mFactor.radius = radius;
            return this;
        }

        public Composer sampling(int sampling) {
            mFactor.sampling = sampling;
            return this;
        }

        public Composer color(int color) {
            mFactor.color = color;
            return this;
        }

        /**
         * Blurs off the calling thread; the result is shown on the main thread.
         */
        public Composer async() {
            mAsync = true;
            return this;
        }

        public BitmapComposer capture(Bitmap bitmap) {
            // The output size is derived from these: with sampling 2, a 400×300 bitmap is blurred
            // at 200×150.
            mFactor.width = bitmap.getWidth();
            mFactor.height = bitmap.getHeight();
            return new BitmapComposer(mContext, bitmap, mFactor, mAsync);
        }
    }

    /**
     * Blurs the captured bitmap into a view.
     */
    public static class BitmapComposer {

        private final Context mContext;
        private final Bitmap mBitmap;
        private final BlurFactor mFactor;
        private final boolean mAsync;

        BitmapComposer(Context context, Bitmap bitmap, BlurFactor factor, boolean async) {
            mContext = context;
            mBitmap = bitmap;
            mFactor = factor;
            mAsync = async;
        }

        public void bmpInto(final ImageView target) {
            if (mAsync) {
                // The view's setImageDrawable is passed on as the callback that receives the
                // result.
                new BlurTask(mContext, mBitmap, mFactor, target::setImageDrawable).execute();
            } else {
                // Otherwise the whole blur runs on the calling thread before the drawable is set.
                target.setImageDrawable(new BitmapDrawable(mContext.getResources(),
                        Blur.of(mContext, mBitmap, mFactor)));
            }
        }
    }
}
