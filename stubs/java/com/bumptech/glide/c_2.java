// Stand-in for Glide under its short name: b(Context) = with.
package com.bumptech.glide;

import android.content.Context;

public class c_2 {

    public static RequestManager b(Context context) {
        return Glide.with(context);
    }
}
