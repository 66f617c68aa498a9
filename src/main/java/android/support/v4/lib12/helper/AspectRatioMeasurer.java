/*
 * Measures a view so its width-to-height ratio stays as close to a target ratio as the measure
 * specs allow. measure() first turns each spec into a size bound, using Integer.MAX_VALUE when the
 * mode is UNSPECIFIED. It then derives one side from the other according to which specs are
 * EXACTLY, and stores both results. The getters report those stored sizes and throw until
 * measure() has run at least once.
 */
package android.support.v4.lib12.helper;

import android.view.View;

/**
 * Computes measured dimensions that keep a given aspect ratio within the measure specs.
 */
public class AspectRatioMeasurer {
    /**
     * Default width/height ratio for the two-argument measure(); the three-argument overload
     * ignores it.
     */
    private double aspectRatio;
    /**
     * Stays null until the first measure() call, which is how the getters tell the object has not
     * yet been measured.
     */
    private Integer measuredWidth = null;
    private Integer measuredHeight = null;
    
    public AspectRatioMeasurer(double aspectRatio) {
        this.aspectRatio = aspectRatio;
    }
    
    public void measure(int widthMeasureSpec, int heightMeasureSpec) {
        measure(widthMeasureSpec, heightMeasureSpec, this.aspectRatio);
    }
    
    public void measure(int widthMeasureSpec, int heightMeasureSpec, double aspectRatio) {
        int widthModeSpec = View.MeasureSpec.getMode(widthMeasureSpec);
        
        int widthSpec = 0;
        // An unspecified dimension has no bound, so it becomes Integer.MAX_VALUE and never wins
        // the Math.min below.
        if (widthModeSpec == View.MeasureSpec.UNSPECIFIED)
            widthSpec = Integer.MAX_VALUE;
        else
            widthSpec = View.MeasureSpec.getSize(widthMeasureSpec);

        int heightModeSpec = View.MeasureSpec.getMode(heightMeasureSpec);

        int heightSpec = 0;
        if (heightModeSpec == View.MeasureSpec.UNSPECIFIED)
            heightSpec = Integer.MAX_VALUE;
        else
            heightSpec = View.MeasureSpec.getSize(heightMeasureSpec);
        
        if (heightModeSpec == View.MeasureSpec.EXACTLY && widthModeSpec == View.MeasureSpec.EXACTLY) {
            // We were told exactly how big to be
            measuredWidth = widthSpec;
            measuredHeight = heightSpec;
        }
        else if (heightModeSpec == View.MeasureSpec.EXACTLY) {
            // Height just shrink to whatever is smallest, using the specified height,
            measuredWidth = (int) Math.min(widthSpec, heightSpec * aspectRatio);
            measuredHeight = (int) (measuredWidth / aspectRatio);
        }
        else if (widthModeSpec == View.MeasureSpec.EXACTLY) {
            // Width value just shrink to whatever will fit inside the box
            measuredHeight = (int) Math.min(heightSpec, widthSpec / aspectRatio);
            measuredWidth = (int) (measuredHeight * aspectRatio);
        }
        else {
            // Neither dimension is fixed, so fit the ratio inside both bounds
            if ((widthSpec) > heightSpec * aspectRatio) {
                measuredHeight = heightSpec;
                measuredWidth = (int) (measuredHeight * aspectRatio);
            }
            else {
                measuredWidth = widthSpec;
                measuredHeight = (int) (measuredWidth / aspectRatio);
            }
        }
    }

    public int getMeasuredWidth() {
        if (this.measuredWidth == null)
            throw new IllegalStateException("You need to run measure() before trying to get measured dimensions");
        
        return this.measuredWidth;
    }

    public int getMeasuredHeight() {

        if (this.measuredHeight == null)
            throw new IllegalStateException("You need to run measure() before trying to get measured dimensions");
        
        return this.measuredHeight;
    }
}
