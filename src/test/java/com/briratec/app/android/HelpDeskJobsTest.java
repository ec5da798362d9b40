/*
 * Exercises the help desk library that the app embeds: reading and voting on articles, sending
 * tickets and notes, getting agent replies through the periodic sync, queueing a ticket while
 * offline, marking unread replies, and forgetting conversations at sign-out. The helpers open the
 * support screen from the drawer and the contact form from its menu, and host.open returns the
 * activity each step started. host.pump runs the queued work, so the server-side results exist
 * before the assertions that follow. host.helpDesk is seeded with folders and articles, and the
 * tests read back its ticket count, tickets, notes and votes. The sync tests turn on AlarmManager
 * auto-scheduling and move the main looper five minutes forward, which makes the repeating sync
 * run.
 */
package com.briratec.app.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briratec.app.tiles.CustomerSupportTile;
import com.google.gson.JsonObject;
import com.ralrolor.mobihelp.activity.ArticleWebView;
import com.ralrolor.mobihelp.activity.ConversationActivity;
import com.ralrolor.mobihelp.activity.FeedbackActivity;
import com.ralrolor.mobihelp.activity.SolutionArticleActivity;
import com.ralrolor.mobihelp.activity.SolutionArticleListActivity;
import com.ralrolor.mobihelp.activity.TicketListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 29, customer support: the phone tile, and the vendored help desk reached from the drawer's support entry
 * (R.id.feedback -> FT.FEEDBACK -> MobiFeedback.showSupport) against the help-desk replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpDeskJobsTest {

    /**
     * The help desk library's own list id, taken from its R class and not the app's; both the
     * folder and article list and the ticket list use it.
     */
    private static final int MH_LIST = com.ralrolor.mobihelp.R.id.list;

    /** The support entry of the drawer, and the help desk's first screen it opens. */
    private static SolutionArticleListActivity openSupport(AppHost host, BriratecMainActivity main) {
        // Clicking the drawer's feedback view starts the help desk's first screen, and host.open
        // returns that activity.
        main.findViewById(R.id.feedback).performClick();
        host.pump();
        return host.open(SolutionArticleListActivity.class);
    }

    /** The help desk's contact form, from the support screen's "Contact us" menu item. */
    private static FeedbackActivity contactUs(AppHost host, SolutionArticleListActivity support) {
        // The menu handler is called directly with a menu item that carries only the id, with no
        // inflated options menu behind it.
        support.onOptionsItemSelected(new RoboMenuItem(com.ralrolor.mobihelp.R.id.mobihelp_menu_item_contact_us));
        return host.open(FeedbackActivity.class);
    }

    /** Writes the message and submits the form. */
    private static void submit(AppHost host, FeedbackActivity form, String message) {
        ((EditText) form.findViewById(com.ralrolor.mobihelp.R.id.mobihelp_feedback_description)).setText(message);
        // Submitting is also a direct menu-item call; the pump lets the send finish, or lets it
        // fail validation.
        form.onOptionsItemSelected(new RoboMenuItem(com.ralrolor.mobihelp.R.id.mobihelp_menu_item_submit));
        host.pump();
    }

    /**
     * performItemClick needs a row view, so the adapter builds one with no convert view, and the
     * position and item id are passed as a real tap would pass them.
     */
    private static void clickRow(AppHost host, ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
        host.pump();
    }

    /**
     * A depth-first search that checks the view itself before its children and returns the first
     * instance of cls, or null when there is none.
     */
    private static <T> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Builds the row fresh and reads its android.R.id.text1 label, so every list read this way
     * needs that TextView in its rows.
     */
    private static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
    }

    /**
     * Maps the child's window position into the parent's coordinates and aims at its centre; for
     * example, a parent at (0,100) and an 80x60 child at (40,300) give x = 40 + 40 = 80 and y =
     * 200 + 30 = 230.
     */
    private static void tap(View parent, View child) {
        int[] p = new int[2];
        int[] c = new int[2];
        parent.getLocationInWindow(p);
        child.getLocationInWindow(c);
        float x = c[0] - p[0] + child.getWidth() / 2f;
        float y = c[1] - p[1] + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A DOWN followed by an UP 50 ms later, both sent to the parent, so the parent's own touch
        // handling routes the tap to the child.
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Android posts the click that follows ACTION_UP, so the main looper has to idle before
        // the click has run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reach: the Help tile dials support; the drawer's support entry opens the seeded folders; a reader opens an
     * article, reaches its end, votes it up, and the vote is counted once and remembered.
     */
    @Test
    public void phoneTileDialsAndSupportEntryReadsAndVotesOnAnArticle() {
        AppHost host = new AppHost();
        BriratecMainActivity main = host.newUserSignedIn("hd-read@example.com");

        // The Help tile is found by its class anywhere in the window.
        CustomerSupportTile tile = find(main.getWindow().getDecorView(), CustomerSupportTile.class);
        assertNotNull("Help tile on the tiles", tile);
        tap((View) tile.getParent(), tile);
        // Robolectric records the started intent without launching anything, so the dial action
        // and number can be checked.
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + main.getString(R.string.support_phone_number), dial.getDataString());

        SolutionArticleListActivity support = openSupport(host, main);
        ListView list = (ListView) support.findViewById(MH_LIST);
        // host.show returns the texts visible on the screen, here the names of the seeded folders.
        List<String> texts = host.show(support, "hd-folders");
        assertTrue(texts.contains("Pairing your tracker"));
        assertTrue(texts.contains("Signing in"));

        // After this click, row 1 is the folder's first article.
        clickRow(host, list, 0); // folder "Pairing your tracker": header, then its articles
        assertEquals("How do I pair my tracker?", rowText(list, 1));
        clickRow(host, list, 1);
        SolutionArticleActivity article = host.open(SolutionArticleActivity.class);
        assertEquals("How do I pair my tracker?",
                ((TextView) article.findViewById(com.ralrolor.mobihelp.R.id.mobihelp_solution_article_title)).getText());
        ArticleWebView page = find(article.getWindow().getDecorView(), ArticleWebView.class);
        // The article body is loaded with loadDataWithBaseURL, and the shadow keeps that data.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Hold the tracker close to the phone"));

        View voting = article.findViewById(com.ralrolor.mobihelp.R.id.mobihelp_votingview);
        // A one-pixel scroll is enough to reach the end of the article, and that reveals the
        // voting view.
        page.scrollBy(0, 1); // the end of the article
        assertEquals(View.VISIBLE, voting.getVisibility());
        article.findViewById(com.ralrolor.mobihelp.R.id.mobihelp_upvote).performClick();
        host.pump();
        // After the single upvote, the help desk holds [1, 0] for article 101.
        assertArrayEquals(new int[] {1, 0}, host.helpDesk.getVotes(101));
        assertEquals(article.getString(com.ralrolor.mobihelp.R.string.mobihelp_message_vote_successful),
                ShadowToast.getTextOfLatestToast());

        // Read again later: the article's end no longer asks for a vote.
        clickRow(host, list, 1);
        // The same article opened again must remember the vote: scrolling to its end leaves the
        // voting view gone.
        SolutionArticleActivity again = host.open(SolutionArticleActivity.class);
        find(again.getWindow().getDecorView(), ArticleWebView.class).scrollBy(0, 1);
        assertEquals(View.GONE, again.findViewById(com.ralrolor.mobihelp.R.id.mobihelp_votingview).getVisibility());
    }

    /**
     * A ticket from the contact form (an empty message is refused), then a note on it: the reply list grows with
     * the user's note, and again when the agent's answer arrives with the periodic sync; a resolved ticket asks
     * whether to close it.
     */
    @Test
    public void ticketNoteAndAgentReplyGrowTheConversation() {
        // With auto-scheduling on, alarms fire when looper time passes their trigger, so idleFor
        // below runs the periodic sync.
        ShadowAlarmManager.setAutoSchedule(true);
        AppHost host = new AppHost();
        BriratecMainActivity main = host.newUserSignedIn("hd-ticket@example.com");
        FeedbackActivity form = contactUs(host, openSupport(host, main));
        // The form comes filled in with the signed-in user's email.
        assertEquals("hd-ticket@example.com",
                ((EditText) form.findViewById(com.ralrolor.mobihelp.R.id.mobihelp_feedback_email)).getText().toString());

        int before = host.helpDesk.getTicketCount();
        // A message that is only a space counts as empty: the description gets an error, the form
        // stays open and no ticket is created.
        submit(host, form, " ");
        assertNotNull(((EditText) form.findViewById(com.ralrolor.mobihelp.R.id.mobihelp_feedback_description)).getError());
        assertFalse(form.isFinishing());
        assertEquals(before, host.helpDesk.getTicketCount());

        submit(host, form, "My tracker stopped syncing");
        assertTrue(form.isFinishing());
        // Ticket ids follow the count, so the newest ticket's id equals the new count, and it is
        // one more than before.
        int id = host.helpDesk.getTicketCount();
        assertEquals(before + 1, id);
        JsonObject ticket = host.helpDesk.getTicket(id);
        assertEquals("My tracker stopped syncing", ticket.get("description").getAsString());
        JsonObject meta = ticket.getAsJsonObject("meta");
        assertEquals("hd-ticket@example.com", meta.get("email").getAsString());
        // The ticket's custom data carries the backend's user id as a string.
        assertEquals(Long.toString(host.backend.getUserId("hd-ticket@example.com")),
                meta.getAsJsonObject("custom_data").get("User ID").getAsString());

        // Back on the support screen, "Conversations" leads to the ticket and its messages.
        View conversations = openSupport(host, main).findViewById(com.ralrolor.mobihelp.R.id.mobihelp_support_my_conversations_group);
        // The conversations entry is visible only once the user has a ticket.
        assertEquals(View.VISIBLE, conversations.getVisibility());
        conversations.performClick();
        TicketListActivity tickets = host.open(TicketListActivity.class);
        ListView ticketList = (ListView) tickets.findViewById(MH_LIST);
        assertEquals(1, ticketList.getAdapter().getCount());
        assertEquals("My tracker stopped syncing", rowText(ticketList, 0));
        clickRow(host, ticketList, 0);
        ConversationActivity conversation = host.open(ConversationActivity.class);
        ListView replies = (ListView) conversation.findViewById(android.R.id.list);
        // The conversation starts with one reply, which is the ticket's own description.
        assertEquals(1, replies.getAdapter().getCount());

        ((EditText) conversation.findViewById(com.ralrolor.mobihelp.R.id.mobihelp_conversation_reply_text))
                .setText("It still does not sync");
        // The send icon posts the typed text as a note; after the pump the list has grown to 2,
        // and the note is stored on the ticket.
        conversation.findViewById(com.ralrolor.mobihelp.R.id.mobihelp_conversation_send_image_view).performClick();
        host.pump();
        assertEquals(2, replies.getAdapter().getCount());
        assertEquals("It still does not sync", rowText(replies, 1));
        assertEquals("It still does not sync", host.helpDesk.getTicket(id).getAsJsonArray("notes").get(0)
                .getAsJsonObject().getAsJsonObject("note").get("body").getAsString());

        host.helpDesk.addAgentNote(id, "Please charge it for ten minutes");
        // Besides the agent's note, the ticket's status is changed on the server, and the sync
        // must pick up both.
        host.helpDesk.setTicketStatus(id, "4");
        // Five minutes of looper time lets the sync alarm fire; the pump then finishes its
        // requests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        host.pump();
        assertEquals(3, replies.getAdapter().getCount());
        assertEquals("Please charge it for ten minutes", rowText(replies, 2));
        // After the status change, the conversation asks whether to close the ticket and hides the
        // reply box.
        assertEquals(View.VISIBLE, conversation.findViewById(
                com.ralrolor.mobihelp.R.id.mobihelp_conversation_close_confirmation_group).getVisibility());
        assertEquals(View.GONE, conversation.findViewById(
                com.ralrolor.mobihelp.R.id.mobihelp_conversation_reply_group).getVisibility());
    }

    /** A ticket written without a network is kept and reaches the help desk once the network is back. */
    @Test
    public void ticketWrittenOfflineIsSentOnReconnect() {
        AppHost host = new AppHost();
        BriratecMainActivity main = host.newUserSignedIn("hd-offline@example.com");
        FeedbackActivity form = contactUs(host, openSupport(host, main));
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current connected network is kept so that it can be restored later.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // From here on, the active network reports Wi-Fi as disconnected.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        int before = host.helpDesk.getTicketCount();
        submit(host, form, "Written on a plane");
        // Offline, the form still closes, but the ticket count stays the same: the ticket is kept
        // for later.
        assertTrue(form.isFinishing());
        assertEquals(before, host.helpDesk.getTicketCount());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The connectivity broadcast is what lets the library send the kept ticket once the
        // network is back.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.pump();
        assertEquals(before + 1, host.helpDesk.getTicketCount());
        // The sent ticket takes the next id, before + 1, and keeps the offline message.
        assertEquals("Written on a plane", host.helpDesk.getTicket(before + 1).get("description").getAsString());
    }

    /**
     * The agent answers while the user is elsewhere: after the periodic sync the support screen counts it unread
     * and the ticket stands out, until the user opens the conversation.
     */
    @Test
    public void agentReplyWhileAwayIsUnreadUntilOpened() {
        ShadowAlarmManager.setAutoSchedule(true);
        AppHost host = new AppHost();
        BriratecMainActivity main = host.newUserSignedIn("hd-unread@example.com");
        submit(host, contactUs(host, openSupport(host, main)), "Where is my order?");
        int id = host.helpDesk.getTicketCount();

        host.helpDesk.addAgentNote(id, "It ships tomorrow");
        // The agent's note arrives only through the sync, while the user is on another screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        host.pump();
        SolutionArticleListActivity support = openSupport(host, main);
        TextView unread = (TextView) support.findViewById(com.ralrolor.mobihelp.R.id.mobihelp_support_unread_count_view);
        assertEquals(View.VISIBLE, unread.getVisibility());
        // The unread counter shows one reply waiting.
        assertEquals("1", unread.getText().toString());
        support.findViewById(com.ralrolor.mobihelp.R.id.mobihelp_support_my_conversations_group).performClick();
        TicketListActivity tickets = host.open(TicketListActivity.class);
        ListView ticketList = (ListView) tickets.findViewById(MH_LIST);
        View row = ticketList.getAdapter().getView(0, null, ticketList);
        // An unread ticket's row is drawn in bold.
        assertEquals(Typeface.BOLD, ((TextView) row.findViewById(android.R.id.text1)).getTypeface().getStyle());

        clickRow(host, ticketList, 0);
        ConversationActivity conversation = host.open(ConversationActivity.class);
        ListView replies = (ListView) conversation.findViewById(android.R.id.list);
        // Row 0 is the ticket itself, so the agent's answer is row 1.
        assertEquals("It ships tomorrow", rowText(replies, 1));
        support = openSupport(host, main);
        // Opening the conversation marks the reply as read, so the reopened support screen hides
        // the counter.
        assertEquals(View.GONE, support.findViewById(
                com.ralrolor.mobihelp.R.id.mobihelp_support_unread_count_view).getVisibility());
    }

    /** Signing out ends support: the next user of the phone sees none of the last user's conversations. */
    @Test
    public void signOutForgetsTheUsersConversations() {
        AppHost host = new AppHost();
        BriratecMainActivity main = host.newUserSignedIn("hd-leaving@example.com");
        submit(host, contactUs(host, openSupport(host, main)), "Private matter");
        assertEquals(View.VISIBLE, openSupport(host, main).findViewById(
                com.ralrolor.mobihelp.R.id.mobihelp_support_my_conversations_group).getVisibility());

        // Sign-out is reached from the user settings screen.
        main.switchToFragment(BriratecMainActivity.FragmentType.USER_SETTINGS, null);
        host.pump();
        ArrayList<View> rows = new ArrayList<>();
        // The sign-out row is found by its content description, not its text.
        main.getWindow().getDecorView().findViewsWithText(rows, main.getString(R.string.sign_out_cont_desc),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        rows.get(0).performClick();
        // The sign-out confirmation dialog is accepted, and the pump lets the sign-out finish.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        host.pump();

        main = host.newUserSignedIn("hd-next@example.com");
        // The next user of the same app must not see the previous user's conversations entry.
        assertEquals(View.GONE, openSupport(host, main).findViewById(
                com.ralrolor.mobihelp.R.id.mobihelp_support_my_conversations_group).getVisibility());
    }
}
