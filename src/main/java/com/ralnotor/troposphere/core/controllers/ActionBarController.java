/*
 * Builds and drives the app's top toolbar from configuration and per-page metadata: side buttons,
 * logo, title, background, border and a search bar. The flow starts in init, which reads
 * configuration and registers observers. createView then binds the toolbar views and starts
 * downloading the button, logo, background and search icon images. When the downloads finish,
 * resourcesDownloaded turns the images into BadgeButtons and invalidates the options menu, and
 * createUiMenu then lays the buttons out for the current page. Each jump or metadata update
 * refreshes actionItems, the background and the title. Page scripts change buttons, badges and the
 * title at run time through handleAction; those changes are stored so that the next menu layout
 * keeps them.
 */
package com.ralnotor.troposphere.core.controllers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.actionbar.BackgroundUpdater;
import com.ralnotor.troposphere.actionbar.R;
import com.ralnotor.troposphere.actionbar.SearchBar;
import com.ralnotor.troposphere.actionbar.SearchBarView;
import com.ralnotor.troposphere.actionbar.TallSearchBar;
import com.ralnotor.troposphere.actionbar.WideSearchBar;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.interfaces.ConfigArray;
import com.ralnotor.troposphere.interfaces.ConfigBoolean;
import com.ralnotor.troposphere.interfaces.ConfigInteger;
import com.ralnotor.troposphere.interfaces.ConfigJSON;
import com.ralnotor.troposphere.interfaces.ConfigString;
import com.ralnotor.troposphere.interfaces.MenuHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Font;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.SearchManager;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.utils.html.Html;
import com.ralnotor.troposphere.views.BadgeButton;

import java.util.ArrayList;
import java.util.HashMap;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

@TroposphereController
public class ActionBarController extends BaseController<Toolbar> implements MenuHandler, BackHandler {

    /**
     * Config keys for each button's two image states. The _processed variants are keys under which
     * createButtons stores the loaded Drawables inside the button's own JSON config, so later code
     * reads images straight from that config.
     */
    private static final String ITEM_NORMAL_SUFFIX = "image_normal_state";
    private static final String ITEM_NORMAL_SUFFIX_PROCESSED = ITEM_NORMAL_SUFFIX + "_processed";
    private static final String ITEM_SELECTED_SUFFIX = "image_selected_state";
    private static final String ITEM_SELECTED_SUFFIX_PROCESSED = ITEM_SELECTED_SUFFIX + "_processed";

    /**
     * Button configs for each side, in display order; each needs a "name", and "back" and "menu"
     * entries get no image downloads or buttons.
     */
    @ConfigArray(path = "left_buttons", isOptional = true)
    private JSONArray leftButtons;
    @ConfigArray(path = "right_buttons", isOptional = true)
    private JSONArray rightButtons;

    /**
     * Per-button image overrides set by the set_button_state action; layoutButtons prefers them,
     * and handleJump clears them so they last only for one page.
     */
    private HashMap<String, Drawable> buttonStates;
    /**
     * Built buttons by name. createButtons fills this map, and only names with a loaded normal
     * image appear in it.
     */
    private HashMap<String, BadgeButton> actionButtons;
    /**
     * Badge text by button name, kept even when the button does not exist yet so that
     * createButtons can apply it later.
     */
    private HashMap<String, String> badges;
    private SearchBar searchBar;
    public ViewGroup rightContainer;
    public ViewGroup leftContainer;
    public ViewGroup centerContainer;
    public ViewGroup searchContainer;

    private View.OnClickListener buttonClickListener;

    private boolean mResourceShowTitles;


    private BackgroundUpdater mBackgroundUpdater;
    private Drawable mBackground;
    /**
     * False while the page metadata sets its own background image or color, which stops the
     * downloaded config background from replacing it.
     */
    private boolean mUseConfigBackground = true;
    public View imageBackground;
    public View mToolbarBackground;
    public View appBarLayout;
    /**
     * Filled by gatherResources for every named button, including back and menu.
     */
    private JSONObject allButtons; // button configs by name, used for setting button states
    private Drawable searchIcon;
    /**
     * If true, the search bar gets focus after the next jump or when a modal is hidden.
     */
    public boolean forceFocusOnSearch;
    /**
     * Time in the background, in milliseconds, after which the search is focused and cleared again
     * when the app returns to the foreground.
     */
    @ConfigInteger(path = "search_at_startup.hide_time", isOptional = true, defaultValue = -1, multiplier = 1000)
    private int searchHideTime;
    /**
     * A value of the timestamp when the app has exited a foreground.
     */
    private long appExitTime;
    /**
     * Criteria that must be met to focus the search automatically.
     */
    @ConfigJSON(path = "search_at_startup.criteria", isOptional = true)
    private JSONObject startupCriteria;
    /**
     * For correctly handling expanding the text bar when modal shows.
     */
    public boolean focusState;
    public boolean focusStateOnModalShow;
    /**
     * Default search mode.
     */
    @ConfigString(path = "default_search_mode", isOptional = true)
    private String defaultSearchMode;

    /**
     * The default provider.
     */
    private String defaultProvider;
    /**
     * Action items from the page metadata; each entry is either a plain name string (shown) or an
     * object with name, hidden, url, hint, provider, visibility_criteria and search_context.
     */
    private JSONArray actionItems;
    /**
     * Default color from config, used when a page sets none.
     */
    private int backgroundColor;
    /**
     * Last color applied to the toolbar background; 0 means none yet or an image background was
     * set, and in either case the next color change is applied without the reveal animation.
     */
    private int currentBackgroundColor;
    /**
     * Location that require the hamburger menu.
     */
    private ArrayList<String> hamburgerLocations;
    public  ImageView logoView;
    private Drawable logo;
    public Drawable backArrow;
    @ConfigJSON(path = "navigation_subview.border", isOptional = true)
    private JSONObject configBorder;
    private View border;
    @ConfigBoolean(path = "show_titles", isOptional = true, defaultValue = true)
    private boolean mShowTitles;
    private TextView titleView;
    private SearchManager.SearchProvider searchProvider;
    /**
     * Set when the menu is opened, so that the next menu creation is skipped.
     */
    private boolean skipMenuCreation;
    /**
     * Config default for the system navigation bar, "#000000" when unset; pages may override it
     * per page.
     */
    private int navigationBarColor;

