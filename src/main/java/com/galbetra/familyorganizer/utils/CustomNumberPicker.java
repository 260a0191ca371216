/*
 * NumberPicker configured entirely in its constructors: range, starting value, optional display
 * labels, text color, no wrap-around, and overscroll always on. The color goes both to the child
 * EditText and, through reflection, to the private Paint field mSelectorWheelPaint looked up by
 * name. If that lookup or access fails, the color is left unchanged without error.
 */
package com.galbetra.familyorganizer.utils;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

public class CustomNumberPicker extends NumberPicker {
    public CustomNumberPicker(Context context, int min, int max, int initialValue, int color) {
        super(context);
        setMinValue(min);
        setMaxValue(max);
        // Value is set after min and max, because NumberPicker clamps it to the current range. An
        // initial value outside min..max becomes the nearest bound.
        setValue(initialValue);

        setNumberPickerTextColor(this, color);

        // We don't need to scroll between last and first entries
        setWrapSelectorWheel(false);

        setOverScrollMode(NumberPicker.OVER_SCROLL_ALWAYS);
    }

    public CustomNumberPicker(Context context, int min, int max, int initialValue, int color, String[] values) {
        super(context);
        setMinValue(min);
        setMaxValue(max);
        setValue(initialValue);
        // The labels array supplies one string for each value from min to max.
        setDisplayedValues(values);

        setNumberPickerTextColor(this, color);

        // We don't need to scroll between last and first entries
        setWrapSelectorWheel(false);

        setOverScrollMode(NumberPicker.OVER_SCROLL_ALWAYS);
    }

    /**
     * Stops at the first EditText child that could be colored and returns true. After an exception
     * it moves on to the next child, and it returns false if none succeeded. Both constructors
     * ignore the result.
     */
    private boolean setNumberPickerTextColor(NumberPicker numberPicker, int color) {
        final int count = numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof EditText)
                try {
                    Field selectorWheelPaintField = NumberPicker.class
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint) selectorWheelPaintField.get(numberPicker)).setColor(color);
                    ((EditText) child).setTextColor(color);
                    // Redraws so the wheel picks up the new paint color at once.
                    numberPicker.invalidate();
                    return true;
                } catch (NoSuchFieldException e) {
                } catch (IllegalAccessException e) {
                } catch (IllegalArgumentException e) {
                }
        }
        return false;
    }
}
