/*
 * Loads row thumbnails without blocking the UI thread. DisplayImage records the URL each view last
 * asked for, serves a cached bitmap directly, and otherwise queues a download on a pool of five
 * threads. getBitmap reads the whole response into memory, decodes only its bounds, then decodes
 * it at a power-of-two sample size. The result is cached by URL and posted to the main looper,
 * where the view-to-URL map decides whether the view still wants it.
 */
package com.zallevio.radiosargentina;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows no_image at once, downloads the image on a background thread, scales it down towards
 * size, keeps it in memory by URL and sets it on the UI thread if the view still waits for it.
 */
public class ImageLoader {

    /**
     * Pool threads write and the UI thread reads this map, hence the synchronized wrapper.
     */
    private final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    /**
     * Weak keys let recycled or dropped views be collected without explicit removal; each value is
     * the latest URL requested for that view.
     */
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * At most five downloads run at once; further tasks wait in the executor's queue.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(5);
    private final Handler handler;
    private final int size;

    public ImageLoader(Context context, int size) {
        // Bound to the main looper, so the posted setImageBitmap runs on the UI thread.
        this.handler = new Handler(context.getMainLooper());
        this.size = size;
    }

    public void DisplayImage(final String url, final ImageView imageView) {
        // Recorded before the cache check, so any download still pending for this view's earlier
        // URL is ignored when it arrives.
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        imageView.setImageResource(R.drawable.no_image);
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bmp = getBitmap(url);
                // A failed load leaves the placeholder and caches nothing, so the next
                // DisplayImage for this URL tries again.
                if (bmp == null) {
                    return;
                }
                memoryCache.put(url, bmp);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // La vista pudo ser reciclada para otra imagen
                        if (url.equals(imageViews.get(imageView))) {
                            imageView.setImageBitmap(bmp);
                        }
                    }
                });
            }
        });
    }

    private Bitmap getBitmap(String url) {
        try {
            InputStream is = new URL(url).openStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            is.close();
            byte[] data = bytes.toByteArray();

            // Tamaño original, luego la escala en potencia de 2 mas cercana a size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, o);
            int scale = 1;
            // Doubles while both halved sides stay at least size. With size 70 and a 300x300
            // image: 150 ≥ 70 gives 2, 75 ≥ 70 gives 4, 37 < 70 stops, so about 75x75 is decoded.
            while (o.outWidth / scale / 2 >= size && o.outHeight / scale / 2 >= size) {
                scale *= 2;
            }
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            return BitmapFactory.decodeByteArray(data, 0, data.length, o2);
        } catch (IOException e) {
            Log.e("ImageLoader", "Error cargando " + url, e);
            return null;
        }
    }
}
