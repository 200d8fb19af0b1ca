/*
 * Blurs a bitmap taken from a view's drawing cache, from an ImageView's BitmapDrawable, or given
 * directly. Each constructor captures the bitmap at construction, so later changes to the view are
 * not seen. execute runs Blur.of on a static pool shared by all instances and posts the resulting
 * drawable to the callback through the main looper.
 */
package com.jaltetix.blurry;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BlurTask {

    private Bitmap capture;
    private BlurFactor factor;
    private Callback callback;
    /**
     * Cached pool: threads are created as needed and reused across every BlurTask.
     */
    private static ExecutorService THREAD_POOL = Executors.newCachedThreadPool();
    private Resources res;
    private WeakReference<Context> contextWeakRef;

    /**
     * @param target   the view you want to process
     * @param factor   options
     * @param callback callback ( called in ui thread )
     */
    public BlurTask(View target, BlurFactor factor, Callback callback) {
        // Enabling the cache and destroying the old one first makes getDrawingCache build a fresh
        // high-quality capture.
        target.setDrawingCacheEnabled(true);
        this.res = target.getResources();
        this.factor = factor;
        this.callback = callback;
        target.destroyDrawingCache();
        target.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        capture = target.getDrawingCache();
        contextWeakRef = new WeakReference<>(target.getContext());
    }

    /**
     * @param target   the ImageView you want to process
     * @param factor   options
     * @param callback callback ( called in ui thread )
     */
    public BlurTask(ImageView target, BlurFactor factor, Callback callback) {
        this.res = target.getResources();
        this.factor = factor;
        this.callback = callback;
        if (target.getDrawable() != null) {
            // The drawable must be a BitmapDrawable; any other kind throws ClassCastException
            // here.
            this.capture = ((BitmapDrawable) target.getDrawable()).getBitmap();
            if (capture != null) {
                // Writes the bitmap size into the passed factor object itself, so anything sharing
                // that factor sees the new size.
                this.factor.width = capture.getWidth();
                this.factor.height = capture.getHeight();
                // Set only when a bitmap was found, so execute does nothing for an ImageView
                // without one.
                contextWeakRef = new WeakReference<>(target.getContext());
            }
        }

    }

    /**
     * @param context  the context
     * @param src      source bitmap
     * @param factor   options
     * @param callback callback ( called in ui thread )
     */
    public BlurTask(Context context, Bitmap src, BlurFactor factor, Callback callback) {
        this.res = context.getResources();
        this.factor = factor;
        this.callback = callback;
        this.capture = src;
        contextWeakRef = new WeakReference<>(context);
    }


    /**
     * Start blur the Bitmap pass in constructor
     */
    public void execute() {
        THREAD_POOL.execute(new Runnable() {
            @Override
            public void run() {
                // Without a context reference no blur is done and the callback is never called.
                if (contextWeakRef != null) {
                    Context context = contextWeakRef.get();
                    final BitmapDrawable bitmapDrawable = new BitmapDrawable(res, Blur.of(context, capture, factor));
                    // 0xff is full opacity.
                    bitmapDrawable.setAlpha(0xff);
                    // With no callback the blur still runs but the result is discarded.
                    if (callback != null)
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                callback.done(bitmapDrawable);
                            }
                        });
                }
            }
        });
    }

    public interface Callback {
        void done(BitmapDrawable bitmapDrawable);
    }
}
