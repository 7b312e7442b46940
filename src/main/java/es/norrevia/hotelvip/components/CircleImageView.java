/*
 * Paints a filled circle behind the image, in the colour given to setFillColor.
 */
package es.norrevia.hotelvip.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn over a circle of the fill colour.
 */
public class CircleImageView extends ImageView {

	private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFillColor(int color) {
		fill.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Drawn before super.onDraw so the image lies on top; the radius is half the shorter side,
		// so a 100 by 60 view gets a circle of radius 30 centred at (50, 30).
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, fill);
		super.onDraw(canvas);
	}
}
