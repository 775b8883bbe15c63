/*
 * Default search bar: it inflates a field with a clear button into the controller's search
 * container and keeps it hidden until expand. Starting a search inflates a results panel into the
 * overlay below the navbar and routes back presses to the controller. endSearch reverses both:
 * back returns to the NavigationManager, the keyboard is hidden and the field collapses.
 * Subclasses override show, endSearch and collapse to change how the bar looks.
 */
package com.ralnotor.troposphere.actionbar

import android.content.Context
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.ralnotor.troposphere.core.LayoutManager
import com.ralnotor.troposphere.core.controllers.ActionBarController
import com.ralnotor.troposphere.utils.SearchManager

/**
 * The default search bar: the toolbar's search button expands a search field in the toolbar's
 * search container, and the results show under the bar.
 */
open class SearchBarView(final override val controller: ActionBarController) : SearchBar {
    /**
     * Inflated without attaching, so that show() decides when the field joins the container.
     */
    protected val field: View = controller.inflate(R.layout.search_bar, controller.searchContainer, false)
    final override val searchView: EditText = field.findViewById(R.id.search_view)
    private val clearButton: View = field.findViewById(R.id.search_clear)
    private var textListener: TextWatcher? = null
    private var context: Any? = null
    override val searchContext: Any?
        get() = context

    init {
        // Setting empty text fires the watcher installed by setProvider, so the provider and the
        // clear button update as well.
        clearButton.setOnClickListener { searchView.setText("") }
        updateClearButtonVisibility()
        // Construction leaves the field attached but collapsed.
        show()
    }

    override fun show() {
        // The parent check lets show() be called repeatedly without adding the field twice.
        if (field.parent == null) controller.searchContainer.addView(field)
        collapse(false)
    }

    override fun show(searchProvider: SearchManager.SearchProvider?) {
        // Back now reaches the controller, which ends the search by taking the focus away.
        controller.activity.setBackHandler(controller)
        val layoutManager = controller.manager.layoutManager
        val resultsLayout = controller.inflate(R.layout.wide_search_results, layoutManager.overlayLayout, false)
        searchProvider?.startSearch(resultsLayout.findViewById(R.id.results), searchContext, searchView)
        // The current text is pushed at once, so text already typed shows results as soon as the
        // search starts.
        searchProvider?.textChanged(searchView.text.toString())
        // keep is false, so the results replace anything the overlay already showed.
        layoutManager.setOverlay(resultsLayout, LayoutManager.OVERLAY_POSITION.BELOW_NAVBAR, false, 0)
        controller.forceFocusOnSearch = false
    }

    override fun endSearch(provider: SearchManager.SearchProvider?) {
        provider?.endSearch()
        controller.manager.layoutManager.clearOverlay()
        // Back returns to page navigation.
        controller.activity.setBackHandler(controller.manager)
        val imm = controller.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchView.windowToken, 0)
        collapse(false)
    }

    override fun expand(animate: Boolean, requestFocus: Boolean) {
        field.visibility = View.VISIBLE
        if (requestFocus) {
            searchView.requestFocus()
            val imm = controller.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(searchView, 0)
            // While the field holds a requested focus, back goes to the controller.
            controller.activity.setBackHandler(controller)
        }
    }

    override fun collapse(animate: Boolean) {
        field.visibility = View.GONE
    }

    override fun clear() {
        LayoutManager.clearParentView(field)
    }

    /** Back is left to the controller, which ends the search by taking the focus away. */
    override fun onBackPressed(): Boolean = false

    override fun usesIcon(): Boolean = true

    override fun setHint(hint: CharSequence?) {
        searchView.hint = hint
    }

    override fun setSearchContext(context: Any?) {
        this.context = context
    }

    override fun updateClearButtonVisibility() {
        // Hidden while the field is empty, since there is nothing to clear.
        clearButton.visibility = if (searchView.text.isEmpty()) View.GONE else View.VISIBLE
    }

    override fun hasFocus(): Boolean = searchView.hasFocus()

    override fun getTextListener(): TextWatcher? = textListener

    override fun setTextListener(textListener: TextWatcher) {
        this.textListener = textListener
    }
}
