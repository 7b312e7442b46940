// Stand-in for Glide's Target: the type a listener is told of (the stand-in passes null).
package com.bumptech.glide.request.target;

public interface Target<R> {
}
