package com.jaltetix.glide.utils;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.data.HttpUrlFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.jaltetix.factory.ServerConfig;

import java.io.InputStream;

/**
 * Loads image URLs the way the app's Retrofit calls go: through {@link ServerConfig#rewrite}, so the
 * server setting points every host the app names at its server. Glide's String, Uri and URL models
 * all end in this loader.
 */
class ServerUrlLoader implements StreamModelLoader<GlideUrl> {

    @Override
    public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
        return newFetcher(model.toStringUrl(), model);
    }

    /**
     * A fetcher for the URL as the server setting maps it, with the model's headers.
     */
    static HttpUrlFetcher newFetcher(String url, GlideUrl headersFrom) {
        String target = ServerConfig.rewrite(url);
        if (headersFrom == null) {
            return new HttpUrlFetcher(new GlideUrl(target));
        }
        return new HttpUrlFetcher(new GlideUrl(target, headersFrom::getHeaders));
    }

    static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {

        @Override
        public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new ServerUrlLoader();
        }

        @Override
        public void teardown() {
            // The loader holds no resources.
        }
    }
}
