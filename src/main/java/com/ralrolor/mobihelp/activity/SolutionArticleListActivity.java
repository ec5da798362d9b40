package com.ralrolor.mobihelp.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.adapter.ArticleListAdapter;
import com.ralrolor.mobihelp.adapter.CategoryListAdapter;
import com.ralrolor.mobihelp.adapter.SectionHeader;
import com.ralrolor.mobihelp.adapter.SolutionSource;
import com.ralrolor.mobihelp.model.Article;
import com.ralrolor.mobihelp.model.ArticleItem;
import com.ralrolor.mobihelp.service.request.FetchSolutionsRequest;
import com.ralrolor.mobihelp.service.codec.ServiceUtils;
import com.ralrolor.mobihelp.util.MobihelpSettings;
import com.ralrolor.mobihelp.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Lists help solutions in one of two modes. Without filter tags it shows categories with a
 * contact-us footer. With filter tags it loads matching articles directly and shows a need-help
 * footer. Expanding search swaps the list's adapter and click listener.
 */
public class SolutionArticleListActivity extends EventfulActionBarActivity {

    private ContentLoadingProgressBar progressBar;

    private ListView             listView;

    private View                 emptyView;

    private Button               contactUsButton;

    private Button               needHelpButton;

    private TextView             unreadCountView;

    private SolutionSource       categorySource;

    CategoryListAdapter          categoryAdapter;

    ArticleListAdapter           articleAdapter;

    private View                 contactUsFooter;

    private View                 needHelpFooter;

    private MobihelpSettings     settings;

    boolean                      searchActive           = false;

    String                       searchQuery            = "";

    private Menu                 optionsMenu;

    private boolean              solutionsUpdated       = false;

    boolean                      settingsMissing        = false;

    boolean                      filteredByTags         = false;

    View                         myConversationsGroup;

    View                         solutionsLabel;

    private boolean              hideContactUs          = false;

    boolean                      menuInvalidated        = false;

    SearchView                   searchView;

    private static final int     ARTICLES_LOADER_ID     = 222;

    private static final int     CATEGORY_LOADER_ID     = 111;

    private static final int     UPDATES_LOADER_ID      = 333;

    List                         articleList            = new ArrayList();

    List                         categoryList           = new ArrayList();

    List                         folderList             = new ArrayList();

    private List                 pendingList            = new ArrayList();

    List                         searchResults          = new ArrayList();

    /**
     * Every article the category loader delivered; allItems is the part of it the category list
     * shows.
     */
    List                         articles               = new ArrayList();

    List                         allItems               = new ArrayList();

    /**
     * The folder searches are narrowed to. This screen has no such choice, so it stays null and
     * searches cover every folder.
     */
    String                       selectedFolderId       = null;

    /**
     * True while a search for a notification's tags runs. This screen is not opened from
     * notifications, so it stays false.
     */
    boolean                      fromNotification       = false;

    private ArrayList<String>    filterTags             = new ArrayList<String>();

    LoaderManager.LoaderCallbacks updatesLoaderCallbacks = new CountLoaderCallbacks(this);

    LoaderManager.LoaderCallbacks categoryLoaderCallbacks = new ArticleListLoaderCallbacks(this);

    LoaderManager.LoaderCallbacks searchLoaderCallbacks = new SearchLoaderCallbacks(this);

    MenuItemCompat.OnActionExpandListener searchExpandListener = new SearchExpandListener(this);

    AdapterView.OnItemClickListener articleClickListener = new ArticleItemClickListener(this);

    AdapterView.OnItemClickListener categoryClickListener = new FolderItemClickListener(this);

    SearchView.OnQueryTextListener queryListener        = new SearchQueryTextListener(this);

    View.OnClickListener         clickListener          = new ClickListener(this);

    /*
     * Utilities
     */
    final void updateContactUsMenuItem() {
        // The menu is null until onCreateOptionsMenu runs. When contact-us is disabled by
        // settings, the item stays hidden and search never shows it.
        if ((optionsMenu != null)) {
            MenuItem contactUsItem = optionsMenu.findItem(R.id.mobihelp_menu_item_contact_us);
            if (contactUsItem != null && !hideContactUs) {
                contactUsItem.setVisible(!searchActive);
            }
        }
    }

