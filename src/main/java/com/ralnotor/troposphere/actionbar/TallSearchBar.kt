/*
 * Runs a search bar that sits in a search container below the action bar, showing a tappable hint
 * that swaps to an editable field, with results in a layout overlay. The constructor inflates the
 * views and calls show(), which reattaches the bar and, through expand without focus, schedules a
 * one-time entrance animation. Tapping the hint expands with focus, bringing up the keyboard and
 * making the controller the back handler. show(provider) starts the provider, fills the overlay
 * and slides the main frame up by the action bar height, and endSearch undoes this unless clear()
 * has run first.
 */
package com.ralnotor.troposphere.actionbar

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.ralnotor.troposphere.BaseApp
import com.ralnotor.troposphere.actionbar.databinding.TallSearchBarBinding
import com.ralnotor.troposphere.core.LayoutManager
import com.ralnotor.troposphere.core.controllers.ActionBarController
import com.ralnotor.troposphere.utils.SearchManager
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.setMargin

/**
 * Implements SearchBar, delegating views, theme, services and delayed posts to the given
 * ActionBarController.
 */
class TallSearchBar(private val actionBarController: ActionBarController) : SearchBar {
    override val controller: ActionBarController
        get() = actionBarController
    private val parent: FrameLayout
    val search: TallSearchBarBinding
    private val backArrow: Drawable?
    private val substituteBarColor = 0xFF696969.toInt()
    private val bgParent: ViewGroup
    private var mTextListener: TextWatcher? = null
    override val searchView: EditText
        get() = search.searchView
    /**
     * Opaque value handed to the provider's startSearch in show(provider); this class never
     * inspects it.
     */
    private var context: Any? = null
    override val searchContext: Any?
        get() = context

    /**
     * Set by clear() and never reset, so every later endSearch returns at once.
     */
    private var cleared: Boolean = false
    /**
     * Becomes true on the first unfocused expand and is never reset, so the delayed entrance
     * animation is scheduled at most once per instance.
     */
    private var transitionStarted: Boolean = false

    /**
     * Set to true only after the main frame has finished sliding up in show(provider).
     */
    private var expanded: Boolean? = null
    private var overview: View? = null
    val background: View

