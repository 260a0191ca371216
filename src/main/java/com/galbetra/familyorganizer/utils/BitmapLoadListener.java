/*
 * Callback that reports either a loaded Bitmap or an error message.
 */
package com.galbetra.familyorganizer.utils;

import android.graphics.Bitmap;

public interface BitmapLoadListener {
    void onFailure(String error);
    void onCompleted(Bitmap bitmap);
}
