/*
 * Robolectric tests for the forum inbox opened from MainActivity's menu. They sign in through the
 * real sign-in form, then cover listing and opening conversations, paging with a loading footer,
 * retrying after a refused page, refresh resetting the paging, and sending a new conversation
 * whose result reloads the inbox. Helpers open the inbox and wait for its load task, read text
 * views out of adapter rows, and scroll to the end to fetch the next page.
 */
package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.family.affairs.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.core.helper.BackgroundTask;
import app.forum.data.model.Conversation;
import forumserver.ForumServer;

public class ForumConversationTest extends ForumTestBase {

    /** Signs in on the sign-in screen, as the user does before opening the inbox. */
    public void signIn() {
        // Module 1 is the one the inbox loads; ForumSignInActivity signs in and stores the
        // credentials.
        Intent intent = new Intent(app, ForumSignInActivity.class).putExtra("ARG_MODULE_ID", 1L);
        ForumTopicActionsTest.send(Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get(), "alice", "alice-pass");
    }

    public ForumConversationFragment openInbox() {
        shadowOf(activity).clickMenuItem(R.id.menu_inbox);
        // root() must be an inbox whose load task exists and has finished; the null check covers
        // the moment before the task is created.
        waitFor(() -> root() instanceof ForumConversationFragment && ((ForumConversationFragment) root()).loadTask != null
                && ((ForumConversationFragment) root()).loadTask.getStatus() == BackgroundTask.Status.FINISHED);
        return (ForumConversationFragment) root();
    }

    public static List<String> texts(ForumConversationFragment inbox, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < inbox.mAdapter.getCount(); i++) {
            // Each row is built fresh from the adapter with no recycled view, so the texts don't
            // depend on what the list has laid out.
            View row = inbox.mAdapter.getView(i, null, inbox.mListView);
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }

    public static void scrollToEnd(ForumConversationFragment inbox) {
        int page = inbox.mPage;
        // The second-to-last position is the last real row above the footer; reaching it asks for
        // the next page, and the wait lasts until mPage grows and that load finishes.
        inbox.mListView.setSelection(inbox.mListView.getCount() - 2);
        waitFor(() -> inbox.mPage > page && inbox.loadTask.getStatus() == BackgroundTask.Status.FINISHED);
    }

    @Test
    public void inboxListsTheConversationsAndOpensOne() {
        startMain();
        signIn();
        ForumConversationFragment inbox = openInbox();
        // The test server's four conversations, in the order the inbox lists them.
        assertEquals(List.of("Photos from the reunion", "Saturday lunch", "Recipe for the apple pie", "Birthday surprise"),
                texts(inbox, R.id.conversationtitle));
        assertEquals(List.of("bob", "bob", "alice", "carol"), texts(inbox, R.id.conversationauthor));
        // alice's icon URL goes to the image pipeline; the others show the default avatar.
        View row = inbox.mAdapter.getView(2, null, inbox.mListView);
        assertNotNull(((SimpleDraweeView) row.findViewById(R.id.usericon)).getController());

        tapRow(inbox.mListView, 1);
        // Row 1, "Saturday lunch", has id 1; tapping it stores it in the session and opens the
        // server's /conversation/1 page.
        assertEquals("1", app.forumSession.currentConversation.id);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(server.getAddress() + "/conversation/1", page.getDataString());

        // A conversation without participants shows the default avatar, not the recycled row's.
        Conversation alone = new Conversation();
        alone.fromUser = "9";
        inbox.mAdapter.add(alone);
        // The row built for alice at index 2 is passed back as the recycled view, so the icon set
        // for alice must be cleared; the author falls back to the fromUser id, 9.
        row = inbox.mAdapter.getView(4, row, inbox.mListView);
        assertNull(((SimpleDraweeView) row.findViewById(R.id.usericon)).getController());
        assertEquals("9", ((TextView) row.findViewById(R.id.conversationauthor)).getText().toString());
    }

