/*
 * Shows one help article chosen by the "articleId" intent extra, with its HTML body in a custom
 * web view under a title and an up/down vote panel that slides in and out. onCreate starts loader
 * 0 with that id, then builds the screen by adding the web view's layout and a centred progress
 * indicator to the root layout. The loader's cursor reaches loadArticleContent, which wraps the
 * description in a full HTML page. The web view is given this activity as its
 * ChromeVisibilityListener, so its calls toggle the action bar, title, divider and vote panel. The
 * isArticleVoted flag is set from the saved bundle, the vote store and a successful vote
 * broadcast, and once true it stops the vote panel from sliding.
 */
package com.ralrolor.mobihelp.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.loader.ArticleCursorLoader;
import com.ralrolor.mobihelp.service.codec.ServiceUtils;
import com.ralrolor.mobihelp.service.request.GenericResponse;
import com.ralrolor.mobihelp.util.ArticleVoteStore;
import com.ralrolor.mobihelp.util.FeatureFlags;
import com.ralrolor.mobihelp.util.MobihelpUtils;

public class SolutionArticleActivity extends EventfulActionBarActivity implements LoaderManager.LoaderCallbacks<Cursor>, ChromeVisibilityListener {

    String articleId;
    ArticleWebView webView;
    private View currentView;
    private View titleDivider;
    private String articleTitle;
    private Button upvoteButton;
    private Button downvoteButton;
    private TextView titleView;
    private RelativeLayout rootLayout;
    /**
     * Bundle key under which onSaveInstanceState stores isArticleVoted and restoreVotedState reads
     * it back.
     */
    private static String articleVotedKey = "isArticleVoted";
    
    private int animationDuration;
    private boolean useActionBarForSolutions;
    private boolean isArticleVoted;
    private LinearLayout votingView;
    /**
     * The cursor is owned here: it is closed when a new one replaces it in onArticleCursorLoaded
     * and when the loader resets.
     */
    private Cursor cursor;

    /**
     * These objects are built while the activity itself is constructed, so they already exist when
     * onCreate attaches them to the web view and the vote buttons.
     */
    WebViewClient webViewClient = new ArticleWebViewClient(this);
    View.OnClickListener voteClickListener = new VoteClickListener(this);
    View progressView;
    
    /**
     * Fades the web view in and the progress indicator out over animationDuration.
     * animationDuration is only set at the end of onCreate, so a call before that uses a duration
     * of 0.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    final void crossFadeViews() {
        // View.animate only exists from API 12, so older devices just swap visibility with no
        // fade.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            currentView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
        } else {
            // Alpha is set to 0 before the view is made visible, so it never appears at full
            // opacity before the fade starts.
            currentView.setAlpha(0f);
            currentView.setVisibility(View.VISIBLE);
            // Each view reuses one property animator, so passing null clears any listener left
            // from an earlier fade.
            currentView.animate().alpha(1f).setDuration(animationDuration).setListener(null);
            progressView.animate().alpha(0f).setDuration(animationDuration).setListener(new HideAnimatorListener(this));
        }
    }

    private void slideUpVotingView(){
        // Once the article has been voted on, the panel is never slid in again.
        if(!isArticleVoted) {
            Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);
            // The web view layout is added to the RelativeLayout after the panel, so the panel
            // must be brought to the front to draw over it.
            votingView.bringToFront();
            // The theme background is applied each time the panel is shown, so the article does
            // not show through behind the buttons.
            applyWindowBackground();
            votingView.startAnimation(slideUp);
            votingView.setVisibility(View.VISIBLE);
        }
    }

    final void slideDownVotingView(){
        if(!isArticleVoted){
            Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down);
            votingView.startAnimation(slideDown);
            votingView.setVisibility(View.GONE);
        }
    }

    final View getVotingPanel() {
        return votingView;
    }

    private void hideActionBar(){
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    private void showActionBar(){
        if(getSupportActionBar() != null) {
            getSupportActionBar().show();
        }
    }

    /**
     * Returns true only when the theme defines mh_display_actionbar_for_solutions and it resolves
     * to true. A missing attribute or any exception gives false.
     */
    private boolean shouldDisplayActionBar() {
        try {
            Resources.Theme theme = getTheme();
            TypedArray array = theme.obtainStyledAttributes(
                    new int[] {R.attr.mh_display_actionbar_for_solutions});
            // getIndexCount is 0 when the theme does not define the attribute, so the getBoolean
            // default never decides the answer on its own.
            if (array != null && array.getIndexCount() != 0 && array.getBoolean(0,false)) {
                // The array is recycled on both the early-return path and the fall-through path.
                array.recycle();
                return true;
            }
            if (array != null) {
                array.recycle();
            }
        } catch (Exception e) {
            Log.e("MOBIHELP", "Exception", e);
        }
        return false;
    }

