/*
 * Checks the Blurry image blur in two ways. The first is the async builder path, which blurs a
 * captured bitmap and sets the result on an ImageView. The second calls Blur.of directly with a
 * hand-filled BlurFactor. Native graphics mode gives real pixel data, so averages across a sharp
 * edge can be measured.
 */
package com.jaltetix.blurry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The blurred backgrounds: a sharp edge comes out averaged, the colour laid over it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlurTest {

    @Test
    public void asyncBlurAveragesAcrossEdgeAndShowsInView() throws Exception {
        // Left half black, right half white.
        Bitmap source = Bitmap.createBitmap(20, 4, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.WHITE);
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 4; y++) {
                source.setPixel(x, y, Color.BLACK);
            }
        }
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        // Radius 3, sampling 1 and a transparent colour mean no downscale and no tint, so only the
        // blur changes the pixels.
        Blurry.with(view.getContext()).radius(3).sampling(1).color(Color.TRANSPARENT).async()
                .capture(source).bmpInto(view);
        // Polls up to 100 times at 20 ms for the drawable, idling the main looper so the async
        // result can be set on the view.
        for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        Bitmap blurred = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(20, blurred.getWidth());
        // Column 10 is the first white one; averaging with black neighbours pulls its red value
        // below 255.
        int atEdge = Color.red(blurred.getPixel(10, 2));
        assertTrue("edge averaged: " + atEdge, atEdge > 60 && atEdge < 200);
        assertTrue(Color.red(blurred.getPixel(9, 2)) < atEdge);
        // Columns 0 and 19 lie 9 pixels from the edge, beyond radius 3, so they stay pure black
        // and pure white.
        assertEquals(0, Color.red(blurred.getPixel(0, 2)));
        assertEquals(255, Color.red(blurred.getPixel(19, 2)));
    }

    @Test
    public void blurLaysColourOverAndSamplesDown() {
        Bitmap source = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.WHITE);
        BlurFactor factor = new BlurFactor();
        factor.width = 8;
        factor.height = 8;
        // Sampling 2 halves each side, so 8 by 8 becomes 4 by 4, as the width check below shows.
        factor.sampling = 2;
        // Half-opaque black. Blurring all-white changes nothing, so only this overlay can darken
        // the image: over 255 it gives a red value near 127, inside the 100..150 check.
        factor.color = Color.argb(128, 0, 0, 0);

        Bitmap blurred = Blur.of(RuntimeEnvironment.getApplication(), source, factor);
        assertEquals(4, blurred.getWidth());
        int red = Color.red(blurred.getPixel(2, 2));
        assertTrue("darkened: " + red, red > 100 && red < 150);
    }
}
