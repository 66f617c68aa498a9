package android.support.v4.lib12.extended;

import android.content.Context;
import android.support.v4.lib12.helper.AspectRatioMeasurer;
import android.view.TextureView;

/**
 * A TextureView measured like SurfaceViewEx: once the aspect ratio is set it keeps that ratio
 * inside the measure specs. Under wrap_content it grows no larger than the video's own size.
 */
public class TextureViewEx extends TextureView {
	private AspectRatioMeasurer measurer;
	private int videoWidth;
	private int videoHeight;

	public TextureViewEx(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(measurer != null) {
			measurer.measure(atMost(widthMeasureSpec, videoWidth), atMost(heightMeasureSpec, videoHeight));
			setMeasuredDimension(measurer.getMeasuredWidth(), measurer.getMeasuredHeight());
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private static int atMost(int measureSpec, int videoSize) {
		if (videoSize > 0 && MeasureSpec.getMode(measureSpec) == MeasureSpec.AT_MOST && MeasureSpec.getSize(measureSpec) > videoSize)
			return MeasureSpec.makeMeasureSpec(videoSize, MeasureSpec.AT_MOST);
		return measureSpec;
	}

	public void setAspectRatio(double aspectRatio) {
		measurer = new AspectRatioMeasurer(aspectRatio);
		requestLayout();
	}

	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}

	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}
}