    public ActionBarController(NavigationManager manager) {
        super(manager);
    }

    @Override
    protected void init() throws Exception {
        // Registers as the menu handler so that menu creation, opening and item selection are
        // routed here.
        this.getActivity().setMenuHandler(this);
        // Each button carries its target URL as its view tag; a click hands that URL to the
        // navigation manager, and a null tag is ignored.
        buttonClickListener = v -> {
            String url = (String) v.getTag();
            if (url != null)
                manager.handleUrl(url);
        };

        actionButtons = new HashMap<>();
        badges = new HashMap<>();
        buttonStates = new HashMap<>();
        allButtons = new JSONObject();
        readHamburgerLocations();

        // Config may list extra message names that should rebuild the menu; each is routed to
        // onInvalidateMessage.
        JSONArray messages = Config.opt(getAddress("invalidate_messages"), null);
        if (messages != null) {
            for (int i = 0; i < messages.size(); i++) {
                NotificationCenter.addObserver(this, messages.getString(i), "onInvalidateMessage");
            }
        }
        // When startup criteria are configured, the first jump tries to focus the search;
        // requestFocusOnSearch still checks the criteria.
        forceFocusOnSearch = startupCriteria != null;
        // searchHideTime defaults to -1, so the foreground and background observers are only
        // registered when a positive hide time is configured.
        if (searchHideTime > 0) {
            NotificationCenter.addObserver(this, "app.launch_from_background", "onAppLaunchFromBackground");
            NotificationCenter.addObserver(this, "app.exit_to_background", "onAppExitToBackground");
        }

        backgroundColor = Config.getColor(getAddress("navigation_subview.background_color"));
        backArrow = ContextCompat.getDrawable(BaseApp.getInstance(), R.drawable.ic_arrow_back_24dp);
        // Tints the back arrow with the action bar color so it matches the drawer icon tinted in
        // createUiMenu.
        backArrow.setColorFilter(ContextCompat.getColor(BaseApp.getInstance(), R.color.action_bar), PorterDuff.Mode.SRC_ATOP);
        navigationBarColor = Config.optColor(getAddress("android_navigation_bar_color"), "#000000");

        // The provider of a right button named "search" becomes the fallback provider for
        // showSearch; when several match, the last one wins.
        if (rightButtons != null) {
            for (JSONObject item : rightButtons.toJSONList()) {
                Object name = item.opt("name");
                if ("search".equals(name)) {
                    defaultProvider = item.optString("provider");
                }
            }
        }
    }

    /**
     * create the view of the controller
     */
    @Override
    protected void createView() {
        // createView is called on every jump and after downloads, so it builds the views only
        // once.
        if (view != null)
            return;

        // The toolbar comes from the layout manager, while the app bar, backgrounds, center
        // container and border are looked up on the activity or the app bar layout.
        view = manager.getLayoutManager().getToolbarLayout().findViewById(R.id.toolbar);
        appBarLayout = getActivity().findViewById(R.id.app_bar_layout);
        appBarLayout.setVisibility(View.VISIBLE);
        mToolbarBackground = getActivity().findViewById(R.id.toolbar_background);

        // adds content of all toolbar containers
        inflate(R.layout.toolbar_internal, view, true);

        leftContainer = view.findViewById(R.id.left_container);
        rightContainer = view.findViewById(R.id.right_container);
        centerContainer = appBarLayout.findViewById(R.id.center_container);
        searchContainer = view.findViewById(R.id.search_container);
        titleView = view.findViewById(R.id.title);
        border = appBarLayout.findViewById(R.id.toolbar_border);
        imageBackground = getActivity().findViewById(R.id.image_background);

        JSONObject titleFontConfig = Config.opt(getAddress("navigation_subview.title_font"), null);
        if (titleFontConfig != null) {
            new Font(titleFontConfig, false).setFont(titleView);
        }

        final TroposphereActivity activity = getActivity();
        // Setup the ActionBar
        activity.setSupportActionBar(view);
        ActionBar actionbar = activity.getSupportActionBar();
        if (actionbar != null) {
            //show back arrow
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setHomeButtonEnabled(true);
            actionbar.setTitle("");
            actionbar.show();
        }

        // logoView is created here but only added to centerContainer once a logo image has loaded.
        logoView = new ImageView(activity);
        // Starts the image downloads; resourcesDownloaded continues the setup when they finish.
        gatherResources();
    }

    @Override
    public boolean handleJump(CacheResponse response) {
        // Image overrides from set_button_state apply only to the page that set them.
        buttonStates.clear();
        createView();
        super.handleJump(response);
        // The search is only focused after the base class has handled the jump.
        if (forceFocusOnSearch) {
            requestFocusOnSearch();
        }
        // Modal pages leave the home icon alone.
        if (manager.getLayoutManager().isModalMode()) return false;
        boolean isBackPossible = manager.getHistory().isBackPossible(response);
        // Hamburger locations show the drawer icon even when going back is possible.
        boolean upArrowEnabled = isBackPossible && !isHamburgerLocation(response.getURL());
        setHomeUpIcon(upArrowEnabled);

        // This controller never claims the jump; false is returned on every path.
        return false;
    }

