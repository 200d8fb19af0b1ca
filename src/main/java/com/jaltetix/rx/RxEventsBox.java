/*
 * Two bus event types that each just carry a callback: ReceiverEvent's getter accepts a screenshot
 * Bitmap, while PostUpdateEvent's getter supplies one.
 */
package com.jaltetix.rx;

import android.graphics.Bitmap;

public class RxEventsBox {

    public static class ReceiverEvent {

        public interface IGetter {
            void setScreenShot(Bitmap screenShot);
        }

        public IGetter mGetter;

        public ReceiverEvent(IGetter getter) {
            mGetter = getter;
        }
    }

    public static class PostUpdateEvent {

        public interface IGetter {
            Bitmap getScreenShot();
        }

        public IGetter mGetter;

        public PostUpdateEvent(IGetter getter) {
            mGetter = getter;
        }
    }

}
