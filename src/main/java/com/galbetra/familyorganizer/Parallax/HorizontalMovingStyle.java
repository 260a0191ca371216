/*
 * Parallax style that slides an image sideways by translating the canvas according to the view's
 * horizontal position on screen. Attaching forces CENTER_CROP, and transform acts only while that
 * scale type remains and the drawable has a positive intrinsic size. When the drawable's aspect is
 * wider than the view's, it is scaled to the view height. The surplus width dx is then shifted in
 * proportion to how far the view's center lies from the screen's center. Images that are not wider
 * than the view are drawn unmoved.
 */
package com.galbetra.familyorganizer.Parallax;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class HorizontalMovingStyle implements ParallaxStyle {
    private final String TAG = "HorizontalMovingStyle";
    @Override
    public void onAttachedToImageView(ScrollParallaxImageView imageView) {
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    @Override
    public void transform(ScrollParallaxImageView imageView, Canvas canvas, int top, int parentHeight) {
        // Moving the canvas only makes sense for the centered crop that onAttachedToImageView set.
        // Any other scale type is left alone.
        if(imageView.getScaleType() != ImageView.ScaleType.CENTER_CROP){
            return;
        }

        final Drawable drawable = imageView.getDrawable();
        final float mDrawableIntrinsicWidth = drawable.getIntrinsicWidth();
        final float mDrawableIntrinsicHeight = drawable.getIntrinsicHeight();

        if(mDrawableIntrinsicWidth <= 0 || mDrawableIntrinsicHeight <= 0){
            return;
        }

        final int mViewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        final int mViewHeight= imageView.getHeight()- imageView.getPaddingTop() - imageView.getPaddingBottom();

        int screenWidth = imageView.getResources().getDisplayMetrics().widthPixels;

        // Here top acts as a horizontal offset. The view is skipped once it lies wholly left of 0
        // (top < -width) or wholly past the screen's right edge.
        if(top < -mViewWidth || top > screenWidth){
            return;
        }

        final float mSheight = (mViewHeight);
        final float mSwidth = (mViewWidth);
        // Compares the two aspect ratios by cross-multiplying, avoiding a division. For example, a
        // 200x100 drawable in a 100x100 view gives 20000 > 10000, then s = 1, sWidth = 200 and dx
        // = 100.
        if ((mDrawableIntrinsicWidth * mSheight) > (mSwidth * mDrawableIntrinsicHeight)) {
            // 1.计算放大缩小
            final float s = mSheight / mDrawableIntrinsicHeight;
            // 2. 移动
            final float sWidth = mDrawableIntrinsicWidth * s;
            final float dx = sWidth - mSwidth;

            // Ratio runs from -0.5 to 0.5. With screen 1080 and view 100: top -100 gives -590/1180
            // = -0.5, top 490 gives 0, and top 1080 gives 0.5. The translation therefore spans
            // ±dx/2, which is exactly the margin CENTER_CROP trims from each side.
            float ratio = (centeredX(top, mViewWidth, screenWidth)) / (float)(screenWidth + mViewWidth);
            canvas.translate(-ratio * dx, 0);
        }
    }

    /**
     * Offset of the view's center from the screen's center. The halves use integer division, so
     * odd widths lose half a pixel.
     */
    public float centeredX(int top, int mViewWidth, int screenWidth){
        return top + mViewWidth/2 - screenWidth/2;
    }

    /**
     * Nothing to undo, because the scale type is left as set.
     */
    @Override
    public void onDetachedFromImageView(ScrollParallaxImageView imageView) {

    }
}
