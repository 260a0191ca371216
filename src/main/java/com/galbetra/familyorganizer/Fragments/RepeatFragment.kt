/*
 * Declares an empty platform Fragment subclass with no views or behavior.
 */
package com.galbetra.familyorganizer.Fragments

import android.app.Fragment

class RepeatFragment : Fragment()
