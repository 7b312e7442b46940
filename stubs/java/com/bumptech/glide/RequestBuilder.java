// Stand-in for Glide's RequestBuilder: a resource id is set at once; a URL is fetched and decoded on a pool
// thread and set on the main thread; a Bitmap is set at once; a missing model or a failed fetch leaves the view
// empty. A request listener hears of the fetched image (and may take it over by answering true) or of the failure.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RequestBuilder {

    private final Context context;
    private final Object model;
    private RequestListener<Drawable> listener;

    RequestBuilder(Context context, Object model) {
        this.context = context;
        this.model = model;
    }

    public RequestBuilder listener(RequestListener<Drawable> listener) {
        this.listener = listener;
        return this;
    }

    public RequestBuilder apply(RequestOptions options) {
        return this;
    }

    public void into(final ImageView view) {
        view.setImageDrawable(null);
        if (model instanceof Integer && (Integer) model != 0) {
            view.setImageResource((Integer) model);
        } else if (model instanceof Bitmap) {
            view.setImageBitmap((Bitmap) model);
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
                            if (!url.equals(view.getTag())) return;
                            if (bitmap == null) {
                                if (listener != null) listener.onLoadFailed(new GlideException("Load failed for " + url), url, null, true);
                                return;
                            }
                            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                            if (listener == null || !listener.onResourceReady(drawable, url, null, DataSource.REMOTE, true)) {
                                view.setImageDrawable(drawable);
                            }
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