    /**
     * With app config present, the list replaces the spinner. Without it, the list stays hidden
     * and the spinner keeps running until a solutions-updated broadcast sets solutionsUpdated.
     * Only then is the empty view shown.
     */
    final void refreshListState() {
        synchronized (this) {
            if (!settingsMissing) {
                hideProgress();
                ViewUtils.show(getListView());
                ViewUtils.hide(getEmptyView());
            } else {
                ViewUtils.hide(getListView());
                if (!solutionsUpdated) {
                    ViewUtils.hide(getEmptyView());
                } else {
                    hideProgress();
                    ViewUtils.show(getEmptyView());
                }
            }
        }
    }

    private void createContactUsFooter() {
        LayoutInflater li = LayoutInflater.from(this);
        contactUsFooter = li.inflate(R.layout.mobihelp_contactus_footer, null, false);
        contactUsButton = (Button) contactUsFooter.findViewById(R.id.mobihelp_support_contact_us);
        contactUsButton.setOnClickListener(clickListener);
        getListView().setFooterDividersEnabled(false);
    }

    private void createNeedHelpFooter() {
        LayoutInflater li = LayoutInflater.from(this);
        needHelpFooter = li.inflate(R.layout.mobihelp_need_help_footer, null, false);
        needHelpButton = (Button) needHelpFooter.findViewById(R.id.mobihelp_support_need_more_help);
        needHelpButton.setOnClickListener(clickListener);
        getListView().setFooterDividersEnabled(false);
    }

    final boolean isContactUsHidden() {
        return hideContactUs || !getSettings().hasConversations();
    }

    final void showContactUsFooter() {
        if (hideContactUs) {
            return;
        }
        // Only one of the two footers is kept on the list, so the other one is removed before this
        // one is added.
        if (getListView().getFooterViewsCount() > 0) {
            getListView().removeFooterView(needHelpFooter);
        }
        // Created lazily because onCreate builds this footer only in untagged mode with contact-us
        // enabled.
        if (contactUsFooter == null) {
            createContactUsFooter();
        }
        getListView().addFooterView(contactUsFooter);
    }

    final void hideContactUsFooter() {
        getListView().removeFooterView(contactUsFooter);
    }

    /**
     * This removes the contact-us footer and adds the need-help one. It is the mirror of
     * showContactUsFooter, but it has no hideContactUs check.
     */
    final void showNeedHelpFooter() {
        if (getListView().getFooterViewsCount() > 0) {
            getListView().removeFooterView(contactUsFooter);
        }
        if (needHelpFooter == null) {
            createNeedHelpFooter();
        }
        getListView().addFooterView(needHelpFooter);
    }

    /**
     * The adapter and click listener are always switched together, so a click is always read with
     * the matching item type.
     */
    final void showCategoryList() {
        getListView().setAdapter(categoryAdapter);
        getListView().setOnItemClickListener(categoryClickListener);
    }

    final void showArticleList() {
        getListView().setAdapter(articleAdapter);
        getListView().setOnItemClickListener(articleClickListener);
    }

    private void maybePromptSetup() {
        if (getSettings().getAppConfig() == null) {
            com.ralrolor.mobihelp.util.MobihelpUtils.refreshAppConfig(this, true);
        }
    }

    /**
     * This only styles the search view. Any failure is swallowed, which leaves the default
     * background.
     */
    private void applySearchBackground(SearchView searchView) {
        try {
            TypedArray a = getSupportActionBar().getThemedContext().getTheme()
                    .obtainStyledAttributes(new int[] { R.attr.actionBarItemBackground });
            if ((a == null) || (a.getIndexCount() == 0)) {
                return;
            }
            int resId;
            // Only a positive id is applied. The -1 default means the attribute did not resolve.
            if ((resId = a.getResourceId(0, -1)) > 0) {
                searchView.setBackgroundResource(resId);
            }
            a.recycle();
        } catch (Exception ex) {
        }
    }