    @Test
    public void inboxPagesAndRefreshPagesAgain() {
        // The 20 notes plus the 4 existing conversations make 24; the first page brings 20 of
        // them.
        for (int i = 0; i < 20; i++) {
            ForumServer.Conversation conversation = new ForumServer.Conversation();
            conversation.id = String.valueOf(100 + i);
            conversation.subject = "Note " + i;
            conversation.participantIds.addAll(List.of("1", "2"));
            conversation.messages.add(new ForumServer.Post("2", new Date(), "Hello"));
            server.conversations.add(conversation);
        }
        startMain();
        signIn();
        ForumConversationFragment inbox = openInbox();
        assertEquals(20, inbox.mAdapter.getCount());
        // The loading footer is no row to tap.
        assertFalse(inbox.mListView.getAdapter().isEnabled(inbox.mListView.getCount() - 1));

        // A refused later page keeps the rows in view, and scrolling asks for it again.
        server.user("alice").password = "changed";
        // Reset so the wait sees only the toast from this page load.
        ShadowToast.reset();
        inbox.mListView.setSelection(inbox.mListView.getCount() - 2);
        waitFor(() -> ShadowToast.getLatestToast() != null && inbox.loadTask.getStatus() == BackgroundTask.Status.FINISHED);
        assertEquals("Please sign in first.", ShadowToast.getTextOfLatestToast());
        // The rows already loaded stay in view, and the empty view stays hidden.
        assertEquals(View.VISIBLE, inbox.mListView.getVisibility());
        assertEquals(View.GONE, inbox.mEmptyView.getVisibility());
        server.user("alice").password = "alice-pass";
        // With the password restored, scrolling again brings the remaining 4 (24 in all) and
        // leaves no footer, since nothing more is left.
        scrollToEnd(inbox);
        assertEquals(24, inbox.mAdapter.getCount());
        assertEquals(0, inbox.mListView.getFooterViewsCount());

        inbox.mListView.setSelection(0);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // Refresh starts again from page 0 and puts the footer back.
        waitFor(() -> inbox.mPage == 0 && inbox.loadTask.getStatus() == BackgroundTask.Status.FINISHED);
        assertEquals(1, inbox.mListView.getFooterViewsCount());
        scrollToEnd(inbox);
        // Paging after the refresh gives the same 24 rows, with no duplicates.
        assertEquals(24, inbox.mAdapter.getCount());
    }

    @Test
    public void newConversationIsSentAndTheInboxReloads() {
        startMain();
        // As a guest the inbox load is refused: the forum's message shows and the empty view is
        // visible.
        ForumConversationFragment guestInbox = openInbox();
        assertEquals("Please sign in first.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, guestInbox.mEmptyView.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        // As a guest, the new-conversation item opens the sign-in screen instead of the form.
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        pressBack();

        signIn();
        ForumConversationFragment inbox = openInbox();
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        // The form is started for a result, so the test replays that intent in a real form
        // activity and later delivers the result back.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ForumNewConversationActivity form = Robolectric.buildActivity(ForumNewConversationActivity.class, intent).setup().get();
        ((TextView) form.findViewById(R.id.recipient)).setText("carol");
        ForumTopicActionsTest.send(form, "Dinner on Friday", "Are you free?");
        // 1 is RESULT_FIRST_USER, which ForumFormActivity sets when sending succeeds.
        assertEquals(1, shadowOf(form).getResultCode());

        shadowOf(activity).receiveResult(intent, 1, null);
        // Result 1 makes the inbox reload from page 0; the wait also needs the new subject to
        // appear.
        waitFor(() -> inbox.mPage == 0 && inbox.loadTask.getStatus() == BackgroundTask.Status.FINISHED
                && texts(inbox, R.id.conversationtitle).contains("Dinner on Friday"));
        // The new conversation is listed first.
        assertEquals("Dinner on Friday", texts(inbox, R.id.conversationtitle).get(0));
    }
}
