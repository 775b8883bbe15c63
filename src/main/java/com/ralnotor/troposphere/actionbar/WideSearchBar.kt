/*
 * Search bar variant that stays visible across the toolbar instead of collapsing, and lays a
 * dimming background over the main container while a search runs. It reuses SearchBarView's
 * overlay, keyboard and back handling, and only adds and removes the background.
 */
package com.ralnotor.troposphere.actionbar

import com.ralnotor.troposphere.core.LayoutManager
import com.ralnotor.troposphere.core.controllers.ActionBarController
import com.ralnotor.troposphere.utils.SearchManager

/**
 * A search field drawn across the toolbar, in place of the logo; the page dims while searching.
 */
class WideSearchBar(controller: ActionBarController) : SearchBarView(controller) {
    private val background = controller.inflate(R.layout.wide_search_background,
            controller.manager.layoutManager.mainContainer, false)

    override fun show(searchProvider: SearchManager.SearchProvider?) {
        super.show(searchProvider)
        // Detached first, so a second show does not add a view that still has a parent, which
        // addView rejects.
        LayoutManager.clearParentView(background)
        controller.manager.layoutManager.mainContainer.addView(background)
    }

    override fun endSearch(provider: SearchManager.SearchProvider?) {
        super.endSearch(provider)
        // The search has ended, so the dimming background comes off the main container.
        LayoutManager.clearParentView(background)
    }

    /** The field stays across the toolbar. */
    override fun collapse(animate: Boolean) {}

    override fun usesIcon(): Boolean = false

    override fun isIgnoringLogo(): Boolean = true
}
