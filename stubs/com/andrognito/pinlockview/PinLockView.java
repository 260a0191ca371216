/*
 * Stand-in for PinLockView (com.andrognito.pinlockview:pinlockview), which no registry reachable
 * here serves. A digit pad (1-9, 0 and delete) that builds a pin of pinLength digits (the layout's
 * app:pinLength, 4 when absent), shows it on the attached IndicatorDots and reports it to its
 * PinLockListener.
 */
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Built from nested LinearLayouts, unlike the library, whose PinLockView is a RecyclerView; code
 * that treats it as a RecyclerView will not compile against this stub.
 */
public class PinLockView extends LinearLayout {
    private static final int DEFAULT_PIN_LENGTH = 4;
    private static final String DELETE = "\u232B";
    private static final String[][] KEYS = {
            {"1", "2", "3"},
            {"4", "5", "6"},
            {"7", "8", "9"},
            {null, "0", DELETE},
    };

    private final int pinLength;
    private String pin = "";
    private IndicatorDots indicatorDots;
    private PinLockListener pinLockListener;

    public PinLockView(Context context) {
        this(context, null);
    }

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only pinLength is read from the layout; the library's other keypad attributes, such as
        // text size, colour, button size and the delete button, have no effect here.
        pinLength = readPinLength(attrs);
        setOrientation(VERTICAL);
        for (String[] row : KEYS) {
            LinearLayout rowLayout = new LinearLayout(context);
            rowLayout.setOrientation(HORIZONTAL);
            for (String key : row) {
                rowLayout.addView(key == null ? new View(context) : keyView(context, key),
                        new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            }
            addView(rowLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /** The length comes from the layout attribute pinLength, whatever its namespace. */
    private static int readPinLength(AttributeSet attrs) {
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("pinLength".equals(attrs.getAttributeName(i))) {
                    int value = attrs.getAttributeIntValue(i, DEFAULT_PIN_LENGTH);
                    return value > 0 ? value : DEFAULT_PIN_LENGTH;
                }
            }
        }
        return DEFAULT_PIN_LENGTH;
    }

    private TextView keyView(Context context, String key) {
        TextView view = new TextView(context);
        view.setText(key);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        view.setPadding(0, padding, 0, padding);
        TypedValue background = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, background, true)) {
            view.setBackgroundResource(background.resourceId);
        }
        if (DELETE.equals(key)) {
            view.setContentDescription("Delete");
            view.setOnClickListener(v -> deleteDigit());
        } else {
            view.setOnClickListener(v -> addDigit(key));
        }
        return view;
    }

    private void addDigit(String digit) {
        if (pin.length() >= pinLength) {
            return;
        }
        pin += digit;
        updateDots();
        if (pinLockListener == null) {
            return;
        }
        if (pin.length() == pinLength) {
            pinLockListener.onComplete(pin);
        } else {
            pinLockListener.onPinChange(pin.length(), pin);
        }
    }

    /**
     * The library's delete key also clears the whole pin on a long press; this stub handles only
     * single taps.
     */
    private void deleteDigit() {
        if (pin.isEmpty()) {
            return;
        }
        pin = pin.substring(0, pin.length() - 1);
        updateDots();
        if (pinLockListener == null) {
            return;
        }
        if (pin.isEmpty()) {
            pinLockListener.onEmpty();
        } else {
            pinLockListener.onPinChange(pin.length(), pin);
        }
    }

    private void updateDots() {
        if (indicatorDots != null) {
            indicatorDots.setFilled(pin.length());
        }
    }

    public void attachIndicatorDots(IndicatorDots indicatorDots) {
        this.indicatorDots = indicatorDots;
        indicatorDots.setPinLength(pinLength);
        updateDots();
    }

    public void setPinLockListener(PinLockListener pinLockListener) {
        this.pinLockListener = pinLockListener;
    }

    /** Clears the pin without telling the listener. */
    public void resetPinLockView() {
        pin = "";
        updateDots();
    }
}
