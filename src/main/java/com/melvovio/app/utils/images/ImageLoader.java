/*
 * Each load starts a new thread that opens the URL, decodes the stream into a bitmap and hands it
 * to the activity's UI thread to set on the view. Any failure is only logged, together with the
 * URL.
 */
package com.melvovio.app.utils.images;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads an image off the main thread and shows it in the view.
 */
public class ImageLoader {

    private final Activity activity;

    public ImageLoader(Activity activity) {
        this.activity = activity;
    }

    public void load(final String url, final ImageView view) {
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                // decodeStream gives null for data it cannot decode, and setImageBitmap then
                // receives that null.
                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                activity.runOnUiThread(() -> view.setImageBitmap(bitmap));
            } catch (Exception e) {
                Log.e("ImageLoader", url, e);
            }
        }).start();
    }
}