    // Adds a header at the first article of each folder; articles are expected grouped by folder.
    private static List<SectionHeader> buildSectionHeaders(List list) {
        List<SectionHeader> result = new ArrayList<SectionHeader>();
        ArticleItem prevItem = null;
        for (int i = 0; i < list.size(); i++) {
            ArticleItem item = (ArticleItem) list.get(i);
            // i == 0 short-circuits the check, so the null prevItem is never read. For example,
            // folders A, A, B, A give headers at 0 (A), 2 (B) and 3 (A). An empty list gives no
            // headers.
            if (i == 0 || !prevItem.getFolder().getId().equals(item.getFolder().getId())) {
                result.add(new SectionHeader(i, item.getFolder().getName()));
            }
            prevItem = item;
        }
        return result;
    }

    final void showProgress() {
        if (progressBar != null) {
            progressBar.show();
        }
    }

    private void updateUnreadCount(final int unreadCount) {
        // A count of zero or less hides the badge instead of showing "0".
        if (unreadCount <= 0) {
            ViewUtils.hide(unreadCountView);
        } else {
            ViewUtils.show(unreadCountView);
            unreadCountView.setText(String.valueOf(unreadCount));
        }
    }

    private void hideProgress() {
        if (progressBar != null) {
            progressBar.hide();
        }
    }

    final void searchArticles(final String searchKey) {
        // Queries are ignored unless the search view is expanded. restartLoader drops any search
        // still running, so only the latest query delivers results.
        if (searchActive) {
            Bundle b = new Bundle();
            b.putString("searchKey", searchKey);
            // Folder, tag and search queries all share ARTICLES_LOADER_ID. Starting one replaces
            // whichever article query ran before.
            getSupportLoaderManager().restartLoader(ARTICLES_LOADER_ID, b, searchLoaderCallbacks);
        }
    }

    /*
     * Search, loading and list state, used by the loader callbacks and the search listener
     */
    final void setSearchExpanded(boolean expanded) {
        searchActive = expanded;
        // The solutions label stays hidden while search is open, as onResume keeps it.
        if (expanded) {
            ViewUtils.hide(solutionsLabel);
        } else {
            ViewUtils.show(solutionsLabel);
        }
    }

    final boolean isLoadingStopped() {
        return progressBar == null || progressBar.getVisibility() != View.VISIBLE;
    }

    final void hideLoadingLayout() {
        hideProgress();
    }

    /**
     * Fades the empty view in when a load found no articles, and hides it otherwise.
     */
    final void animateError(boolean show) {
        if (!show) {
            ViewUtils.hide(getEmptyView());
        } else if (getEmptyView().getVisibility() != View.VISIBLE) {
            ViewUtils.show(getEmptyView());
            getEmptyView().startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        }
    }

    final void onCountLoaded(Integer count) {
        updateUnreadCount(count);
    }

    // Keeps the first five articles of each folder; articles are expected grouped by folder.
    static List<Article> filterFirstFiveArticles(List<Article> articles) {
        List<Article> result = new ArrayList<Article>();
        String folderId = null;
        int count = 0;
        for (Article article : articles) {
            if (!article.getFolderId().equals(folderId)) {
                folderId = article.getFolderId();
                count = 0;
            }
            if (count++ < 5) {
                result.add(article);
            }
        }
        return result;
    }

    /**
     * Once a load or a search is over, the category list gets its contact-us footer back. The
     * adapter shown is left as it is, so an open folder stays open.
     */
    final void restoreGridLayoutState() {
        if (!searchActive && !filteredByTags && getListView().getFooterViewsCount() == 0) {
            showContactUsFooter();
        }
    }

    /**
     * Shows the latest search results in the article list, headed by folder. In tag mode that list
     * is the root and carries the need-help footer.
     */
    final void onSearchResultsLoaded() {
        articleList.clear();
        articleList.addAll(searchResults);
        articleAdapter.setSectionHeaders(buildSectionHeaders(articleList));
        showArticleList();
        if (filteredByTags && getListView().getFooterViewsCount() == 0) {
            showNeedHelpFooter();
        }
    }

    final void onNotificationSearchFinished() {
        fromNotification = false;
    }

