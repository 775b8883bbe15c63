/*
 * Starts a Cache fetch as soon as it is constructed and, if the bytes decode to an image, sets
 * that image as the action bar's background. cancel() only suppresses the result; the download
 * itself still runs to the end.
 */
package com.ralnotor.troposphere.actionbar

import com.ralnotor.troposphere.cache.Cache
import com.ralnotor.troposphere.core.controllers.ActionBarController

/**
 * Fetches a page's background image and puts it on the action bar, unless cancelled first.
 */
class BackgroundUpdater(private val controller: ActionBarController, url: String) {
    private var cancelled = false

    init {
        Cache.fetch(url) { response ->
            val image = response.getDrawable(controller.resources)
            if (!cancelled && image != null) controller.setBackground(image)
        }
    }

    fun cancel() {
        cancelled = true
    }
}