    init {
        // The cast throws if the controller's view is not inside a ViewGroup.
        this.bgParent = controller.view.parent as ViewGroup
        parent = controller.manager.layoutManager.mainFrame.findViewById(R.id.search_container)
        // Inflated without attaching, so expand decides when the bar joins the container.
        search = TallSearchBarBinding.inflate(controller.layoutInflater, parent, false)

        search.searchCloseButtonTall.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                search.searchView.setText("")
            }
        })

        search.hint.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                search.hint.visibility = View.GONE
                search.searchView.visibility = View.VISIBLE
                expand(true, true)
            }
        })

        search.searchBackButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                collapse(true)
            }
        })

        // Kept hidden until the delayed entrance animation in expand makes it visible.
        search.root.visibility = View.GONE
        // Inflated against bgParent for layout params but not attached; show() detaches it from
        // any parent it later gains.
        background = controller.inflate(R.layout.wide_search_background, bgParent, false)
        show()
        // On a white action bar the default arrow would not be visible, so tint a fresh one
        if (ContextCompat.getColor(controller, R.color.action_bar) == Color.WHITE) {
            backArrow = ContextCompat.getDrawable(BaseApp.instance, R.drawable.ic_arrow_back_24dp)
            backArrow!!.setColorFilter(substituteBarColor, PorterDuff.Mode.SRC_ATOP)
        } else {
            backArrow = controller.backArrow
        }
    }

    /**
     * Detaches both views first so expand always re-adds the bar to the search container, then
     * pushes the container down by the action bar height.
     */
    override fun show() {
        LayoutManager.clearParentView(background)
        LayoutManager.clearParentView(search.root)
        expand(animate = true, requestFocus = false)
        parent.setMargin(top = actionBarHeight)
    }

    override fun setHint(hint: CharSequence?) {
        search.searchView.hint = hint
        search.hint.hint = hint
    }

    override fun setSearchContext(context: Any?) {
        this.context = context
    }

    override fun usesIcon(): Boolean = false

    /**
     * Removing and re-adding moves the bar to the end of the container; if the bar is detached it
     * is just added, and if another view holds it, it stays there.
     */
    override fun collapse(animate: Boolean) {
        hideKeyboard()
        parent.removeView(search.root)
        if (search.root.parent == null)
            parent.addView(search.root)
        search.hint.visibility = View.VISIBLE
        search.searchView.visibility = View.GONE
    }

    override fun updateClearButtonVisibility() {
        // Empty text hides the clear button, so "" gives GONE and "a" gives VISIBLE.
        if (search.searchView.text.isEmpty())
            search.searchCloseButtonTall.visibility = View.GONE
        else
            search.searchCloseButtonTall.visibility = View.VISIBLE
    }

    override fun expand(animate: Boolean, requestFocus: Boolean) {
        // Reattaches the bar when it was removed, for example by clear() or show().
        if (search.root.parent != parent) {
            LayoutManager.clearParentView(search.root)
            parent.addView(search.root)
        }

        if (requestFocus) {
            // The field stands in for the hint while searching, however the search was started.
            search.hint.visibility = View.GONE
            search.searchView.visibility = View.VISIBLE
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            search.searchView.requestFocus()
            showKeyboard()
            controller.activity.setBackHandler(controller)
        }

        // Re-assigns the same clear-text listener on each expand.
        search.searchCloseButtonTall.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                search.searchView.setText("")
            }
        })

        // Later calls still handle focus above but never replay the entrance animation.
        if (transitionStarted)
            return

        if (!requestFocus) {
            transitionStarted = true
            // After 330 ms the container grows from its right edge, scaling from 0.1 to 1, fading
            // in and dropping from minus the action bar height to 0 over 150 ms; with a 168 px bar
            // it starts at -168, and the main container slides down by the same amount.
            parent.postDelayed(object : Runnable {
                override fun run() {
                    search.root.visibility = View.VISIBLE
                    parent.pivotX = parent.measuredWidth.toFloat()
                    translateBottom(controller.manager.layoutManager.mainContainer)
                    parent.scaleX = 0.1f
                    parent.alpha = 0f
                    parent.translationY = -actionBarHeight.toFloat()
                    parent.animate()
                            .scaleX(1f)
                            .alpha(1f)
                            .translationY(0f)
                            .setDuration(150)
                }
            }, 330)
        }
    }

    /**
     * With focus in the field the bar is detached at once; otherwise it shrinks away after 330 ms
     * while the main container slides up.
     */
    override fun clear() {
        cleared = true
        val appContainer = controller.manager.layoutManager.mainContainer
        val searchContainer = search.root
        if (hasFocus()) {
            LayoutManager.clearParentView(search.root)
            return
        }
        searchContainer.pivotX = parent.measuredWidth.toFloat()

        parent.postDelayed(object : Runnable {
            override fun run() {
                searchContainer.animate()
                        .scaleX(0f)
                        .alpha(0f)
                        .translationY(-actionBarHeight.toFloat())
                        .setDuration(150)
                        .withEndAction(object : Runnable{
                            override fun run() {
                                parent.setMargin(top = 0)
                                LayoutManager.clearParentView(search.root)
                                searchContainer.scaleX = 1f
                                searchContainer.alpha = 1f
                                searchContainer.translationY = 0f
                            }
                        })
                // The target also covers the bar's bottom margin, so a 168 px bar with an 8 px
                // margin moves it to -176 before translateTop snaps it back to 0.
                translateTop(appContainer, 0, -actionBarHeight - ((searchContainer.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0))
            }
        }, 330)
    }

    /**
     * Consumes back only while the bar is detached, reattaching it through collapse; otherwise
     * returns false.
     */
    override fun onBackPressed(): Boolean {
        if (search.root.parent == null) {
            collapse(false)
            return true
        }
        return false
    }

    override fun setIcon(icon: Drawable?) {
        icon?.let {
            search.searchIcon.setImageDrawable(icon)
            // A null icon is ignored; the tint is cleared so the drawable keeps its own colors.
            search.searchIcon.imageTintList = null
        }
    }

    override fun getTextListener(): TextWatcher? = mTextListener

    override fun setTextListener(textListener: TextWatcher) {
        mTextListener = textListener
    }

    override fun hasFocus(): Boolean {
        return searchView.hasFocus()
    }

    /**
     * Reverses show(provider): restores the hint, hands back handling to the manager, ends the
     * provider, clears the overlay and slides the frames back down.
     */
    override fun endSearch(provider: SearchManager.SearchProvider?) {
        if (cleared) return
        search.hint.visibility = View.VISIBLE
        search.searchView.visibility = View.GONE
        controller.activity.setBackHandler(controller.manager)
        hideKeyboard()
        background.findViewById<View>(R.id.bg_dark).visibility = View.GONE
        provider?.endSearch()
        controller.manager.layoutManager.clearOverlay()
        parent.setMargin(top = actionBarHeight)
        translateBottom(controller.manager.layoutManager.mainFrame)
        translateBottom(controller.manager.layoutManager.overlayLayout)
        search.searchIcon.animate().alpha(1f).setDuration(150)
        search.searchBackButton.animate().alpha(0f).setDuration(150)
        // Waits 150 ms, the length of the slide animations, before returning to resize mode, which
        // pairs with the pan mode set in expand.
        controller.postDelayed(object: Runnable {
            override fun run() {
                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            }
        }, 150)
    }

    private fun hideKeyboard() {
        // The nullable cast lets a missing input service skip hiding instead of throwing.
        val imm = controller.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(searchView.windowToken, 0)
    }

    /**
     * Focus is requested again in the 50 ms delayed post so the field is focused when the keyboard
     * is asked to show.
     */
    private fun showKeyboard() {
        searchView.requestFocus()
        controller.postDelayed(object : Runnable {
            override fun run() {
                searchView.requestFocus()
                val inputMethodManager = controller.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.showSoftInput(searchView, 0)
            }
        }, 50)
    }

    /**
     * Builds the results overlay, starts the provider with the current text, then slides the main
     * frame up and fades the results in.
     */
    override fun show(searchProvider: SearchManager.SearchProvider?) {
        controller.activity.setBackHandler(controller)
        val frame = controller.manager.layoutManager.overlayLayout
        val resultsLayout = controller.inflate(R.layout.wide_search_results, frame, false) as FrameLayout
        val results = resultsLayout.findViewById<ViewGroup>(R.id.results)
        searchProvider?.startSearch(results, searchContext, searchView)
        searchProvider?.textChanged(searchView.text.toString())

        val shadowExtend = Utils.dp2px(10f)
        // Offset by the bar's measured height so the results start below the bar.
        controller.manager.layoutManager.setOverlay(resultsLayout, LayoutManager.OVERLAY_POSITION.BELOW_NAVBAR, false, search.root.measuredHeight)
        // Starts invisible; fadeInView takes it from 0.2 to 1 once the main frame has moved up.
        resultsLayout.alpha = 0f
        frame.elevation = controller.appBarLayout.elevation

        results.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Tapping the results container collapses the bar back to its hint.
                collapse(true)
            }
        })
        controller.forceFocusOnSearch = false

        val dark = resultsLayout.findViewById<View>(R.id.dark_bg)
        val params = dark.layoutParams as ViewGroup.MarginLayoutParams
        // Pushes the dark layer down 10 dp.
        params.topMargin = shadowExtend
        dark.layoutParams = params
        showKeyboard()
        translateTop(controller.manager.layoutManager.mainFrame) {
            parent.setMargin(top = 0)
            expanded = true
            fadeInView(resultsLayout)
        }
        search.searchBackButton.visibility = View.VISIBLE
        search.searchIcon.animate().alpha(0f).setDuration(150)
        search.searchBackButton.animate().alpha(1f).setDuration(150)
        overview = resultsLayout
    }

    /**
     * Sets the start offset, animates on a hardware layer to the target over 150 ms, then snaps
     * the view back to 0 before running endAction; the defaults slide from 0 to minus the action
     * bar height.
     */
    private fun translateTop(view: View, from: Int = 0, to: Int = -actionBarHeight, endAction: (() -> Unit)? = null): ViewPropertyAnimator = view.apply {
            translationY = from.toFloat()
        }.animate().withLayer().translationY(to.toFloat())
                .setDuration(150).withEndAction {
                    view.translationY = 0f
                    endAction?.invoke()
                }

    /**
     * Jumps the view up by the action bar height and animates it back to 0 over 150 ms.
     */
    private fun translateBottom(view: View): ViewPropertyAnimator {
        view.translationY = -actionBarHeight.toFloat()
        return view.animate().translationY(0f)
                .setDuration(150)
    }

    /**
     * Uses the default animation duration, starting from 0.2 rather than 0.
     */
    private fun fadeInView(view: View): ViewPropertyAnimator {
        view.visibility = View.VISIBLE
        view.alpha = 0.2f
        return view.animate().alpha(1f)
    }

    internal val actionBarHeight: Int
        get() {
            val styledAttributes = controller.theme.obtainStyledAttributes(intArrayOf(R.attr.actionBarSize))
            val value = styledAttributes.getDimension(0, 0f).toInt()
            styledAttributes.recycle()
            return value
        }
}
