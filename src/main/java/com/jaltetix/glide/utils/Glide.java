package com.jaltetix.glide.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;
import com.jaltetix.glide.models.GlideImage;
import com.jaltetix.glide.utils.customview.GlideView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's numbered Glide instances: 1 loads covers and thumbnails, 2 an issue's resources kept
 * for offline reading. Each number has its own Glide (engine, memory and disk cache, the disk cache
 * in its own folder, so clearing one leaves the other) and its own request manager, so destroying
 * the requests of one number leaves the other's running. Every load honours the server setting.
 */
public final class Glide {

    /** Glide's own default disk cache size. */
    private static final int DISK_CACHE_SIZE = 250 * 1024 * 1024;
    private static final String DISK_CACHE_FOLDER = "glide_disk_cache_";

    /** The managers live as long as the application: started once, never stopped. */
    private static final Lifecycle APPLICATION_LIFECYCLE = listener -> listener.onStart();
    private static final RequestManagerTreeNode NO_DESCENDANTS = Collections::emptySet;

    private static Context sAppContext;
    private static com.bumptech.glide.Glide sRegisteredOn;
    private static final Map<Integer, com.bumptech.glide.Glide> sInstances = new HashMap<>();
    private static final Map<Integer, RequestManager> sManagers = new HashMap<>();

    private Glide() {
    }

    /**
     * The request manager of the numbered instance (1 covers and thumbnails, 2 an issue's
     * resources kept for offline reading).
     */
    public static synchronized RequestManager with(Context context, int instance) {
        com.bumptech.glide.Glide glide = get(context, instance);
        RequestManager manager = sManagers.get(instance);
        if (manager == null) {
            manager = new RequestManager(sAppContext, APPLICATION_LIFECYCLE, NO_DESCENDANTS);
            // A RequestManager always takes Glide's single default instance; it loads through
            // the numbered one instead.
            setField(RequestManager.class, manager, "glide", glide);
            sManagers.put(instance, manager);
        }
        return manager;
    }

    /**
     * The numbered Glide instance itself, e.g. to clear its disk cache.
     */
    public static synchronized com.bumptech.glide.Glide get(Context context, int instance) {
        if (instance != 1 && instance != 2) {
            throw new IllegalArgumentException("No Glide instance " + instance);
        }
        Context appContext = context.getApplicationContext();
        if (appContext != sAppContext) {
            sAppContext = appContext;
            sInstances.clear();
            sManagers.clear();
        }
        registerLoaders(appContext);
        com.bumptech.glide.Glide glide = sInstances.get(instance);
        if (glide == null) {
            // Glide's own disk cache factories share one static cache (the first folder asked
            // for), so each instance builds its own.
            final File folder = new File(appContext.getCacheDir(), DISK_CACHE_FOLDER + instance);
            GlideBuilder builder = new GlideBuilder(appContext).setDiskCache(() -> {
                folder.mkdirs();
                return new DiskLruCacheWrapper(folder, DISK_CACHE_SIZE) { };
            });
            glide = (com.bumptech.glide.Glide) invoke(GlideBuilder.class, builder, "createGlide");
            sInstances.put(instance, glide);
        }
        return glide;
    }

    /**
     * Cancels the target's request and frees what it loaded.
     */
    public static void clear(Target<?> target) {
        com.bumptech.glide.Glide.clear(target);
    }

    /**
     * The application the instances were made for.
     */
    static synchronized Context getAppContext() {
        return sAppContext;
    }

    /**
     * Requests find their model loaders through Glide's default instance, whatever instance loads
     * them, so the app's loaders are registered there.
     */
    private static void registerLoaders(Context appContext) {
        com.bumptech.glide.Glide defaultGlide = com.bumptech.glide.Glide.get(appContext);
        if (defaultGlide != sRegisteredOn) {
            defaultGlide.register(GlideUrl.class, InputStream.class, new ServerUrlLoader.Factory());
            defaultGlide.register(GlideImage.class, InputStream.class, new GlideImageLoader.Factory());
            sRegisteredOn = defaultGlide;
        }
    }

    private static Object invoke(Class<?> type, Object target, String name) {
        try {
            Method method = type.getDeclaredMethod(name);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Glide has no " + name, e);
        }
    }

    private static void setField(Class<?> type, Object target, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Glide has no " + name, e);
        }
    }

    /**
     * Shows a loaded bitmap in a {@link GlideView}, its placeholder then hidden.
     */
    public static class CustomViewTarget extends ViewTarget<GlideView, Bitmap> {

        public CustomViewTarget(GlideView view) {
            super(view);
        }

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            view.setBitmap(resource);
        }
    }
}