    /**
     * Gives the search field the hint colour of the action bar's theme.
     */
    final void setDefaultSearchViewHintColor() {
        TextView queryText = (TextView) searchView.findViewById(R.id.search_src_text);
        TypedArray a = getSupportActionBar().getThemedContext().getTheme()
                .obtainStyledAttributes(new int[] { android.R.attr.textColorHint });
        ColorStateList hintColor = a.getColorStateList(0);
        a.recycle();
        if (queryText != null && hintColor != null) {
            queryText.setHintTextColor(hintColor);
        }
    }

    private View getEmptyView() {
        if (emptyView == null) {
            emptyView = findViewById(R.id.empty);
        }
        return emptyView;
    }

    private ListView getListView() {
        if (listView == null) {
            listView = (ListView) findViewById(R.id.list);
        }
        return listView;
    }

    
    final MobihelpSettings getSettings() {
        if (settings == null) {
            settings = new MobihelpSettings(this);
        }
        return settings;
    }

    @Override
    protected void onBroadcastReceived(Context context, Intent intent) {
        // getAction() is dereferenced directly. The receiver is registered only for the two
        // actions listed in getReceiverActions.
        if (intent.getAction().equals("com.ralrolor.mobihelp.actions.SolutionsUpdatedAction")) {
            solutionsUpdated = true;
            refreshListState();
        } else if (intent.getAction().equals("com.ralrolor.mobihelp.actions.TicketListUpdatedAction")) {
            // A changed ticket list reloads the unread-count loader.
            getSupportLoaderManager().restartLoader(UPDATES_LOADER_ID, null, updatesLoaderCallbacks);
        }

    }

    public void openArticle(long itemId) {
        Intent intent = new Intent(SolutionArticleListActivity.this, SolutionArticleActivity.class);
        intent.putExtra("articleId", Long.toString(itemId));
        this.startActivity(intent);
    }

    public void openFolder(long folderId) {
        Bundle b = new Bundle();
        b.putString("folderId", Long.toString(folderId));
        getSupportLoaderManager().restartLoader(ARTICLES_LOADER_ID, b, searchLoaderCallbacks);
    }

    @Override
    protected String[] getReceiverActions() {
        return new String[] { "com.ralrolor.mobihelp.actions.SolutionsUpdatedAction",
                "com.ralrolor.mobihelp.actions.TicketListUpdatedAction" };
    }

