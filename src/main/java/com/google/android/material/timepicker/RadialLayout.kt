package com.google.android.material.timepicker

import android.view.View

/** Re-lays out a clock face's children on its radius; material keeps this step package-private. */
fun updateRadialLayout(view: View) = (view as RadialViewGroup).updateLayoutParams()