    private void applyWindowBackground() {
        try {
            Resources.Theme theme = getTheme();
            TypedArray array = theme.obtainStyledAttributes(
                    new int[] {android.R.attr.windowBackground});
            if (array != null && array.getIndexCount() != 0) {
                // hasValue tells "no color resolved" apart from opaque white, which is also -1. Any
                // exception is logged and leaves the panel's current background.
                int background = array.getColor(0,-1);
                if(!array.hasValue(0)) // no color resolved, fall back to grey
                    votingView.setBackgroundColor(getResources().getColor(R.color.mobihelp_background_grey));
                else
                    votingView.setBackgroundColor(background);
            }
            if (array != null) {
                array.recycle();
            }
        } catch (Exception e) {
            Log.e("MOBIHELP", "Exception", e);
        }
    }

    /**
     * If the theme does not opt in, the action bar is hidden for this whole screen, and hideChrome
     * and showChrome then leave it alone.
     */
    private void setupActionBar() {
        useActionBarForSolutions = this.shouldDisplayActionBar();
        if (!useActionBarForSolutions) {
            hideActionBar();
        } else {
            MobihelpUtils.setActionBarTitle(this, R.string.mobihelp_activity_title_solution_article);
        }
    }

    private void scheduleContentReveal() {
        // Posted on the web view, so the ScrollRunnable runs on the UI thread 500 ms after
        // showChrome.
        webView.postDelayed(new ScrollRunnable(this), 500);
    }

