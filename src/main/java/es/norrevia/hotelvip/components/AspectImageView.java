/*
 * Lets a caller fix an image's shape: after ImageView has measured, the height is replaced by the
 * width times the ratio set.
 */
package es.norrevia.hotelvip.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose height follows its width: height = width * aspect ratio (no ratio: as ImageView).
 */
public class AspectImageView extends ImageView {

	private float aspectRatio;

	public AspectImageView(Context context) {
		super(context);
	}

	public AspectImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAspectRatio(float aspectRatio) {
		this.aspectRatio = aspectRatio;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Only ratios above 0 apply, so the default 0 keeps ImageView's own size; for example,
		// width 400 at ratio 0.75 gives height 300.
		if (aspectRatio > 0) {
			int width = getMeasuredWidth();
			setMeasuredDimension(width, Math.round(width * aspectRatio));
		}
	}
}
