/*
 * Holds a ten-element array of nullable CharSequence values, all initially null.
 */
package com.galbetra.familyorganizer.utils

class temp {

    internal var temp =
        arrayOfNulls<CharSequence>(10)

}
