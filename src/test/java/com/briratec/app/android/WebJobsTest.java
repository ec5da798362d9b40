package com.briratec.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.briratec.app.android.SettingsJobsTest.Screens;
import com.briratec.app.android.fragments.AppGalleryFragment;
import com.briratec.app.android.fragments.AppLinkFragment;
import com.briratec.app.android.fragments.TipsFragment;
import com.briratec.app.android.features.onboarding.TutorialSlideFragment;
import com.ralrolor.mobihelp.activity.FeedbackActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Jobs 26 (app gallery and partner links), 28 (help page and in-app browser) and 30 (onboarding tutorial). The
 * WebView loads nothing under Robolectric, so where a page matters the test fetches the URL the app loaded from the
 * replacement server, as the browser would.
 */
@RunWith(RobolectricTestRunner.class)
public class WebJobsTest {
    private AppHost host;
    private BriratecMainActivity main;

    @Before
    public void setUp() {
        host = TrackerJobsTest.newHost();
    }

    @After
    public void tearDown() {
        TrackerJobsTest.releaseTheBand(host, main);
    }

    /**
     * Job 26: the gallery lists the partners the server offers; RunKeeper's link page opens in the in-app browser
     * with the server's token, and once the partner approved, the link screen reports it linked and unlinks it.
     */
    @Test
    public void partnerIsLinkedInTheBrowserAndUnlinkedFromTheGallery() throws IOException {
        main = host.newUserSignedIn("gallery@example.com");
        Screens.drawer(host, main, R.string.MAIN_MENU_GALLERY);
        assertTrue(shown(BriratecMainActivity.FragmentType.APP_GALLERY) instanceof AppGalleryFragment);
        assertEquals(Arrays.asList(main.getString(R.string.MYFITNESSPAL_TITLE), main.getString(R.string.RUNKEEPER_TITLE),
                main.getString(R.string.EVERYMOVE_TITLE)), galleryRows());

        openGalleryRow(R.string.RUNKEEPER_TITLE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.link_button).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.unlink_button).getVisibility());
        Screens.click(host, main.findViewById(R.id.link_button));

        String linkPage = shadowOf(webView()).getLastLoadedUrl();
        assertTrue(linkPage, linkPage.startsWith(host.backend.getBaseUrl() + "/url_RK_link?"));
        assertTrue(get(linkPage + "&approve=1").contains("Your account is now linked"));

        main.onBackPressed();
        host.pump();
        assertTrue(shown(BriratecMainActivity.FragmentType.APP_LINK) instanceof AppLinkFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.unlink_button).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.link_button).getVisibility());
        Screens.click(host, main.findViewById(R.id.unlink_button));
        assertTrue(shown(BriratecMainActivity.FragmentType.APP_GALLERY) instanceof AppGalleryFragment);

        openGalleryRow(R.string.RUNKEEPER_TITLE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.link_button).getVisibility());
    }

    /** Job 28: Help shows the server's help page (url_help) in the in-app browser; refresh goes back to it. */
    @Test
    public void helpShowsTheServersHelpPage() throws IOException {
        main = host.newUserSignedIn("help@example.com");
        Screens.drawer(host, main, R.string.MAIN_MENU_HELP);
        assertTrue(shown(BriratecMainActivity.FragmentType.TIPS) instanceof TipsFragment);

        WebView help = webView();
        String page = shadowOf(help).getLastLoadedUrl();
        assertEquals(host.backend.getBaseUrl() + "/url_help", page);
        assertTrue(get(page).contains("<h1>Help</h1>"));
        tapLink(help, host.backend.getBaseUrl() + "/url_sleep_info");
        Screens.click(host, main.findViewById(R.id.refreshButton));
        assertEquals(page, shadowOf(help).getLastLoadedUrl());
    }

    /**
     * Job 28 rules of the in-app browser: a mail link to the general contact opens the app's own contact form,
     * another mail link goes to a mail app, and the first PDF link is shown through the document viewer.
     */
    @Test
    public void helpBrowserRoutesMailAndPdfLinks() {
        main = host.newUserSignedIn("help-links@example.com");
        Screens.drawer(host, main, R.string.MAIN_MENU_HELP);
        WebView help = webView();

        tapLink(help, "mailto:" + main.getString(R.string.PAIRING_CONTACT_GENERAL));
        Intent contact = shadowOf(main).getNextStartedActivity();
        assertNotNull(contact);
        assertEquals(FeedbackActivity.class.getName(), contact.getComponent().getClassName());

        tapLink(help, "mailto:someone@example.org");
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:someone@example.org", mail.getDataString());

        String pdf = host.backend.getBaseUrl() + "/guide.pdf";
        tapLink(help, pdf);
        assertEquals("https://docs.google.com/gview?embedded=true&url=" + pdf, shadowOf(help).getLastLoadedUrl());
    }

    /**
     * Job 30: after the first pairing the tutorial shows the slides the server's feature set names, in its order;
     * the last slide's button ends it on a fresh home screen.
     */
    @Test
    public void tutorialAfterPairingShowsTheServersSlidesAndEndsOnHome() {
        main = host.newUserSignedIn("tutorial@example.com");
        TrackerJobsTest.startPairing(host, main);
        TrackerJobsTest.finishPairing(host, main);
        assertTrue(shown(BriratecMainActivity.FragmentType.TUTORIAL_SLIDES) instanceof TutorialSlideFragment);

        ViewPager pager = (ViewPager) Screens.find(main.findViewById(R.id.content_frame), ViewPager.class);
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            View slide = (View) pager.getAdapter().instantiateItem(pager, i);
            headers.add(((TextView) slide.findViewById(R.id.header)).getText().toString());
        }
        assertEquals(Arrays.asList(main.getString(R.string.onboard_double_tap_header),
                main.getString(R.string.onboard_homescreen_tiles_header),
                main.getString(R.string.onboard_personalize_view_header),
                main.getString(R.string.onboard_view_charts_header),
                main.getString(R.string.onboard_tracker_bar_header)), headers);

        pager.setCurrentItem(headers.size() - 1);
        host.pump();
        View last = (View) pager.getAdapter().instantiateItem(pager, headers.size() - 1);
        Screens.click(host, last.findViewById(R.id.button));
        assertNotNull(shown(BriratecMainActivity.FragmentType.TILES));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    private Fragment shown(BriratecMainActivity.FragmentType type) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return fragment != null && type.getTag().equals(fragment.getTag()) ? fragment : null;
    }

    /** Titles of the gallery rows that are shown. */
    private List<String> galleryRows() {
        ViewGroup rows = main.findViewById(R.id.content_frame).findViewById(R.id.container);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).getVisibility() == View.VISIBLE) {
                titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.header)).getText().toString());
            }
        }
        return titles;
    }

    private void openGalleryRow(int title) {
        ViewGroup rows = main.findViewById(R.id.content_frame).findViewById(R.id.container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView header = rows.getChildAt(i).findViewById(R.id.header);
            if (main.getString(title).equals(header.getText().toString())) {
                Screens.click(host, rows.getChildAt(i));
                return;
            }
        }
        throw new AssertionError("no gallery row " + main.getString(title));
    }

    private WebView webView() {
        return (WebView) Screens.find(main.findViewById(R.id.content_frame), WebView.class);
    }

    /** A tap on a link in the page: the WebView asks its client whether to load it. */
    private void tapLink(WebView view, String url) {
        if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url)) {
            view.loadUrl(url);
        }
        host.pump();
    }

    /** What the browser gets for a URL from the replacement server. */
    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            assertEquals(200, connection.getResponseCode());
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
