// Stand-in for Glide's RequestBuilder: a resource id is set at once; a URL is fetched and decoded on a pool
// thread and set on the main thread; a missing model or a failed fetch leaves the view empty.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RequestBuilder {

    private final Context context;
    private final Object model;

    RequestBuilder(Context context, Object model) {
        this.context = context;
        this.model = model;
    }

    public void into(final ImageView view) {
        view.setImageDrawable(null);
        if (model instanceof Integer && (Integer) model != 0) {
            view.setImageResource((Integer) model);
        } else if (model instanceof String) {
            final String url = (String) model;
            view.setTag(url);
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = fetch(url);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // A later request for the same view wins over this one.
                            if (bitmap != null && url.equals(view.getTag())) view.setImageBitmap(bitmap);
                        }
                    });
                }
            });
        }
    }

    private static Bitmap fetch(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.w("Glide", "Load failed for " + url + ": " + e);
            return null;
        }
    }
}
