/*
 * Stand-in for the parallax image view (a com.gjiazhe ScrollParallaxImageView library), which no
 * registry reachable here serves. HorizontalMovingStyle names it without an import, so it lives in
 * HorizontalMovingStyle's package. An ImageView that lets its style move the canvas before each
 * draw and redraws when its window scrolls.
 */
package com.galbetra.familyorganizer.Parallax;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatImageView;

public class ScrollParallaxImageView extends AppCompatImageView implements ViewTreeObserver.OnScrollChangedListener {
    private final int[] location = new int[2];
    private ParallaxStyle parallaxStyle;

    public ScrollParallaxImageView(Context context) {
        super(context);
    }

    public ScrollParallaxImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setParallaxStyles(ParallaxStyle parallaxStyle) {
        if (this.parallaxStyle != null) {
            this.parallaxStyle.onDetachedFromImageView(this);
        }
        this.parallaxStyle = parallaxStyle;
        if (parallaxStyle != null) {
            parallaxStyle.onAttachedToImageView(this);
        }
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onScrollChanged() {
        if (parallaxStyle != null) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (parallaxStyle == null || getDrawable() == null) {
            super.onDraw(canvas);
            return;
        }
        getLocationOnScreen(location);
        int parentHeight = getParent() instanceof View ? ((View) getParent()).getHeight() : 0;
        int saveCount = canvas.save();
        parallaxStyle.transform(this, canvas, location[0], parentHeight);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
