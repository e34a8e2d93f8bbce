/*
 * Gives the plug-in its own Volley request queue and image loader behind the host's IHttpManager
 * interface. Requests go straight into the queue, and image lookups first check an LRU memory
 * cache of bitmaps and only go to the queue when the cache has no entry. One instance holds one
 * queue and one cache for as long as it lives.
 */
package com.obsatec.tabnews.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.Volley;
import com.obsatec.tabnews.MainApplication;
import com.qihoo.haosou.plugin.bridge.IHttpManager;

/**
 * The plug-in's own HTTP manager, used when the host gives none: one Volley queue, and an image
 * loader that keeps bitmaps in memory.
 */
public class ImageLoaderHelper implements IHttpManager {
    private final RequestQueue mRequestQueue;
    private final ImageLoader mImageLoader;

    public ImageLoaderHelper() {
        mRequestQueue = Volley.newRequestQueue(MainApplication.getInstance());
        // An eighth of the heap, counted in kilobytes.
        final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes are counted in kilobytes, the same unit as the limit, so the cache drops
                // the least recently used bitmaps once the total passes it.
                return bitmap.getByteCount() / 1024;
            }
        };
        // The ImageLoader looks in this cache before it sends a request and stores each decoded
        // bitmap here.
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    @Override
    public void addToRequestQueue(Request<?> request) {
        mRequestQueue.add(request);
    }

    @Override
    public ImageContainer get(String url, ImageListener listener) {
        // Volley's ImageLoader must be called on the main thread, and a cached bitmap is handed to
        // the listener at once.
        return mImageLoader.get(url, listener);
    }
}
