/*
 * Each load starts its own thread, which opens the URL, decodes the body with BitmapFactory and
 * posts the bitmap to the main looper, because views may only be changed there.
 */
package com.gallarel.two.vpn.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads an image off the main thread and sets it on a view on the main thread:
 * from(url).load(imageView).
 */
public class ImageLoader {

    private String url;

    public ImageLoader from(String url) {
        this.url = url;
        return this;
    }

    public void load(final ImageView imageView) {
        // Copied so that a from() call for the next image doesn't change the address of a load
        // already started.
        final String url = this.url;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    // A failed download is only logged, and the view keeps its old image.
                    Log.d("ImageLoader", url, e);
                }
            }
        }).start();
    }
}
