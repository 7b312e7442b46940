// Stand-in for Glide's RequestManager: starts a request for a resource id, a URL or a Bitmap.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;

public class RequestManager {

    private final Context context;

    RequestManager(Context context) {
        this.context = context;
    }

    public RequestBuilder load(Integer resourceId) {
        return new RequestBuilder(context, resourceId);
    }

    public RequestBuilder load(String url) {
        return new RequestBuilder(context, url);
    }

    public RequestBuilder load(Bitmap bitmap) {
        return new RequestBuilder(context, bitmap);
    }
}
