/*
 * Holds one process-wide Volley request queue and an image loader whose in-memory cache keeps
 * recently used bitmaps by URL. getInstance creates the single instance on its first call, and the
 * queue is created lazily from the application context.
 */
package com.britetro.alwan.utils2;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class VolleySingleton {

    private static VolleySingleton instance;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private static Context appContext;

    /**
     * appContext is assigned before getRequestQueue runs because the queue is created from it.
     */
    private VolleySingleton(Context context) {
        appContext = context;
        requestQueue = getRequestQueue();

        imageLoader = new ImageLoader(requestQueue,
                new  ImageLoader.ImageCache() {
                    // LruCache counts entries by default, so 20 is a number of bitmaps, not bytes.
                    private final LruCache<String, Bitmap>
                            bitmapCache = new LruCache<String, Bitmap>(20);

                    public Bitmap getBitmap(String url) {
                        return bitmapCache.get(url);
                    }

                    public void putBitmap(String url, Bitmap bitmap) {
                        bitmapCache.put(url, bitmap);
                    }
                });
    }

    /**
     * Only the first caller's context is stored; contexts passed on later calls are ignored.
     */
    public static synchronized VolleySingleton getInstance(Context context) {
        if (instance == null)
            instance = new VolleySingleton(context);
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }


}
