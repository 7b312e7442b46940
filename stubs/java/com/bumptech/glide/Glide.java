// Stand-in for Glide: loads a drawable resource id or an http URL into an ImageView.
package com.bumptech.glide;

import android.content.Context;

public class Glide {

    public static RequestManager with(Context context) {
        return new RequestManager(context);
    }
}
