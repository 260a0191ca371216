/*
 * Abstract dialog fragment base that prepares, in onCreate, a horizontal LinearLayout, two
 * weighted layout params and an AlertDialog builder. Subclasses fill the layout with pickers and
 * build the dialog in onCreateDialog, which the fragment lifecycle calls after onCreate. The title
 * must be set before onCreate, because the builder reads it there. Subclasses use the color field
 * for picker text.
 */
package com.galbetra.familyorganizer.utils;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public abstract class BaseNumberPickerDialogFragment extends DialogFragment {
    private final String TAG = "BaseNumberPickerDialogFragment";
    protected String title;
    protected int color;
    protected LinearLayout.LayoutParams layoutParamsLeft;
    protected LinearLayout.LayoutParams layoutParamsRight;
    protected LinearLayout numberPickerLayout;
    protected AlertDialog.Builder builder;
    public boolean canExceedTwoHours = false;
    public boolean isLimitedToTwentyHours = false;

    public BaseNumberPickerDialogFragment(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The left and right children share leftover width 3:5, so the right picker gets the
        // larger part.
        layoutParamsLeft = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                3);
        layoutParamsRight = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                5);
        numberPickerLayout = new LinearLayout(getContext());
        numberPickerLayout.setOrientation(LinearLayout.HORIZONTAL);
        numberPickerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
        ));
        // Needs the fragment to be attached, because getActivity is read here. setTitle must
        // already have run for the title to appear.
        builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        // Resets color on every onCreate, overriding any value assigned to it before this point.
        color = Color.BLACK;
    }

    @NonNull
    @Override
    public abstract Dialog onCreateDialog(@Nullable Bundle savedInstanceState);

    public void setTitle(String title) {
        this.title = title;
    }
}
