package com.ralnotor.troposphere.utils

import android.view.View
import android.view.ViewGroup

/**
 * Sets the given margins of the view and keeps the others.
 */
fun View.setMargin(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) {
    val params = layoutParams as ViewGroup.MarginLayoutParams
    params.setMargins(left ?: params.leftMargin, top ?: params.topMargin,
            right ?: params.rightMargin, bottom ?: params.bottomMargin)
    layoutParams = params
}
