package com.jaltetix.glide.utils;

import android.content.Context;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.data.HttpUrlFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.jaltetix.glide.models.GlideImage;
import com.jaltetix.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Loads a {@link GlideImage}. An image kept on the device is read from its folder when there, and
 * otherwise downloaded into it first (one file a URL), so an issue saved for offline reading opens
 * without network. Other images come straight from the server.
 */
class GlideImageLoader implements StreamModelLoader<GlideImage> {

    @Override
    public DataFetcher<InputStream> getResourceFetcher(GlideImage model, int width, int height) {
        return new Fetcher(model);
    }

    /**
     * The name of the file that keeps a URL's image.
     */
    static String getFileName(String url) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            StringBuilder name = new StringBuilder();
            for (byte b : digest.digest(url.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class Fetcher implements DataFetcher<InputStream> {

        private final GlideImage mImage;
        private volatile HttpUrlFetcher mHttpFetcher;
        private InputStream mStream;

        Fetcher(GlideImage image) {
            mImage = image;
        }

        @Override
        public InputStream loadData(Priority priority) throws Exception {
            mHttpFetcher = ServerUrlLoader.newFetcher(mImage.getImageUrl(), null);
            File storeDir = mImage.getStoreDir(Glide.getAppContext());
            if (storeDir == null) {
                return mHttpFetcher.loadData(priority);
            }
            File file = new File(storeDir, getFileName(mImage.getImageUrl()));
            if (!file.exists()) {
                download(priority, storeDir, file);
            }
            mStream = new FileInputStream(file);
            return mStream;
        }

        /**
         * Writes the image beside the folder first, so a part-written file is never counted or read.
         */
        private void download(Priority priority, File storeDir, File file) throws Exception {
            storeDir.mkdirs();
            if (!storeDir.isDirectory()) {
                throw new IOException("Cannot create " + storeDir);
            }
            // A file of its own for each download, as two requests may fetch the same URL at once.
            File part = File.createTempFile(file.getName(), ".part", storeDir.getParentFile());
            try {
                InputStream in = mHttpFetcher.loadData(priority);
                try (OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16 * 1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                if (!part.renameTo(file) && !file.exists()) {
                    throw new IOException("Cannot keep " + file);
                }
            } finally {
                mHttpFetcher.cleanup();
                if (part.exists()) {
                    part.delete();
                }
            }
        }

        @Override
        public void cleanup() {
            if (mStream != null) {
                try {
                    mStream.close();
                } catch (IOException e) {
                    LogUtils.e("GlideImage stream not closed: " + e.getMessage());
                }
            }
            if (mHttpFetcher != null) {
                mHttpFetcher.cleanup();
            }
        }

        @Override
        public String getId() {
            return mImage.getImageUrl();
        }

        @Override
        public void cancel() {
            HttpUrlFetcher fetcher = mHttpFetcher;
            if (fetcher != null) {
                fetcher.cancel();
            }
        }
    }

    static class Factory implements ModelLoaderFactory<GlideImage, InputStream> {

        @Override
        public ModelLoader<GlideImage, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new GlideImageLoader();
        }

        @Override
        public void teardown() {
            // The loader holds no resources.
        }
    }
}
