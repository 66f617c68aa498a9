/*
 * A SurfaceView whose measured size comes from an AspectRatioMeasurer once setAspectRatio has been
 * called, and from the standard SurfaceView measuring until then.
 */
package android.support.v4.lib12.extended;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.lib12.helper.AspectRatioMeasurer;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewEx extends SurfaceView {
	private AspectRatioMeasurer measurer;
	private Canvas screenshotCanvas;

	public SurfaceViewEx(Context context) {
		super(context);
	}

	public SurfaceViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SurfaceViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Without a measurer, measuring falls back to SurfaceView's default.
		if(measurer != null) {
			measurer.measure(widthMeasureSpec, heightMeasureSpec);
			setMeasuredDimension(measurer.getMeasuredWidth(), measurer.getMeasuredHeight());
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setAspectRatio(double aspectRatio) {
		// Each call builds a new measurer, and requestLayout makes onMeasure run again so the new
		// ratio takes effect.
		measurer = new AspectRatioMeasurer(aspectRatio);
		requestLayout();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
}