    @Override
    public void handleMetadata(JSONObject metadata, String url) {
        // Metadata from modal pages is ignored, so the toolbar keeps showing the underlying page.
        if (manager.getLayoutManager().isModalMode()) return;
        this.metadata = metadata;
        baseUrl = url;
        update(metadata, baseUrl);
    }

    @Override
    public void createOptionsMenu(final Menu menu) {
        // menuOpened sets this flag, so the rebuild that directly follows opening the menu is
        // skipped once and the layout is not torn down.
        if (skipMenuCreation) {
            skipMenuCreation = false;
            return;
        }
        // createUiMenu touches views, so when called from another thread it is posted to the UI
        // handler instead.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            createUiMenu(menu);
        } else {
            //The caller thread is NOT UI
            TroposphereActivity.handler.post(() -> createUiMenu(menu));
        }
    }

    @Override
    public void menuOpened(Menu menu) {
        skipMenuCreation = true;
    }

    /**
     * With a drawer toggle, disabling the drawer indicator makes the toolbar show the home-as-up
     * indicator, which is set to backArrow. Without a toggle, the home button itself is shown or
     * hidden.
     */
    private void setHomeUpIcon(boolean toArrow) {
        //set home or up arrow
        ActionBarDrawerToggle drawerToggle = manager.getLayoutManager().getDrawerToggle();
        ActionBar actionBar = this.getActivity().getSupportActionBar();
        if (drawerToggle != null) {
            drawerToggle.setDrawerIndicatorEnabled(!toArrow);
            if (actionBar != null)
                actionBar.setHomeAsUpIndicator(backArrow);
            manager.getLayoutManager().syncDrawer();
        } else {
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(toArrow);
                actionBar.setDisplayHomeAsUpEnabled(toArrow);
            }
        }
    }

    @NotificationMethod(messages = "nav_bar.set_title")
    public void setTitle(NotificationCenter.AppMessage message) {
        // Titles disabled by config or page metadata ignore this message.
        if (!mResourceShowTitles)
            return;
        this.setTitle((String) message.extra.get("title"));
    }

    private void setTitle(final String title) {
        // Posted so that it can be called from a non-UI thread; an empty or null title clears the
        // text.
        post(() -> {
            if (TextUtils.isEmpty(title))
                titleView.setText("");
            else titleView.setText(title);
        });
    }

    @NotificationMethod(messages = {})
    public void onInvalidateMessage() {
        post(() -> getActivity().supportInvalidateOptionsMenu());
    }

    /**
     * Reads action_bar.title first and falls back to the top-level "title" key, then to ""; the
     * text is rendered as HTML.
     */
    private void setTitle(JSONObject metadata) {
        // read the title from BOTH new and old paths
        String title = (String) Utils.getFromMap("action_bar.title", metadata);
        if (title == null) {
            title = metadata.optString("title", "");
        }
        titleView.setText(Html.fromHtml(title));
    }

    private void createUiMenu(Menu menu) {
        if (view == null) return;
        // Focus must be read before the containers are cleared, so that a focused search bar can
        // be expanded again after the rebuild.
        boolean restoreFocus = searchBar != null && searchBar.hasFocus();
        leftContainer.removeAllViews();
        rightContainer.removeAllViews();

        ActionBarDrawerToggle drawerToggle = manager.getLayoutManager().getDrawerToggle();
        if (drawerToggle != null) {
            // The drawer icon is tinted on each rebuild, matching the tinted back arrow.
            drawerToggle.getDrawerArrowDrawable().setColor(ContextCompat.getColor(this, R.color.action_bar));
        }

        boolean foundSearch = layoutButtons(leftButtons, leftContainer, menu, restoreFocus);
        foundSearch |= layoutButtons(rightButtons, rightContainer, menu, restoreFocus);
        // With no search button but an action_bar.mode in the metadata, a search bar is still
        // shown, with Utils.json() objects as action item and button config; the returned button
        // is not used.
        if (!foundSearch && metadata.search("action_bar.mode", null) != null) {
            //if no search button -> still show a search in navigation bar by following metadata instruction
            showSearch(Utils.json(), Utils.json(), "search", false);
        } else if (!foundSearch && searchBar != null) {
            //clear search if no search button in this page or specified by metadata
            searchBar.clear();
            // Dropping the reference makes the next showSearch create a fresh bar.
            searchBar = null;
        }

        //Show/hide logo only if it's specified or not ignored by metadata search mode
        if (logoView != null) {
            // The logo is hidden when the metadata asks for it, or when the current search bar
            // ignores the logo.
            boolean hideLogo = metadata.searchBoolean("action_bar.hide_logo", false);
            int visibility = hideLogo ? View.GONE : View.VISIBLE;
            if (searchBar != null) {
                if (searchBar.isIgnoringLogo())
                    visibility = View.GONE;
            }
            logoView.setVisibility(visibility);
        }
    }

    /**
     * Lay the buttons into the containers.
     *
     * @param buttonList       list of the buttons JSONs.
     * @param container        a container to layout buttons to.
     * @param menu             the menu to inflate buttons to.
     * @param restoreFocus     whether the search bar had focus and should be expanded again.
     * @return {@code true} if a search button was laid out.
     */
    private boolean layoutButtons(JSONArray buttonList, ViewGroup container, Menu menu, boolean restoreFocus) {
        boolean createdSearch = false;
        // A null button list or a null actionItems counts as empty.
        int numButtons = buttonList == null ? 0 : buttonList.size();
        int numActionItems = actionItems == null ? 0 : actionItems.length();

        int j;
        // iteratively goes and creates the buttons, checking its status according to the gathered action items
        for (int i = 0; i < numButtons; ++i) {
            // Entries that are not JSON objects are skipped.
            JSONObject buttonInfo = buttonList.optJSONObject(i);
            if (buttonInfo == null) continue;
            String name = buttonInfo.getString("name");
            String relUrl = Utils.realUrl(buttonInfo.optString("url"));
            // Without a matching action item, a button shows only when its config marks it
            // is_omnipresent.
            boolean showButton = buttonInfo.optBoolean("is_omnipresent");
            JSONObject actionItem = null;
            // Looks for the first action item with this button's name. An object item decides
            // visibility through hidden and its optional visibility_criteria environment flag and
            // may replace the URL. A plain string item simply turns the button on.
            for (j = 0; j < numActionItems; ++j) {
                // try to extract status for each button (from JS or not - depends on the way action items were added)
                actionItem = actionItems.optJSONObject(j);
                if (actionItem != null) {
                    // Example: actionItems ["share", {"name":"search","hidden":true}] and button
                    // "search": index 0 is a string that does not match, index 1 is an object that
                    // matches, so showButton becomes false and the button is skipped.
                    if (!actionItem.getString("name").equals(name)) continue;
                    String condName = actionItem.optString("visibility_criteria", null);
                    boolean alwaysShow = condName == null || Environment.env.searchBoolean(condName, false);
                    showButton = !actionItem.optBoolean("hidden") && alwaysShow;
                    relUrl = actionItem.optString("url", relUrl);
                } else {
                    if (!actionItems.getString(j).equals(name)) continue;
                    // actionItem is turned on by default
                    showButton = true;
                }
                // if actionItem exists and is present - break
                break;
            }
            // no matching action item
            if (j == numActionItems) actionItem = null;
            if (!showButton) continue;
            Drawable normalImage = (Drawable) buttonInfo.get(ITEM_NORMAL_SUFFIX_PROCESSED);
            Drawable selectedImage = (Drawable) buttonInfo.get(ITEM_SELECTED_SUFFIX_PROCESSED);
            // An override from set_button_state wins over the config images.
            Drawable buttonImage = buttonStates.get(name);
            if (buttonImage == null) {
                buttonImage = normalImage;
                // With both images, a StateListDrawable is built. It shows one image when the
                // button is pressed or selected and the other otherwise, and the two swap when the
                // selected_condition flag in the environment holds.
                if (selectedImage != null) {
                    String condition = buttonInfo.optString("selected_condition", null);
                    boolean validCondition = false;
                    if (condition != null) {
                        Object value = Environment.env.get(condition);
                        if (value != null)
                            validCondition = value instanceof Boolean ? (boolean) value : true;
                    }

                    final int[] STATE_NORMAL = new int[]{
                            android.R.attr.state_pressed, android.R.attr.state_enabled};
                    final int[] STATE_SELECTED = new int[]{
                            android.R.attr.state_selected, android.R.attr.state_enabled};
                    final int[] STATE_DEFAULT = StateSet.WILD_CARD;
                    // Example: with the condition met, the button rests on the selected image and
                    // shows the normal one while pressed.
                    Drawable pressedDrawable = validCondition ? normalImage : selectedImage;
                    Drawable defaultDrawable = validCondition ? selectedImage : normalImage;
                    StateListDrawable d = new StateListDrawable();
                    d.addState(STATE_NORMAL, pressedDrawable);
                    d.addState(STATE_SELECTED, pressedDrawable);
                    d.addState(STATE_DEFAULT, defaultDrawable);
                    buttonImage = d;
                }
            }
            BadgeButton button = actionButtons.get(name);
            // Any name starting with "search" is handed to the search bar, which returns the icon
            // button only when the bar style uses one.
            if (name.startsWith("search")) {
                createdSearch = true;
                button = showSearch(actionItem, buttonInfo, name, restoreFocus);
            }
            // Buttons whose normal image never loaded, or search bars without an icon, add nothing
            // to the container.
            if (button == null) continue;
            button.setTag(relUrl);
            button.setImageDrawable(buttonImage);
            addButton(container, button);
        }
        return createdSearch;
    }

    /**
     * Shows the search bar for the given button.
     *
     * @param actionItem the matching action item, may be null
     * @param buttonInfo the button config
     * @param buttonName the button name
     * @param expand     whether to expand the search bar
     * @return the search button to lay out, or null
     */
    private BadgeButton showSearch(JSONObject actionItem, JSONObject buttonInfo, String buttonName, boolean expand) {
        // Without metadata the mode is "", which picks the default SearchBarView. The mode strings
        // "widesearch" and "tallsearch" choose the other two bar classes.
        String searchMode = metadata == null ? "" : metadata.search("action_bar.mode", defaultSearchMode);
        Class<? extends SearchBar> newClass = SearchBarView.class;
        switch (searchMode) {
            case "widesearch":
                newClass = WideSearchBar.class;
                break;
            case "tallsearch":
                newClass = TallSearchBar.class;
                break;
        }
        // An existing bar of the same class is reused and shown; a bar of a different class is
        // cleared and replaced.
        if (searchBar == null) {
            createSearchBar(newClass, buttonName);
        } else if (newClass != searchBar.getClass()) {
            searchBar.clear();
            createSearchBar(newClass, buttonName);
        } else {
            searchBar.show();
        }

        // A bar that had focus before the rebuild is expanded again; otherwise it only receives
        // the current mode.
        if (expand) {
            searchBar.expand(false, false);
        } else {
            searchBar.setSearchMode(searchMode);
        }

        BadgeButton searchButton = null;
        if (searchBar.usesIcon()) {
            searchButton = actionButtons.get(buttonName);
        }
        String defaultHint = Config.opt(getAddress("lang.label.search"), "");
        // An action item's hint overrides the localized default label.
        String hint = actionItem != null ? actionItem.optString("hint", defaultHint) : defaultHint;
        searchBar.setHint(Html.fromHtml(hint));

        String provider;
        Object context;
        // Provider and search context come from the button config, then are overridden by the
        // matching action item when it has them; the provider falls back to the one found in init.
        provider = buttonInfo.optString("provider", defaultProvider);
        context = buttonInfo.opt("search_context");
        if (actionItem != null) {
            if (actionItem.opt("search_context") != null)
                context = actionItem.opt("search_context");
        }
        if (actionItem != null) {
            provider = actionItem.optString("provider", provider);
        }
        searchBar.setSearchContext(context);
        //the provider is currently started by the name, so we need to rerun this every time
        SearchManager.SearchProvider sProvider = SearchManager.getInstance().getProvider(provider);
        if (sProvider != null && searchBar != null) {
            // Switching to a different provider instance clears the typed text, so a query is not
            // carried into another provider.
            if (sProvider != searchProvider) {
                searchBar.getSearchView().setText("");
            }
            searchProvider = sProvider;
            searchBar.setProvider(sProvider);
            int options = sProvider.getImeOptions();
            // The provider's IME options are kept, and IME_FLAG_NO_EXTRACT_UI is added so the
            // keyboard does not open a full-screen extracted editor.
            searchBar.getSearchView().setImeOptions(options | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        } else if (provider != null) {
            logf("provider is missing: %s", provider);
        }
        return searchButton;
    }

    private void createSearchBar(Class<? extends SearchBar> newClass, String buttonName) {
        logf("CreateBar: " + newClass.getSimpleName());
        // Only the tall bar receives a button icon, taken from the right button that has the same
        // name.
        if (newClass == SearchBarView.class) {
            searchBar = new SearchBarView(this);
        } else if (newClass == WideSearchBar.class) {
            searchBar = new WideSearchBar(this);
        } else if (newClass == TallSearchBar.class) {
            searchBar = new TallSearchBar(this);
            setIcon(buttonName);
        }
        // logo and searchIcon are null until resourcesDownloaded has run, which sets them again on
        // the existing bar.
        searchBar.setLogoIcon(logo);
        searchBar.setSearchIcon(searchIcon);
    }

    /**
     * Searches only rightButtons, and the last entry with a matching name wins. The icon is the
     * processed normal image, so it is null until createButtons has run.
     */
    private void setIcon(String buttonName) {
        Drawable icon = null;
        if (rightButtons != null) {
            for (JSONObject btn : rightButtons.toJSONList()) {
                String name = btn.getString("name");
                if (!name.equals(buttonName)) continue;
                icon = (Drawable) btn.get(ITEM_NORMAL_SUFFIX_PROCESSED);
            }
        }
        if (searchBar != null) {
            searchBar.setIcon(icon);
        }
    }

    private void addButton(ViewGroup container, BadgeButton button) {
        // Buttons are reused between rebuilds, so each one is detached from its old wrapper before
        // being placed again.
        LayoutManager.clearParentView(button);
        button.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        // Each button is wrapped in its own FrameLayout from button_parent and centered inside it.
        FrameLayout parent = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.button_parent, container, false);
        parent.addView(button, params);
        container.addView(parent);
    }

    @Override
    public void menuItemSelected(MenuItem item) {
        // Only the search item is handled; it expands the bar and focuses it.
        if (item.getItemId() == R.id.search) {
            searchBar.expand(true, true);
        }
    }

    @Override
    public synchronized void cancelDownloadingResources() {
        if (mBackgroundUpdater != null) {
            mBackgroundUpdater.cancel();
            mBackgroundUpdater = null;
        }
    }

    /**
     * Gather the resources needed for the buttons, background, logo and search icon.
     */
    private void gatherResources() {
        // Requests both image states for every button except back and menu. Each image is stored
        // under name plus suffix, the key that createButtons later passes to getDrawable.
        String[] state_suffix_name = new String[]{
                ITEM_NORMAL_SUFFIX,
                ITEM_SELECTED_SUFFIX
        };

        if (leftButtons != null) {
            int n = leftButtons.size();
            for (int i = 0; i < n; ++i) {
                JSONObject button = leftButtons.optJSONObject(i);
                if (button == null) continue;
                String name = button.getString("name");
                allButtons.put(name, button);
                if (name.equals("back") || name.equals("menu")) continue;
                for (int idx = 0; idx < state_suffix_name.length; ++idx) {
                    String attr_name = state_suffix_name[idx];
                    createDrawableRequest("left_buttons[" + i + "]", name + attr_name, attr_name);
                }
            }
        }
        if (rightButtons != null) {
            int n = rightButtons.size();
            for (int i = 0; i < n; ++i) {
                JSONObject button = rightButtons.optJSONObject(i);
                if (button == null) continue;
                String name = button.getString("name");
                allButtons.put(name, button);
                if (name.equals("back") || name.equals("menu")) continue;
                for (int idx = 0; idx < state_suffix_name.length; ++idx) {
                    String attr_name = state_suffix_name[idx];
                    createDrawableRequest("right_buttons[" + i + "]", name + attr_name, attr_name);
                }
            }
        }
        // The action icon is only requested when config provides a resolvable URL.
        String url = Utils.getAlternativeResourceUrl(Config.opt(getAddress("navigation_subview.action.icon")));
        if (url != null) {
            addAsynchronousRequest(url, "action_button");
        }
        // Background, logo and search icon are requested under the keys read back in
        // resourcesDownloaded.
        createDrawableRequest("navigation_subview.background_image", "background", "url");
        createDrawableRequest("navigation_subview.logo", "logo", "icon");
        createDrawableRequest("search_subview", "search_icon", "search_field_icon");
        // The download only starts when at least one request was queued.
        if (asyncStates != null && !asyncStates.isEmpty()) {
            downloadAdditionalResources();
        }
    }

    @Override
    public void requestFailed(CacheResponse response) {
        // A failed request still counts as finished, so resourcesDownloaded runs once the last
        // task ends, whatever the mix of successes and failures.
        ++finishedTasksCount;
        if (finishedTasksCount == totalTasksCount)
            resourcesDownloaded();
    }

    /**
     * Creates view and buttons on successfully finished tasks.
     */
    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();
        // Downloads may finish before the first jump has built the views.
        if (view == null) createView();
        logo = getDrawable("logo");
        searchIcon = getDrawable("search_icon");
        createButtons(leftButtons);
        createButtons(rightButtons);

        if (logo != null) {
            logoView.setImageDrawable(logo);
            // A view that already has a parent cannot be added again, so the logo is only added
            // the first time.
            if (logoView.getParent() == null)
                centerContainer.addView(logoView);
        }
        if (searchBar != null) {
            searchBar.setLogoIcon(logo);
            searchBar.setSearchIcon(searchIcon);
            // Refreshes the tall bar's icon now that the processed button images exist.
            setIcon("search");
        }
        mBackground = getDrawable("background");
        // The config background is only applied while the current page sets no background of its
        // own.
        if (mBackground != null && mUseConfigBackground)
            this.setBackground(mBackground);
        // Invalidating the menu makes createOptionsMenu lay out the newly built buttons.
        getActivity().supportInvalidateOptionsMenu();
        // Calls the base version directly, which skips the override above and so leaves a page
        // background download running.
        super.cancelDownloadingResources();
    }

    private void createButtons(JSONArray buttonList) {
        // Buttons whose normal image did not load get no BadgeButton, so they never show.
        if (buttonList == null || buttonList.size() == 0) return;
        int n = buttonList.size();
        for (int i = 0; i < n; ++i) {
            JSONObject button = buttonList.optJSONObject(i);
            if (button == null) continue;
            String name = button.getString("name");
            if (name.equals("back") || name.equals("menu")) continue;
            Drawable img_normal = getDrawable(name + ITEM_NORMAL_SUFFIX);
            Drawable img_selected = getDrawable(name + ITEM_SELECTED_SUFFIX);
            if (img_normal == null) continue;
            // Loaded images are stored in the button's config JSON, where layoutButtons, setIcon
            // and set_button_state read them.
            button.put(ITEM_NORMAL_SUFFIX_PROCESSED, img_normal);
            button.put(ITEM_SELECTED_SUFFIX_PROCESSED, img_selected);
            BadgeButton btn = new BadgeButton(this, null, R.attr.toolbarNavigationButtonStyle);
            btn.setBadgeConfig(Config.opt(getAddress("badge"), null));
            // Applies any badge that arrived through set_badge before the button existed.
            btn.setBadge(badges.get(name));
            String title = button.optString("title", null);
            // Buttons without a title get a fixed size: the bitmap size for bitmaps, the minimum
            // size for nine-patches, and wrap content for other drawables.
            if (title == null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                if (img_normal instanceof BitmapDrawable) {
                    BitmapDrawable img = (BitmapDrawable) img_normal;
                    params.width = img.getBitmap().getWidth();
                    params.height = img.getBitmap().getHeight();
                } else if (img_normal instanceof NinePatchDrawable) {
                    NinePatchDrawable img = (NinePatchDrawable) img_normal;
                    params.width = img.getMinimumWidth();
                    params.height = img.getMinimumHeight();
                }
                btn.setLayoutParams(params);
            }

            actionButtons.put(name, btn);
            // The tag set here is the default URL; layoutButtons replaces it with the action
            // item's URL on each layout.
            btn.setTag(Utils.realUrl(button.optString("url")));
            btn.setOnClickListener(buttonClickListener);
        }
    }

    /**
     * Invalidate the options menu (on demand by some notifications).
     */
    @NotificationMethod(messages = {})
    public void onInvalidate() {
        post(() -> {
            getActivity().supportInvalidateOptionsMenu();
        });
    }

    private void update(JSONObject metadata, String baseUrl) {
        // Action items are replaced on every update, which drops any show or hide changes made on
        // the previous page.
        actionItems = metadata.searchJSONArray("action_bar.action_items");
        // With a null baseUrl (from onChangeUrl) only the action items, title, border and menu are
        // refreshed, and the previous show-title setting stays in force.
        if (baseUrl != null) {
            mResourceShowTitles = metadata.searchBoolean("action_bar.show_title", mShowTitles);
            ArrayList<String> backgroundImageUrls = (ArrayList) metadata.search("action_bar.background_image.url");
            String url = Utils.getAlternativeResourceUrl(backgroundImageUrls, baseUrl);
            String background_color = metadata.searchString("action_bar.background_color");
            int color = this.backgroundColor;
            if (background_color != null) {
                color = Utils.string2color(background_color);
            }
            // Example: a page with only a background color gives url null and color set, so the
            // config background is disabled and the color is applied instantly, removing any
            // image.
            mUseConfigBackground = url == null && background_color == null;
            // An image URL starts a BackgroundUpdater download and sets the color underneath
            // without clearing the current image.
            if (url != null) {
                mBackgroundUpdater = new BackgroundUpdater(this, url);
                setBackgroundColor(color, false);
            } else if (background_color != null) {
                setBackgroundColor(color, true);
            } else {
                // Pages with no background of their own get the downloaded config image when it
                // exists, else the plain config color.
                if (mBackground != null) {
                    this.setBackground(mBackground);
                    setBackgroundColor(this.backgroundColor, false);
                } else {
                    setBackgroundColor(this.backgroundColor, true);
                }
            }
            if (logoView != null) {
                boolean hideLogo = metadata.searchBoolean("action_bar.hide_logo", false);
                int visibility = hideLogo ? View.GONE : View.VISIBLE;
                logoView.setVisibility(visibility);
            }
            // Set the navigation bar color
            String pageNavigationBarColor = metadata.searchString("action_bar.navigation_bar_color");
            // Each page either uses its own navigation bar color or restores the config color, so
            // one page's color does not carry over to the next.
            if (pageNavigationBarColor == null) {
                getActivity().getWindow().setNavigationBarColor(navigationBarColor);
            } else {
                getActivity().getWindow().setNavigationBarColor(Utils.string2color(pageNavigationBarColor));
            }
        }
        if (mResourceShowTitles)
            this.setTitle(metadata);
        else
            this.setTitle("");
        // The page's border config wins over the config default; null hides the border.
        showBorder(metadata.search("action_bar.border", configBorder));
        // Rebuilds the buttons for the new action items.
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Updates the action bar from the metadata passed with the message.
     */
    @NotificationMethod(
            messages = "bookmark.change_url"
    )
    public void onChangeUrl(NotificationCenter.AppMessage message) {
        // Called with a null base URL, so the background and logo are kept.
        update((JSONObject) message.extra.get("meta"), null);
    }

    @NotificationMethod(messages = {})
    public void onAppLaunchFromBackground() {
        // Only pages that have a search bar are affected.
        if (searchBar == null) return;
        long now = System.currentTimeMillis();
        // searchHideTime is in milliseconds, the config seconds multiplied by 1000. Example:
        // hide_time 30 gives 30000, so returning after 45 s (45000 ms) focuses and clears the
        // search, while returning after 10 s changes nothing.
        if (now - appExitTime > searchHideTime) {
            forceFocusOnSearch = true;
            requestFocusOnSearch();
            searchBar.getSearchView().setText("");
        }
    }

    @NotificationMethod(messages = {})
    public void onAppExitToBackground() {
        appExitTime = System.currentTimeMillis();
    }

    @NotificationMethod(messages = "app.show_modal")
    public void onModalShow() {
        // Stores whether the search was focused when the modal opened, so onModalHide can give
        // focus back.
        focusStateOnModalShow = focusState;
    }

    private void requestFocusOnSearch() {
        // Configured startup criteria must be met by the environment, otherwise no focus is
        // requested.
        if (startupCriteria != null && !Environment.env.criteriaMet(startupCriteria)) return;
        // The delay lets pending layout finish; the bar is checked again when the task runs, since
        // it may have been dropped meanwhile.
        postDelayed(() -> {
            if (searchBar != null) searchBar.expand(true, true);
        }, 200);
    }

    @NotificationMethod(messages = "app.hide_modal")
    public void onModalHide() {
        // Focus is restored after a modal when it is forced or when the search had focus as the
        // modal opened.
        final boolean forceFocus = forceFocusOnSearch || focusStateOnModalShow;
        if (!forceFocus || searchBar == null) return;
        requestFocusOnSearch();
    }

    @Override
    public void handleAction(String type, JSONObject data, Object processedData, NavigationManager.ActionRequestListener actionRequestListener) {
        switch (type) {
            case "set_button_state": {
                // The state name is used as the image key with "_processed" added, e.g.
                // "image_selected_state" reads the stored selected image; the button must
                // currently be laid out.
                String name = data.getString("name");
                BadgeButton button = actionButtons.get(name);
                if (button == null || button.getParent() == null) return;
                String state = data.getString("state");
                JSONObject states = allButtons.getJSONObject(name);
                Drawable image = (Drawable) states.get(state + "_processed");
                // Stored so that the next menu rebuild keeps the chosen image instead of the
                // default StateListDrawable.
                buttonStates.put(name, image);
                button.setImageDrawable(image);
                break;
            }

            case "show_button": {
                String name = data.getString("name");
                View button = actionButtons.get(name);
                if (button == null) return;
                button.setVisibility(View.VISIBLE);
                String url = data.optString("url", null);
                if (url != null) button.setTag(url);

                // The action items are updated so that the button stays visible when the menu is
                // rebuilt. An object entry loses its hidden flag, and a plain name entry is
                // replaced by an object with the URL. With no entry at all, a new one is appended.
                if (actionItems == null) actionItems = new JSONArray();
                int n = actionItems.length();
                for (int i = 0; i < n; ++i) {
                    JSONObject actionItem = actionItems.optJSONObject(i);
                    if (actionItem != null) {
                        if (!actionItem.getString("name").equals(name)) continue;
                        actionItem.remove("hidden");
                        if (url != null) actionItem.put("url", url);
                    } else {
                        if (!actionItems.getString(i).equals(name)) continue;
                        actionItems.remove(i);
                        actionItems.add(new JSONObject("name", name, "url", url));
                    }
                    getActivity().supportInvalidateOptionsMenu();
                    return;
                }
                actionItems.add(new JSONObject("name", name, "url", url));
                getActivity().supportInvalidateOptionsMenu();
                break;
            }

            case "hide_button": {
                String name = data.getString("name");
                View button = actionButtons.get(name);
                if (button == null) return;
                // A matching object entry is marked hidden, and a plain name entry is removed. In
                // both the removed and the missing case, a hidden entry is then appended, and the
                // rebuilt menu leaves the button out.
                if (actionItems == null) actionItems = new JSONArray();
                int n = actionItems.length();
                boolean addAction = true;
                for (int i = 0; i < n; ++i) {
                    JSONObject actionItem = actionItems.optJSONObject(i);
                    if (actionItem != null) {
                        if (!actionItem.getString("name").equals(name)) continue;
                        actionItem.put("hidden", true);
                        addAction = false;
                    } else {
                        if (!actionItems.getString(i).equals(name)) continue;
                        // a plain name entry is replaced by a hidden entry below
                        actionItems.remove(i);
                    }
                    break;
                }
                if (addAction) {
                    actionItems.put(new JSONObject("name", name, "hidden", true));
                }
                getActivity().supportInvalidateOptionsMenu();
                break;
            }

            case "set_title": {
                // Ignored when titles are disabled for the current page.
                if (mResourceShowTitles)
                    this.setTitle(data.getString("title"));
                break;
            }

            case "search": {
                // Does nothing when the page has no search bar.
                if (searchBar != null) searchBar.expand(true, true);
                break;
            }

            case "set_badge": {
                String name = data.getString("name");
                final String text = data.optString("text", null);
                final BadgeButton btn = actionButtons.get(name);
                // Saved even when the button does not exist yet, so that createButtons can apply
                // it; visible buttons are updated on the UI thread.
                badges.put(name, text);
                if (btn == null) return;
                TroposphereActivity.handler.post(() -> {
                    btn.setBadge(text);
                });
            }
        }
    }

    @Override
    public void backPressed() {
        // A back press the bar does not consume removes focus from the search field.
        if (!searchBar.onBackPressed()) {
            searchBar.getSearchView().clearFocus();
        }
    }

    @Override
    public void invalidateViewCaches() {
        super.invalidateViewCaches();
        // Config may have changed, so the hamburger locations are read again.
        readHamburgerLocations();
    }

    /**
     * Populate the list of locations where hamburger menu is required.
     */
    private void readHamburgerLocations() {
        // Keeps the previous list when the config has no basement menu items.
        JSONArray items = Config.opt("basement_menu.items", null);
        if (items == null) return;
        hamburgerLocations = new ArrayList<String>(items.size());
        for (JSONObject i : items.toJSONList()) {
            // Items whose jump URL does not resolve are skipped.
            String url = Utils.getAlternativeResourceUrl(i.opt("jump_url"));
            if (url == null) continue;
            hamburgerLocations.add(url);
        }
    }

    /**
     * Exact string comparison against the resolved jump URLs; with no list, no URL is a hamburger
     * location.
     */
    private boolean isHamburgerLocation(String url) {
        if (hamburgerLocations == null) return false;
        for (String i : hamburgerLocations) {
            if (url.equals(i)) return true;
        }
        return false;
    }

    /**
     * Applies the background to the toolbar.
     */
    public void setBackground(Drawable drawable) {
        if (imageBackground != null)
            imageBackground.setBackground(drawable);
        // Resetting to 0 makes the next color change apply without the reveal animation.
        currentBackgroundColor = 0;
    }

    private void setBackgroundColor(int color, boolean instant) {
        // Instant changes remove the background image so that the plain color shows.
        if (instant) imageBackground.setBackground(null);
        mToolbarBackground.setBackgroundColor(color);
        // The reveal only runs when a previous color exists and differs from the new one.
        if (currentBackgroundColor != color && currentBackgroundColor != 0) {
            // Reveal the changed color from the xPos, yPos
            // Get the center for the clipping circle
            int xPos = manager.getLayoutManager().getLastXPos();
            int yPos = manager.getLayoutManager().getLastYPos();
            // Get the final radius for the clipping circle
            int finalRadius = xPos * xPos + yPos * yPos;
            // Example: touch at (100, 50) on a 1000 px wide, 150 px high toolbar gives max(111.8,
            // 901.4) cast to 901, plus 150, so 1051.
            float hypo = (int) Math.max(Math.sqrt(finalRadius),
                    Math.sqrt((mToolbarBackground.getWidth() - xPos) * (mToolbarBackground.getWidth() - xPos) + yPos * yPos));
            hypo += mToolbarBackground.getHeight();
            // Create the animator for this view (the start radius is 1)
            Animator anim =
                    ViewAnimationUtils.createCircularReveal(mToolbarBackground, xPos, yPos, 1, hypo);
            anim.setDuration(250);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The app bar takes the new color only after the reveal ends, so the old color
                    // shows around the growing circle.
                    appBarLayout.setBackgroundColor(color);
                }
            });
            // Start the animation
            anim.start();
            // Fade out a temporary view on top:
            final ViewGroup mainFrame = manager.getLayoutManager().getMainFrame();
            // A temporary overlay in the main frame plays the same reveal while fading out, and
            // removes itself when the fade ends.
            final View newView = getLayoutInflater().inflate(R.layout.color_reveal_layout, mainFrame, false);
            View revealView = newView.findViewById(R.id.color);
            mainFrame.addView(newView);
            newView.animate().alpha(0f).withEndAction(() -> mainFrame.removeView(newView)).setDuration(250);
            ViewAnimationUtils.createCircularReveal(revealView, xPos, yPos, 1, hypo).setDuration(250).start();
        }
        // Recorded so that the next call can tell whether the color changed.
        currentBackgroundColor = color;
    }

    /**
     * Show a border at the bottom of the action bar, as configured in its JSON.
     *
     * @param jsonBorder JSON object of the border config.
     */
    private void showBorder(JSONObject jsonBorder) {
        if (jsonBorder == null) {
            border.setVisibility(View.GONE);
            return;
        }
        border.setVisibility(View.VISIBLE);
        // Height and padding are converted from dp to pixels and default to 0; the color defaults
        // to white, and the padding sets the left and right margins.
        int height = jsonBorder.searchDpx("height", 0);
        int padding = jsonBorder.searchDpx("padding", 0);
        int color = Utils.string2color(jsonBorder.optString("color", "#ffffff"));
        border.setBackgroundColor(color);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) border.getLayoutParams();
        params.height = height;
        params.setMargins(padding, 0, padding, 0);
        border.setLayoutParams(params);
    }
}
