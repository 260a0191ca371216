/*
 * Two-picker reminder dialog. The right picker chooses a type index from
 * AppConstants.displayReminderTypes, and the left picker's range and labels depend on that type.
 * Types 0 and 1 show a single "--" entry and report 0. Type 2 shows the minute strings and reports
 * the parsed string. Type 3 allows 1–24, type 4 allows 1–100, and any other type allows 1–10, each
 * reported as the picked number. newInstance stores the starting values in arguments,
 * onCreateDialog rebuilds the pickers from them and rewires the left picker on each type change,
 * and Done hands the value and type to the listener.
 */
package com.galbetra.familyorganizer.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galbetra.familyorganizer.AppConstants;

public class RepeatNumberPicker extends BaseNumberPickerDialogFragment {
    /**
     * Single placeholder entry shown on the left picker for types 0 and 1.
     */
    final static String blankStringArray[] = {"--"};
    String rightPickerDisplayedValues[] = AppConstants.displayReminderTypes;
    String minIntervalArray[] = AppConstants.displayMinutesReminder;
    /**
     * For the minutes type this holds a position in displayMinutesReminder, and for every other
     * type it holds the value itself.
     */
    int initialReminderValueOrIndex = 0;
    int initialReminderTypeIndex = 0;

    public interface OnRepeatNumberPickerListener {
        void onRepeatNumberPicked(int reminderValue, int reminderTypeIndex);
    }

    /**
     * A picker that the fragment manager recreates gets its listener back from its host.
     */
    public OnRepeatNumberPickerListener onRepeatNumberPickerListener;

    /**
     * Sets the title on attach, which comes before the base onCreate copies it into the builder.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        setTitle("Set Reminder");
    }
    /*Constructor*/
    public RepeatNumberPicker() {}
    /**
     * The listener is kept in a field, not in fragment arguments. The initial values are kept in
     * both, so a recreated picker starts from them too.
     */
    public static RepeatNumberPicker newInstance(
            int initialReminderValueOrIndex,
            int initialReminderTypeIndex,
            OnRepeatNumberPickerListener onRepeatNumberPickerListener
    ) {
        RepeatNumberPicker fragment = new RepeatNumberPicker();

        fragment.onRepeatNumberPickerListener = onRepeatNumberPickerListener;

        // Turns a minute value into its position in displayMinutesReminder by matching its string
        // form. With no match the position stays 0, the first entry. Because the loop does not
        // break, a duplicate string resolves to its last position.
        if (initialReminderTypeIndex == AppConstants.ReminderType.minutes.ordinal()) {
            for(int i = 0; i < AppConstants.displayMinutesReminder.length; i++) {
                String minute = AppConstants.displayMinutesReminder[i];
                if (minute.equals(Integer.toString(initialReminderValueOrIndex))) {
                    fragment.initialReminderValueOrIndex = i;
                }
            }
        }
        else {
            fragment.initialReminderValueOrIndex = initialReminderValueOrIndex;
        }
        fragment.initialReminderTypeIndex = initialReminderTypeIndex;
        Bundle arguments = new Bundle();
        arguments.putInt("initialReminderValueOrIndex", fragment.initialReminderValueOrIndex);
        arguments.putInt("initialReminderTypeIndex", initialReminderTypeIndex);
        fragment.setArguments(arguments);

        fragment.color = Color.BLACK;

        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Reading from arguments rather than the fields lets a recreated fragment start from the
        // same values. requireArguments throws on an instance not built by newInstance.
        initialReminderValueOrIndex = requireArguments().getInt("initialReminderValueOrIndex");
        initialReminderTypeIndex = requireArguments().getInt("initialReminderTypeIndex");
        CustomNumberPicker picker_left = generateLeftPicker(initialReminderValueOrIndex, initialReminderTypeIndex);
        // Type labels fill the whole right range 0..length-1, one per type.
        CustomNumberPicker picker_right = new CustomNumberPicker(
                getContext(),
                0,
                rightPickerDisplayedValues.length - 1,
                initialReminderTypeIndex,
                color,
                rightPickerDisplayedValues
        );

        // Blocking descendant focus keeps the inner text fields from being edited, so values
        // change by scrolling only.
        picker_left.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker_right.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        numberPickerLayout.addView(picker_left, layoutParamsLeft);
        numberPickerLayout.addView(picker_right, layoutParamsRight);

        builder.setView(numberPickerLayout);

        // i1 is the newly chosen type. Each branch clears labels or sets new ones and changes the
        // left range, mirroring generateLeftPicker. Where the minimum becomes 1, the earlier
        // setValue(0) is clamped up to 1 when setMinValue runs.
        picker_right.setOnValueChangedListener((numberPicker, i, i1) -> {
            switch (i1) {
                case 0:
                case 1:
                    picker_left.setValue(0);
                    if (i1 == 0) {
                        picker_left.setMinValue(0);
                        picker_left.setMaxValue(blankStringArray.length - 1);
                        picker_left.setDisplayedValues(blankStringArray);
                    } else {
                        picker_left.setMinValue(0);
                        picker_left.setMaxValue(blankStringArray.length - 1);
                        picker_left.setDisplayedValues(blankStringArray);
                    }
                    break;
                case 2:
                    picker_left.setValue(0);
                    picker_left.setDisplayedValues(minIntervalArray);
                    picker_left.setMinValue(0);
                    picker_left.setMaxValue(minIntervalArray.length - 1);
                    break;
                case 3:
                    picker_left.setValue(0);
                    picker_left.setDisplayedValues(null);
                    picker_left.setMinValue(1);
                    picker_left.setMaxValue(24);
                    break;
                case 4:
                    picker_left.setValue(0);
                    picker_left.setDisplayedValues(null);
                    picker_left.setMinValue(1);
                    picker_left.setMaxValue(100);
                    break;
                case 5:
                    picker_left.setValue(0);
                    picker_left.setDisplayedValues(null);
                    picker_left.setMinValue(1);
                    picker_left.setMaxValue(10);
                    break;
                default:
                    picker_left.setValue(0);
                    picker_left.setDisplayedValues(null);
                    picker_left.setMinValue(1);
                    picker_left.setMaxValue(10);
                    break;
            }
        });
        // Converts the left picker's position to a reminder value for the chosen type before
        // calling the listener. The listener field must be non-null by the time Done is pressed.
        builder.setPositiveButton("Done", (dialog, which) -> {
                int reminderType = picker_right.getValue();
                int reminderValue = picker_left.getValue();
                int reminderInteger = getLeftValueInteger(reminderValue, reminderType);
                onRepeatNumberPickerListener.onRepeatNumberPicked(reminderInteger, reminderType);
                dismiss();
            }
        );
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        return builder.create();
    }

