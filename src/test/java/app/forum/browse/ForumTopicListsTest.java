/*
 * Tests the topic lists that MainActivity's menu opens: subscribed, unread, timeline,
 * participated, started by and replied by. Each list shows in ForumTopicRootFragment's frame, and
 * Back returns to ForumBrowseRootFragment. openList, listTitles and next wait for these swaps, and
 * for each load to finish, before the tests read titles. ForumServer filters and orders the lists
 * from its seeded users, so tests change alice's subscriptions on the server and check that the
 * app shows the change.
 */
package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.family.affairs.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import app.core.helper.BackgroundTask;

public class ForumTopicListsTest extends ForumTestBase {

    /** Opens a list from MainActivity's menu. */
    public ForumTopicFragment openList(int menuId) {
        // The menu click swaps the root fragment; waiting for ForumTopicRootFragment first keeps
        // topicFragment from looking in the old root.
        shadowOf(activity).clickMenuItem(menuId);
        waitFor(() -> root() instanceof ForumTopicRootFragment);
        return topicFragment(R.id.forum_topic_root_frame);
    }

    /** The titles of a list from the menu, then Back to the forum list. */
    public List<String> listTitles(int menuId) {
        List<String> titles = titles(openList(menuId));
        // Going back and waiting for the forum list lets each call start from the same screen.
        pressBack();
        waitFor(() -> root() instanceof ForumBrowseRootFragment);
        return titles;
    }

    /** Waits for the fragment that replaces the given one in its frame. */
    public ForumTopicFragment next(ForumTopicFragment previous, int frameId) {
        // Waits for the frame to hold a different fragment; without this, topicFragment could
        // return the old list, whose load had already finished.
        waitFor(() -> shown(ForumTopicFragment.class, frameId) != previous);
        return topicFragment(frameId);
    }

    @Test
    public void subscribedListShowsForumsFirstAndOpensThem() {
        keepSignIn("alice", "alice-pass");
        // Subscribing alice to forum 11 on the server puts Events in her subscribed list next to
        // Cooking.
        server.user("alice").subscribedForums.add("11");
        startMain();
        ForumTopicFragment subscribed = openList(R.id.menu_subscribed);
        // Forums come before topics in the subscribed list.
        assertEquals(Arrays.asList("Events", "Cooking", "Lost and found: blue scarf", "Welcome to the new family forum"),
                titles(subscribed));

        // A forum without sub-forums opens its topics.
        tapRow(subscribed.listView, 1);
        // Cooking has no sub-forums, so its topics replace the subscribed list in the same frame.
        ForumTopicFragment cooking = next(subscribed, R.id.forum_topic_root_frame);
        assertEquals("20", cooking.forumId);
        assertTrue(titles(cooking).contains("Best lasagna recipe"));
        pressBack();
        // Back brings back the same subscribed fragment, which must be resumed before its rows are
        // tapped again.
        waitFor(() -> shown(ForumTopicFragment.class, R.id.forum_topic_root_frame) == subscribed && subscribed.isResumed());

        // A forum with sub-forums opens its forum list, whose first row opens its topics.
        tapRow(subscribed.listView, 0);
        // Events has sub-forums, so a forum list opens instead, with the forum's name as the
        // action bar title.
        waitFor(() -> browseFragment() != null && browseFragment().adapter != null);
        assertEquals("Events", activity.getSupportActionBar().getTitle().toString());
        // The list's first row is Events itself, which leads to its own topics, followed by its
        // sub-forums.
        assertEquals(Arrays.asList("Events", "Birthdays", "Reunions"),
                rowTexts(browseFragment().listView, R.id.title));
        // While the forum list is shown, the subscribed list's menu is hidden.
        assertFalse(subscribed.isMenuVisible());
        tapRow(browseFragment().listView, 0);
        assertEquals("11", topicFragment(R.id.forum_browse_root_frame).forumId);

        // Two Backs go from the topics to the Events list and then to the subscribed list, whose
        // menu shows again; a third Back returns to the forum list under the app's title.
        pressBack();
        pressBack();
        assertTrue(subscribed.isMenuVisible());
        pressBack();
        waitFor(() -> root() instanceof ForumBrowseRootFragment && browseFragment() != null && browseFragment().isResumed());
        assertEquals("Family Affairs", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void subscribedRefreshReadsTheSubscriptionsAgain() {
        keepSignIn("alice", "alice-pass");
        startMain();
        ForumTopicFragment subscribed = openList(R.id.menu_subscribed);
        assertTrue(titles(subscribed).contains("Lost and found: blue scarf"));
        server.user("alice").subscribedTopics.remove("115");
        // onRefresh reloads from page 0, so the list reflects the server's changed subscriptions.
        subscribed.onRefresh();
        // Checking page 0 as well as the status makes sure the finished load is the refresh.
        waitFor(() -> subscribed.loadTask.getStatus() == BackgroundTask.Status.FINISHED && subscribed.page == 0);
        assertFalse(titles(subscribed).contains("Lost and found: blue scarf"));
    }

    @Test
    public void signedInUserListsShowTheirTopics() {
        keepSignIn("alice", "alice-pass");
        startMain();
        // alice has read "Moving to Lisbon", which she started; she replied in "Garden party in June".
        List<String> unread = listTitles(R.id.menu_unread);
        // Every list comes latest activity first, and alice's reply makes Garden party the most
        // recent.
        assertEquals("Garden party in June", unread.get(0));
        assertFalse(unread.contains("Moving to Lisbon"));
        List<String> timeline = listTitles(R.id.menu_timeline);
        assertEquals("Garden party in June", timeline.get(0));
        assertTrue(timeline.contains("Moving to Lisbon"));
        // Participated covers the topics she started and those she replied in.
        assertTrue(listTitles(R.id.menu_participated).containsAll(Arrays.asList("Garden party in June", "Moving to Lisbon")));
        // Started by and replied by each keep only one of the two.
        List<String> started = listTitles(R.id.menu_started_by);
        assertEquals("Moving to Lisbon", started.get(0));
        assertFalse(started.contains("Garden party in June"));
        List<String> replied = listTitles(R.id.menu_replied_by);
        assertEquals("Garden party in June", replied.get(0));
        assertFalse(replied.contains("Moving to Lisbon"));
    }

    @Test
    public void guestListsShowTheRefusal() {
        startMain();
        ForumTopicFragment started = openList(R.id.menu_started_by);
        // A guest has no user name or id to send, so the server refuses with this text.
        assertEquals("No user given.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, started.emptyView.getVisibility());
        pressBack();
        waitFor(() -> root() instanceof ForumBrowseRootFragment);

        ForumTopicFragment unread = openList(R.id.menu_unread);
        // The unread list shows the app's standard error text instead, together with the empty
        // view.
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, unread.emptyView.getVisibility());
    }
}
