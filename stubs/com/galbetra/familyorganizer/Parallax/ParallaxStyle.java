/*
 * Stand-in for the parallax image view's style interface (a com.gjiazhe ScrollParallaxImageView
 * library), which no registry reachable here serves. HorizontalMovingStyle names it without an
 * import, so it lives in HorizontalMovingStyle's package.
 */
package com.galbetra.familyorganizer.Parallax;

import android.graphics.Canvas;

public interface ParallaxStyle {
    void onAttachedToImageView(ScrollParallaxImageView imageView);

    /**
     * Called before each draw; top is the view's left edge on screen, the axis HorizontalMovingStyle
     * pans along, and parentHeight the height of the view's parent.
     */
    void transform(ScrollParallaxImageView imageView, Canvas canvas, int top, int parentHeight);

    void onDetachedFromImageView(ScrollParallaxImageView imageView);
}
