// Stand-in for Glide's RequestOptions under its short name: the default options (a()); they change nothing here.
package com.bumptech.glide.f;

public class e {

    public static e a() {
        return new e();
    }
}