    /**
     * Builds the left picker for the starting type. Types 0 and 1 ignore the passed value and
     * start on "--". For types 3 and above, a starting value of 0 is clamped up to 1 by the
     * constructor.
     */
    CustomNumberPicker generateLeftPicker(int leftNumberPickerValue, int rightNumberPickerValue) {
        switch (rightNumberPickerValue) {
            case 0:
            case 1:
                if (rightNumberPickerValue == 0) {
                    return new CustomNumberPicker(getContext(), 0, blankStringArray.length - 1, 0, color, blankStringArray);
                }
                else {
                    return new CustomNumberPicker(getContext(), 0, blankStringArray.length - 1, 0, color, blankStringArray);
                }
            case 2:
                return new CustomNumberPicker(getContext(),0, minIntervalArray.length - 1, leftNumberPickerValue, color, minIntervalArray);
            case 3:
                return new CustomNumberPicker(getContext(),1, 24, leftNumberPickerValue, color);
            case 4:
                return new CustomNumberPicker(getContext(),1, 100, leftNumberPickerValue, color);
            default:
                return new CustomNumberPicker(getContext(),1, 10, leftNumberPickerValue, color);
        }
    }
    /**
     * Produces the left side's label text followed by a space. Types 0 and 1 give an empty string,
     * and type 2 looks up the minute string by position.
     */
    String getLeftDisplayString(int leftNumberPickerValue, int rightNumberPickerTypeIndex) {
        switch (rightNumberPickerTypeIndex) {
            case 0:
            case 1:
                return "";
            case 2:
                return minIntervalArray[leftNumberPickerValue] + " ";
            default:
                return Integer.toString(leftNumberPickerValue) + " ";
        }
    }
    /**
     * For type 2 the position is mapped back to its minute string and parsed; a label "30" yields
     * 30, and a non-numeric label would throw NumberFormatException. Types 0 and 1 always give 0,
     * and other types pass the picked number through unchanged.
     */
    int getLeftValueInteger(int leftNumberPickerValue, int rightNumberPickerTypeIndex) {
        switch (rightNumberPickerTypeIndex) {
            case 0:
            case 1:
                return 0;
            case 2:
                return Integer.valueOf(minIntervalArray[leftNumberPickerValue]);
            default:
                return leftNumberPickerValue;
        }
    }

}
