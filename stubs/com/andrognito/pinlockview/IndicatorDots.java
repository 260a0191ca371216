/*
 * Stand-in for PinLockView's IndicatorDots (com.andrognito.pinlockview:pinlockview), which no
 * registry reachable here serves. A row of one dot per pin digit, filled for each digit entered,
 * driven by the PinLockView it is attached to.
 */
package com.andrognito.pinlockview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class IndicatorDots extends LinearLayout {
    private static final int DOT_SIZE_DP = 14;
    private static final int DOT_MARGIN_DP = 8;
    private static final int STROKE_DP = 1;

    private final int color;

    public IndicatorDots(Context context) {
        this(context, null);
    }

    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // Dot colour is always the theme's textColorPrimary, and the library's layout attributes
        // such as dot diameter and spacing are ignored here; dots stay at 14 dp with 8 dp margins.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        color = a.getColor(0, Color.BLACK);
        a.recycle();
    }

    void setPinLength(int pinLength) {
        removeAllViews();
        int size = dp(DOT_SIZE_DP);
        for (int i = 0; i < pinLength; i++) {
            View dot = new View(getContext());
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(dp(DOT_MARGIN_DP), 0, dp(DOT_MARGIN_DP), 0);
            addView(dot, params);
        }
        setFilled(0);
    }

    void setFilled(int filled) {
        for (int i = 0; i < getChildCount(); i++) {
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setStroke(dp(STROKE_DP), color);
            shape.setColor(i < filled ? color : Color.TRANSPARENT);
            getChildAt(i).setBackground(shape);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
