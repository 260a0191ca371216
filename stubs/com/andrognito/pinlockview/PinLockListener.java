/*
 * Stand-in for PinLockView's listener (com.andrognito.pinlockview:pinlockview), which no registry
 * reachable here serves. Written from the passcode screen's use of it.
 */
package com.andrognito.pinlockview;

public interface PinLockListener {
    /** The pin reached the view's pin length. */
    void onComplete(String pin);

    /** The last digit was deleted. */
    void onEmpty();

    /** A digit was added or deleted and the pin is neither complete nor empty. */
    void onPinChange(int pinLength, String intermediatePin);
}