    /**
     * A null bundle means a fresh start, so the flag starts as false. onCreate later overwrites it
     * from the vote store.
     */
    private void restoreVotedState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            isArticleVoted  = false;
        } else {
            isArticleVoted  = savedInstanceState.getBoolean(articleVotedKey);
        }
    }

    void loadArticleContent() {
        // Nothing happens unless the cursor is open and has a first row, so an empty result leaves
        // the web view and title unchanged.
        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            String description = cursor.getString(cursor.getColumnIndex("description"));
            StringBuilder sb = new StringBuilder();
            description = description.replaceAll("src=\"//","src=\"http://").replaceAll("value=\"//","value=\"http://");
            sb.append("<!DOCTYPE html>  ");
            // The wrapper links normalize.css from raw resources and loads a script whose
            // correctIframe function runs when the body finishes loading.
            sb.append("<html><head>")
                    .append("<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_res/raw/normalize.css\"/>")
                    .append("<script src='file:///mobihelp_assets/mobihelp_hacks.js'></script>")
                    .append("</head>")
                    .append("<body onload='correctIframe()'>")
                    .append(description).append("</body></html>");
            articleTitle = cursor.getString(cursor.getColumnIndex("title"));
            webView.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
            titleView.setText(articleTitle);
        }
    }
    
    @Override
    protected void onBroadcastReceived(Context context, Intent intent) {
        // Only a successful response marks the article as voted and shows a toast. A failed
        // response changes nothing and shows no message.
        Bundle extras = intent.getExtras();
        String serializedResponse = extras.getString("MobihelpServiceResult");
        GenericResponse genericResponse  = (GenericResponse)ServiceUtils.getObject(serializedResponse);
        if(genericResponse.isSuccess()){
            isArticleVoted = true;
            Toast.makeText(this, R.string.mobihelp_message_vote_successful, Toast.LENGTH_LONG).show();
        } 
    }

    public void onArticleCursorLoaded(Loader<Cursor> loader, Cursor cur) {
        // The previous cursor is closed before the new one is adopted, so a repeated load does not
        // leave the old cursor open.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = cur;
        loadArticleContent();
    }

    @Override
    protected String[] getReceiverActions() {
        // This single vote-result action is the only broadcast this screen asks to receive.
        return new String[] { "com.ralrolor.mobihelp.actions.ArticleVotedAction" };
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreVotedState(savedInstanceState);
        Intent intent = getIntent();
        // Without an article id there is nothing to load, so the screen shows an error toast and
        // finishes before any view is set up.
        if (!intent.hasExtra("articleId")) {
            Toast.makeText(this, R.string.mobihelp_message_failed_to_load_solution_article, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Bundle args = new Bundle();
        articleId = intent.getStringExtra("articleId");
        args.putString("articleId", articleId);
        // Loader id 0 gets the article id through args, which onCreateLoader reads back.
        getSupportLoaderManager().initLoader(0, args, this);
        LayoutInflater inflator = LayoutInflater.from(this);

        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Places the web view below the title divider that the inflated layout provides.
        webViewParams.addRule(RelativeLayout.BELOW, R.id.mobihelp_solution_article_title_divider);
        setContentView(R.layout.mobihelp_activity_solution_article);
        // If the activity is already finishing, the views are not built.
        if (isFinishing()) {
            return;
        }
        ArticleVoteStore voteStore = new ArticleVoteStore(this);
        // The persisted vote store overrides the bundle value, so a vote made in an earlier
        // session keeps the panel hidden.
        isArticleVoted = voteStore.hasVoted(articleId);
        progressView = inflator.inflate(R.layout.mobihelp_progressbar, null);
        webView = new ArticleWebView(this);
        webView.setWebViewClient(webViewClient);
        webView.attachListener(this, Gravity.BOTTOM | Gravity.RIGHT);
        titleView = (TextView) findViewById(R.id.mobihelp_solution_article_title);
        rootLayout = (RelativeLayout) findViewById(R.id.mobihelp_solution_article_root_layout);
        votingView = (LinearLayout)findViewById(R.id.mobihelp_votingview);
        titleDivider = findViewById(R.id.mobihelp_solution_article_title_divider);
        rootLayout.addView(webView.getLayout(), webViewParams);
        // The progress indicator is added after the web view, so it sits on top of it, centred.
        rootLayout.addView(progressView, progressParams);

        setupActionBar();
        MobihelpUtils.initActivity(this);
        upvoteButton = (Button)findViewById(R.id.mobihelp_upvote);
        downvoteButton = (Button)findViewById(R.id.mobihelp_downvote);
        upvoteButton.setOnClickListener(voteClickListener);
        downvoteButton.setOnClickListener(voteClickListener);
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
        // crossFadeViews fades currentView in, so the web view becomes the view that is revealed.
        currentView = webView;
        animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new ArticleCursorLoader(this, args.getString("articleId"));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first navigates inside the web view when it can. Only when it cannot does the
        // activity handle Back normally.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canHandleBack()) {
            webView.handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        onArticleCursorLoaded(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The cursor is closed and then cleared, so loadArticleContent no longer reads from it
        // after a reset.
        cursor.close();
        cursor = null;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onPause() {
        super.onPause();
        // The newer pause API is preferred. The legacy pause is used only when the newer one is
        // unavailable, and resume has no matching legacy branch.
        if (FeatureFlags.isWebViewPauseSupported()) {
            webView.onPause();
        } else if (FeatureFlags.isLegacyWebViewPauseSupported()) {
            webView.pauseLegacy();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onResume() {
        super.onResume();
        ArticleVoteStore voteStore = new ArticleVoteStore(this);
        // The store is read again on resume, so a vote saved while this screen was in the
        // background keeps the panel from sliding in.
        isArticleVoted = voteStore.hasVoted(articleId);
        if (FeatureFlags.isWebViewPauseSupported()) {
            webView.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(articleVotedKey, isArticleVoted);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Any page load still running is stopped once the screen is no longer visible.
        webView.stopLoading();
    }
    
    @Override
    public void showVotingView() {
        slideUpVotingView();
    }

    @Override
    public void hideVotingView() {
        slideDownVotingView();
    }

    @Override
    public void hideChrome() {
        // The action bar is toggled only when the theme enabled it; otherwise setupActionBar has
        // already hidden it.
        if(useActionBarForSolutions){
            hideActionBar();
        }        
        titleView.setVisibility(View.GONE);
        titleDivider.setVisibility(View.GONE);
        // The vote panel is hidden at once, without the slide-down animation.
        votingView.setVisibility(View.GONE);
    }

    @Override
    public void showChrome() {
        if(useActionBarForSolutions) {
            showActionBar();
        }
        titleView.setVisibility(View.VISIBLE);
        titleDivider.setVisibility(View.VISIBLE);
        // The vote panel is not brought back here; it only reappears through showVotingView.
        scheduleContentReveal();
    }
}
