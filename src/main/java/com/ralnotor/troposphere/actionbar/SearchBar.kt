/*
 * Contract for the action bar's search bar variants, which the ActionBarController drives. The
 * default setProvider does the shared wiring: a TextWatcher forwards every edit to the search
 * provider, and a focus listener calls show(provider) on gaining focus and endSearch(provider) on
 * losing it, so focus alone starts and stops a search. Implementations store the current watcher
 * through get/setTextListener so that it can be swapped later.
 */
package com.ralnotor.troposphere.actionbar

import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import com.ralnotor.troposphere.core.controllers.ActionBarController
import com.ralnotor.troposphere.utils.SearchManager

/**
 * A search bar of the action bar, of the class that the search mode names.
 */
interface SearchBar {
    val controller: ActionBarController
    val searchView: EditText
    /**
     * Opaque value handed to the provider when a search starts; set through setSearchContext.
     */
    val searchContext: Any?

    /** Puts the bar in its place, collapsed. */
    fun show()

    /** Shows the provider's results while the field has focus. */
    fun show(searchProvider: SearchManager.SearchProvider?)

    fun endSearch(provider: SearchManager.SearchProvider?)
    fun expand(animate: Boolean, requestFocus: Boolean)
    fun collapse(animate: Boolean)

    /** Takes the bar away. */
    fun clear()

    /** @return whether the back key was taken. */
    fun onBackPressed(): Boolean
    fun usesIcon(): Boolean
    fun setHint(hint: CharSequence?)
    fun setSearchContext(context: Any?)
    fun updateClearButtonVisibility()
    fun hasFocus(): Boolean
    fun getTextListener(): TextWatcher?
    fun setTextListener(textListener: TextWatcher)
    fun setIcon(icon: Drawable?) {}
    fun setLogoIcon(logo: Drawable?) {}
    fun setSearchMode(mode: String?) {}
    fun isIgnoringLogo(): Boolean = false

    fun setSoftInputMode(mode: Int) {
        controller.activity.window.setSoftInputMode(mode)
    }

    /** The icon at the start of the search field. */
    fun setSearchIcon(icon: Drawable?) {
        searchView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
    }

    /**
     * Joins the bar to the provider: typed text goes to it, and the field's focus starts and ends
     * the search.
     */
    fun setProvider(provider: SearchManager.SearchProvider) {
        // The previous watcher is removed first, so calling setProvider again leaves one watcher
        // feeding one provider rather than notifying both.
        getTextListener()?.let { searchView.removeTextChangedListener(it) }
        val listener = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Runs after every edit, including one that clears the field, so the provider also
                // sees the emptied query.
                provider.textChanged(s.toString())
                updateClearButtonVisibility()
            }
        }
        setTextListener(listener)
        searchView.addTextChangedListener(listener)
        searchView.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            controller.focusState = hasFocus
            // Losing focus is how a search ends; SearchBarView's onBackPressed relies on this.
            if (hasFocus) show(provider) else endSearch(provider)
        }
    }
}
