/*
 * Tests what a user can do with topics in the News forum: sign in, post a new topic, subscribe and
 * unsubscribe from a row's long-press menu, and share a topic. Form screens are built from the
 * intents MainActivity starts, then filled and sent by send. send waits until the screen finishes
 * or a toast appears. longPress scrolls a row to the top so that it becomes the list's first child
 * before its context menu opens. Effects are checked on ForumServer's in-memory users and topics.
 * keepSignIn stores credentials before openNews, so the app starts signed in.
 */
package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.appyet.activity.forum.ForumFormActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.family.affairs.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.core.data.forum.ForumTopicItem;
import app.core.helper.BackgroundTask;

public class ForumTopicActionsTest extends ForumTestBase {

    /** Fills a form screen, sends it and waits for its answer. */
    public static <T extends ForumFormActivity> T send(T form, String... values) {
        // The sign-in form takes a user name and a password, every other form a subject and a
        // body; values fill these fields in order, so passing fewer leaves the rest as they were.
        int[] ids = form instanceof ForumSignInActivity ? new int[] {R.id.user_name, R.id.password} : new int[] {R.id.subject, R.id.body};
        for (int i = 0; i < values.length; i++) {
            ((EditText) form.findViewById(ids[i])).setText(values[i]);
        }
        // Cleared so that the wait below, and the caller's toast checks, see only the toast from
        // this submission.
        ShadowToast.reset();
        form.findViewById(R.id.submit).performClick();
        // Success finishes the screen and a refusal shows a toast; the form is returned either way
        // so the caller can inspect it.
        waitFor(() -> form.isFinishing() || ShadowToast.getLatestToast() != null);
        return form;
    }

    /** Long-presses a row and picks an item of its menu; returns the menu's title. */
    public static String longPress(ForumTopicFragment topics, String title, int itemIndex) {
        // The adapter index is shifted by the header count to give a list position; a title that
        // is not in the list gives -1 and so a wrong position.
        int position = titles(topics).indexOf(title) + topics.listView.getHeaderViewsCount();
        topics.listView.setSelection(position);
        // setSelection scrolls the row to the top, so once it is the first visible position it is
        // child 0 of the list.
        waitFor(() -> topics.listView.getFirstVisiblePosition() == position);
        topics.listView.showContextMenuForChild(topics.listView.getChildAt(0));
        // The context menu is an AlertDialog titled with the row's topic title, which the tests
        // compare against.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(itemIndex);
        return shadowOf(menu).getTitle().toString();
    }

    @Test
    public void signInKeepsTheUserAndAWrongPasswordIsRefused() {
        ForumTopicFragment topics = openNews();
        // While signed out, the new-topic button opens the sign-in screen instead of the form.
        topics.fab.performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSignInActivity.class.getName(), intent.getComponent().getClassName());
        // The menu's new-thread item leads to the same sign-in screen.
        shadowOf(activity).clickMenuItem(R.id.menu_new_thread);
        assertEquals(intent.getComponent(), shadowOf(app).getNextStartedActivity().getComponent());

        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
        // ForumServer's login refuses the wrong password with this text, and the screen shows it
        // as a toast and stays open.
        send(signIn, "alice", "wrong");
        assertEquals("Wrong user name or password.", ShadowToast.getTextOfLatestToast());
        assertFalse(signIn.isFinishing());
        assertFalse(forumInfo().isSignedIn());

        // The same screen is sent again; on success it finishes with result code 1 and the
        // credential store keeps both values.
        send(signIn, "alice", "alice-pass");
        assertTrue(signIn.isFinishing());
        assertEquals(1, shadowOf(signIn).getResultCode());
        assertTrue(forumInfo().isSignedIn());
        assertEquals("alice", app.credentialStore.getUserName(forumInfo()));
        assertEquals("alice-pass", app.credentialStore.getPassword(forumInfo()));
    }

    @Test
    public void newTopicIsPostedAndTheListReloads() {
        // With credentials stored beforehand, the button goes straight to the new-topic form,
        // started for a result.
        keepSignIn("alice", "alice-pass");
        ForumTopicFragment topics = openNews();
        topics.fab.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Forum 10 is News, the forum that openNews opened.
        assertEquals("10", intent.getStringExtra("ARG_FORUM_ID"));

        ForumNewTopicActivity newTopic = Robolectric.buildActivity(ForumNewTopicActivity.class, intent).setup().get();
        // An empty subject is refused with a toast, and the screen stays open, so the next send
        // reuses it.
        send(newTopic, "", "Who brings the salad?");
        assertEquals("The subject is empty.", ShadowToast.getTextOfLatestToast());
        send(newTopic, "Picnic on Sunday", "Who brings the salad?");
        assertEquals(1, shadowOf(newTopic).getResultCode());

        // Handing the form's result to MainActivity makes the topic list reload.
        shadowOf(activity).receiveResult(intent, 1, null);
        waitFor(() -> titles(topics).contains("Picnic on Sunday") && topics.loadTask.getStatus() == BackgroundTask.Status.FINISHED);
        // Index 4 is the first ordinary topic, after the four announcement and sticky rows; the
        // new topic has the latest activity, so it sorts first.
        assertEquals("Picnic on Sunday", titles(topics).get(4));
    }

    @Test
    public void subscribeAndUnsubscribeFromTheLongPressMenu() {
        keepSignIn("alice", "alice-pass");
        ForumTopicFragment topics = openNews();
        // Signed in, the first menu item subscribes; the row's icon is checked at once, before
        // waiting for the server to record topic 114.
        assertEquals("Garden party in June", longPress(topics, "Garden party in June", 0));
        assertEquals(View.VISIBLE, topics.listView.getChildAt(0).findViewById(R.id.subscribe_icon).getVisibility());
        waitFor(() -> server.user("alice").subscribedTopics.contains("114"));
        // This is the adapter's own item object, so the later check on it sees the unsubscribe.
        ForumTopicItem item = topics.adapter.getItem(titles(topics).indexOf("Garden party in June"));
        assertTrue(item.isSubscribed);

        // On a subscribed topic, the first menu item unsubscribes.
        longPress(topics, "Garden party in June", 0);
        waitFor(() -> !server.user("alice").subscribedTopics.contains("114"));
        assertFalse(item.isSubscribed);
    }

    @Test
    public void refusedSubscribeShowsTheMessageAndRestoresTheRow() {
        keepSignIn("alice", "alice-pass");
        ForumTopicFragment topics = openNews();
        // With topic 114 removed, the server refuses subscribe_topic with "The topic does not
        // exist.".
        server.topics.remove(server.topic("114"));
        ShadowToast.reset();
        longPress(topics, "Garden party in June", 0);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("The topic does not exist.", ShadowToast.getTextOfLatestToast());
        ForumTopicItem item = topics.adapter.getItem(titles(topics).indexOf("Garden party in June"));
        // The refused subscribe leaves the item unsubscribed.
        assertFalse(item.isSubscribed);
        // One more frame lets the list redraw the row before its icon is checked.
        waitFor(() -> true);
        assertEquals(View.GONE, topics.listView.getChildAt(0).findViewById(R.id.subscribe_icon).getVisibility());
    }

    @Test
    public void shareSendsTitleBlankLineAndAddress() {
        ForumTopicFragment topics = openNews();
        // Signed out, the menu offers share alone.
        assertEquals("Car for sale", longPress(topics, "Car for sale", 0));
        // Share starts a chooser that wraps the share intent, not the share intent itself.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the title, a blank line, then the topic's address for forum 10 and
        // topic 109.
        assertEquals("Car for sale\n\n" + server.getAddress() + "/topic/10/109", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
