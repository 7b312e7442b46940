/*
 * A uniform scale followed by a translation, mapping content coordinates to display coordinates as
 * dx + s·x. The constructors fit content into a display without changing its aspect ratio and
 * center it along the axis that has space left over.
 */
package com.callenex.icarsdk.utils;

import android.graphics.PointF;

public class DisplayTransform {
    public float dx;
    public float dy;
    public float s;

    public DisplayTransform(float dx, float dy, float s) {
        this.dx = dx;
        this.dy = dy;
        this.s = s;
    }

    public DisplayTransform(float contentWidth, float contentHeight, float displayWidth, float displayHeight) {
        float ratioContent = contentWidth / contentHeight;
        float ratioDisplay = displayWidth / displayHeight;

        // Content 200x100 on a 100x100 display gives ratio 2 > 1, so s = 0.5, dx = 0 and dy = (100
        // - 50) / 2 = 25.
        if (ratioContent > ratioDisplay) {
            s = displayWidth / (float)contentWidth;
            dx = 0;
            dy = (displayHeight - s * contentHeight) / 2;
        } else {
            s = displayHeight / (float)contentHeight;
            dy = 0;
            dx = (displayWidth - s * contentWidth) / 2;
        }
    }

    public DisplayTransform(float contentWidth, float contentHeight, float displayWidth, float displayHeight, float paddingRatio) {
        // Fits into the display shrunk by paddingRatio on each side, then shifts by that margin; a
        // ratio of 0.1 uses the central 80% of each dimension.
        DisplayTransform transform = new DisplayTransform(contentWidth, contentHeight, (1f - 2 * paddingRatio) * displayWidth, (1 - 2 * paddingRatio) * displayHeight);

        dx = transform.dx + paddingRatio * displayWidth;
        dy = transform.dy + paddingRatio * displayHeight;
        s = transform.s;
    }

    public PointF Apply(PointF pt) {
        return new PointF(dx + s * pt.x, dy + s * pt.y);
    }

    public DisplayTransform Concat(DisplayTransform transform) {
        // The result applies the argument first, then this transform.
        return new DisplayTransform(dx + transform.dx * s, dy + transform.dy * s, s * transform.s);
    }

    public DisplayTransform Inverse() {
        // Undoes Apply; a zero s yields infinite or NaN fields.
        return new DisplayTransform(-dx / s, -dy / s, 1f / s);
    }
}