    @Override
    public void onBackPressed() {
        // Back is handled in this order: collapse an open search first. Then go from articles back
        // to categories. In tag mode the article list is the root, so the activity finishes.
        if (searchActive && (optionsMenu != null)) {
            MenuItem mi = optionsMenu.findItem(R.id.mobihelp_menu_item_search_solutions);
            if (mi != null) {
                MenuItemCompat.collapseActionView(mi);
            }
        } else if (getListView().getOnItemClickListener() == articleClickListener) {
            if (!filteredByTags) {
                showCategoryList();
            } else {
                finish();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobihelp_activity_solution_list);
        if (isFinishing()) {
            return;
        }
        com.ralrolor.mobihelp.util.MobihelpUtils.setActivityTitle(this, R.string.mobihelp_activity_title_solution_list);
        com.ralrolor.mobihelp.util.MobihelpUtils.setupActionBar(this);
        progressBar = (ContentLoadingProgressBar) findViewById(R.id.clprogressbar);
        unreadCountView = (TextView) findViewById(R.id.mobihelp_support_unread_count_view);
        solutionsLabel = findViewById(R.id.mobihelp_support_solutions_label);
        myConversationsGroup = findViewById(R.id.mobihelp_support_my_conversations_group);
        myConversationsGroup.setOnClickListener(clickListener);
        ViewUtils.hide(getEmptyView());

        // This is read once per creation. Later setting changes apply only after the activity is
        // recreated.
        hideContactUs = getSettings().isContactUsDisabled();

        // filteredByTags becomes true only when the stored array yields at least one tag. An empty
        // array keeps category mode.
        JSONArray tagsArray = getSettings().getJSONArray("TAGS_FOR_FILTERED_SOLUTIONS");
        if (tagsArray.length() > 0) {
            filterTags.clear();
            filterTags.addAll(com.ralrolor.mobihelp.util.MobihelpUtils.toStringList(tagsArray));
            filteredByTags = filterTags.size() > 0;
        }

        if (hideContactUs) {
            ViewUtils.hide(myConversationsGroup);
        }

        if (!filteredByTags) {
            if (!hideContactUs) {
                createContactUsFooter();
            }
            getSupportLoaderManager().initLoader(CATEGORY_LOADER_ID, null, categoryLoaderCallbacks);
        } else {
            createNeedHelpFooter();
            Bundle b = new Bundle();
            b.putStringArrayList("tags", filterTags);
            getSupportLoaderManager().initLoader(ARTICLES_LOADER_ID, b, searchLoaderCallbacks);
        }

        categorySource = new SolutionSource(this, categoryList);
        categoryAdapter = new CategoryListAdapter(this, R.layout.mobihelp_listitem_category, categorySource);
        showCategoryList();
        articleAdapter = new ArticleListAdapter(this, articleList);

        com.ralrolor.mobihelp.util.MobihelpUtils.registerActivity(this);
        // 2 * 60 * 1000L is 120,000 ms, which is two minutes.
        com.ralrolor.mobihelp.util.MobihelpUtils.scheduleSolutionsSync(getApplicationContext(), 2 * 60 * 1000L);
        maybePromptSetup();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mobihelp_solutions_list, menu);
        MenuItem searchItem = menu.findItem(R.id.mobihelp_menu_item_search_solutions);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setIconifiedByDefault(true);
        searchView.setOnQueryTextListener(queryListener);
        searchView.setQueryHint(getString(R.string.mobihelp_hint_solutions_search_query_hint));
        MenuItemCompat.setOnActionExpandListener(searchItem, searchExpandListener);
        applySearchBackground(searchView);
        // Search is offered only in category mode. In tag mode the article set is fixed by the
        // tags.
        if (!filteredByTags) {
            searchItem.setVisible(true);
        } else {
            searchItem.setVisible(false);
        }

        MenuItem contactUsItem = menu.findItem(R.id.mobihelp_menu_item_contact_us);
        if (!hideContactUs) {
            contactUsItem.setVisible(true);
        } else {
            contactUsItem.setVisible(false);
        }
        // The menu is stored last. updateContactUsMenuItem and onBackPressed do nothing with it
        // until this point.
        optionsMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mobihelp_menu_item_contact_us) {
            if (getSettings().isAppDisabled()) {
                com.ralrolor.mobihelp.util.MobihelpUtils.showAppDisabledMessage(SolutionArticleListActivity.this);
            } else {
                Intent intent = new Intent(SolutionArticleListActivity.this, FeedbackActivity.class);
                startActivity(intent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is reset on every resume, so the empty view waits for a fresh solutions broadcast
        // rather than a stale one.
        solutionsUpdated = false;
        if (getSettings().getAppConfig() == null) {
            settingsMissing = true;
        } else {
            settingsMissing = false;
        }
        // During an active search the conversations group keeps its current state and the
        // solutions label stays hidden.
        if (!searchActive) {
            myConversationsGroup.setVisibility(isContactUsHidden() ? View.GONE : View.VISIBLE);
            ViewUtils.show(solutionsLabel);
        } else {
            ViewUtils.hide(solutionsLabel);
        }
        // The unread badge is only loaded when conversations exist.
        if (getSettings().hasConversations()) {
            getSupportLoaderManager().restartLoader(UPDATES_LOADER_ID, null, updatesLoaderCallbacks);
        }
        // Force a request to fetch and cache solutions
        if (!getSettings().isAppDisabled()) {
            final FetchSolutionsRequest solutionsReq = new FetchSolutionsRequest();
            // The fetch is forced on every resume while the app is enabled. The spinner is then
            // cleared by refreshListState.
            solutionsReq.setForceLoad(true);
            ServiceUtils.startRequest(this, solutionsReq);
            showProgress();
        }
    }

    @Override
    public void supportInvalidateOptionsMenu() {
        // The flag is set before the rebuild so that code checking it sees that the menu was
        // invalidated.
        menuInvalidated = true;
        super.invalidateOptionsMenu();
    }

}
