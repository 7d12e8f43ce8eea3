/*
 * Tests the News topic list: how rows are ordered and paged, how a failed or refreshed load
 * behaves, how each row shows its fields and icons, what a tap opens, and how scrolling hides the
 * button and toolbar. Four announcement and sticky rows come first, then ordinary topics with the
 * latest activity first. The first load gives 24 rows. Each further page loads when the loading
 * footer scrolls into view. scrollToEnd drives that paging by watching the fragment's page
 * counter, and row builds a row view straight from the adapter so its bound views can be checked.
 */
package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import com.family.affairs.R;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.core.data.forum.ForumTopicItem;
import app.core.helper.BackgroundTask;
import forumserver.ForumServer;

public class ForumTopicTest extends ForumTestBase {

    /** Scrolls the last topic, and the loading footer after it, into view and waits for the page it loads. */
    public static void scrollToEnd(ForumTopicFragment fragment) {
        // The page counter grows only when a further page loads, so waiting for it to pass the
        // saved value skips the load that has already finished.
        int page = fragment.page;
        // getCount includes the footer, so count - 2 is the last topic, and selecting it brings
        // the footer into view, which triggers the next page; with no footer left the page never
        // grows and waitFor times out after 15 seconds.
        fragment.listView.setSelection(fragment.listView.getCount() - 2);
        waitFor(() -> fragment.page > page && fragment.loadTask.getStatus() == BackgroundTask.Status.FINISHED);
    }

    public View row(ForumTopicFragment fragment, String title) {
        // This is an adapter index, not a list position, so no header offset is needed; a fresh
        // view is bound for the item.
        int index = titles(fragment).indexOf(title);
        return fragment.adapter.getView(index, null, fragment.listView);
    }

    @Test
    public void forumTopicsShowAnnouncementsThenStickiesThenTopicsAndPage() {
        ForumTopicFragment topics = openNews();
        assertEquals(Arrays.asList("New sub-forum for reunions", "Server maintenance on Saturday",
                "How to post photos", "Forum rules", "Garden party in June", "Car for sale"),
                titles(topics).subList(0, 6));
        // 24 rows: the 4 announcement and sticky rows plus a first page of 20 topics; more remain,
        // so the footer is shown.
        assertEquals(24, topics.adapter.getCount());
        assertEquals(1, topics.listView.getFooterViewsCount());

        scrollToEnd(topics);
        // The second page adds the last 5 topics, 29 rows in all; as that page is not full, paging
        // ends and the footer is removed.
        assertEquals(29, topics.adapter.getCount());
        assertEquals("Welcome to the new family forum", titles(topics).get(28));
        assertFalse(topics.hasMore);
        assertEquals(0, topics.listView.getFooterViewsCount());
    }

    @Test
    public void failedPageKeepsTheRowsAndScrollingAsksAgain() {
        ForumTopicFragment topics = openNews();
        ForumServer.Forum news = server.forum("10");
        // With News gone, the next get_topic call is refused, so the page load fails and shows a
        // toast.
        server.forums.remove(news);
        ShadowToast.reset();
        topics.listView.setSelection(topics.listView.getCount() - 2);
        waitFor(() -> ShadowToast.getLatestToast() != null && topics.loadTask.getStatus() == BackgroundTask.Status.FINISHED);
        // A failed later page keeps the rows already shown instead of switching to the empty view.
        assertEquals(View.VISIBLE, topics.listView.getVisibility());
        assertEquals(View.GONE, topics.emptyView.getVisibility());
        assertEquals(24, topics.adapter.getCount());

        // Putting the forum back lets the same scroll load the page again, since the failed load
        // did not advance the page counter.
        server.forums.add(news);
        scrollToEnd(topics);
        assertEquals(29, topics.adapter.getCount());
    }

    @Test
    public void pagingEndsWhenThePageOwnTopicsRunShort() {
        // 17 topics of News remain: with its 4 stickies and announcements that makes 21 rows.
        server.topics.removeIf(topic -> topic.forumId.equals("10") && Integer.parseInt(topic.id) <= 108);
        // With 17 ordinary topics left, the first page is not full (4 + 17 = 21 rows), so hasMore
        // is false after the first load and no footer is added.
        ForumTopicFragment topics = openNews();
        assertEquals(21, topics.adapter.getCount());
        assertFalse(topics.hasMore);
        assertEquals(0, topics.listView.getFooterViewsCount());
    }

    @Test
    public void refreshLoadsThePageAgainAndPagesAgain() {
        ForumTopicFragment topics = openNews();
        scrollToEnd(topics);
        // Topic 300 is created now, so it has the latest activity and leads the ordinary topics
        // after a refresh.
        ForumServer.Topic topic = new ForumServer.Topic();
        topic.id = "300";
        topic.forumId = "10";
        topic.authorId = "2";
        topic.title = "Fresh news";
        topic.created = new java.util.Date();
        server.topics.add(topic);

        topics.listView.setSelection(0);
        // Refreshing reloads the first page, which drops the second page and shows the footer
        // again.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> titles(topics).contains("Fresh news") && topics.loadTask.getStatus() == BackgroundTask.Status.FINISHED);
        // Index 4 is the first row after the 4 announcement and sticky rows.
        assertEquals("Fresh news", titles(topics).get(4));
        assertTrue(topics.hasMore);
        assertEquals(1, topics.listView.getFooterViewsCount());
        scrollToEnd(topics);
        // There are now 26 ordinary topics, 20 on the first page and 6 on the second, plus 4 rows:
        // 30 in all.
        assertEquals(30, topics.adapter.getCount());

        server.topics.remove(topic);
        topics.listView.setSelection(0);
        // onRefresh does the same reload as the menu item; once the new topic is removed, Garden
        // party is first again.
        topics.onRefresh();
        waitFor(() -> !titles(topics).contains("Fresh news") && topics.loadTask.getStatus() == BackgroundTask.Status.FINISHED);
        assertEquals("Garden party in June", titles(topics).get(4));
    }

    @Test
    public void rowsShowTitleAuthorCountsTimeAndIcons() {
        // Signed in as alice, so read and subscribed state shows on the rows.
        keepSignIn("alice", "alice-pass");
        ForumTopicFragment topics = openNews();

        View garden = row(topics, "Garden party in June");
        // Garden party has replies, views and a time, so both separators show; as it is unread,
        // its title uses the normal title colour.
        assertEquals("Bobby", text(garden, R.id.topicauthor));
        assertEquals("2", text(garden, R.id.reply_num));
        assertEquals("84", text(garden, R.id.view_num));
        assertEquals("4", text(garden, R.id.like_num));
        assertEquals(View.VISIBLE, garden.findViewById(R.id.breaker).getVisibility());
        assertEquals(View.VISIBLE, garden.findViewById(R.id.breaker2).getVisibility());
        assertEquals(app.getResources().getColor(R.color.theme_light_title), ((TextView) garden.findViewById(R.id.topictitle)).getCurrentTextColor());
        // The author text comes from different name fields for different authors, as these two
        // rows check.
        assertEquals("Alice Smith", text(row(topics, "Thank-you notes"), R.id.topicauthor));
        assertEquals("carol", text(row(topics, "Piano lessons"), R.id.topicauthor));

        // Read by alice: dimmed. Deleted: struck through.
        assertEquals(app.getResources().getColor(R.color.theme_light_footer), ((TextView) row(topics, "Moving to Lisbon").findViewById(R.id.topictitle)).getCurrentTextColor());
        // Deleted topics are marked by the strike-through paint flag, not by a colour.
        TextView deleted = row(topics, "Duplicate post").findViewById(R.id.topictitle);
        assertNotEquals(0, deleted.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);

        assertEquals(View.VISIBLE, row(topics, "Forum rules").findViewById(R.id.topic_sticky).getVisibility());
        assertEquals(View.VISIBLE, row(topics, "New sub-forum for reunions").findViewById(R.id.topic_ann).getVisibility());
        assertEquals(View.VISIBLE, row(topics, "Lost and found: blue scarf").findViewById(R.id.subscribe_icon).getVisibility());
        // alice has not subscribed to Garden party, so its icon is gone.
        assertEquals(View.GONE, garden.findViewById(R.id.subscribe_icon).getVisibility());

        // Replies and time, no views: one separator, the one before the time.
        View recipes = row(topics, "Who has the big recipe book?");
        // breaker sits between replies and views and breaker2 before the time, so with no views
        // only breaker2 shows.
        assertEquals(View.GONE, recipes.findViewById(R.id.breaker).getVisibility());
        assertEquals(View.VISIBLE, recipes.findViewById(R.id.breaker2).getVisibility());

        // "Old photo albums scanned" is a closed topic on the second page, so paging first and
        // then checking for the close icon.
        scrollToEnd(topics);
        assertEquals(View.VISIBLE, row(topics, "Old photo albums scanned").findViewById(R.id.close).getVisibility());
    }

    @Test
    public void rowWithoutDateHidesItsTimeAndTodayShowsTheTime() {
        ForumTopicFragment topics = openNews();
        // The item goes straight into the adapter, with no server round trip, to get a row that
        // has no created date.
        ForumTopicItem item = new ForumTopicItem();
        item.type = ForumTopicItem.ItemType.Topic;
        item.title = "No date";
        item.replyCount = 1;
        item.viewCount = 2;
        topics.adapter.add(item);
        View row = row(topics, "No date");
        // Without a date, the time is hidden and so is breaker2 before it; breaker stays between
        // replies and views.
        assertEquals(View.GONE, row.findViewById(R.id.topictime).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.breaker).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.breaker2).getVisibility());

        // The same item is changed and bound again; the new title lets row find it.
        item.title = "Today";
        item.createdDate = new java.util.Date();
        row = row(topics, "Today");
        // A date from today shows only the time, in the device's time format.
        assertEquals(android.text.format.DateFormat.getTimeFormat(app).format(item.createdDate), text(row, R.id.topictime));
        assertEquals(View.VISIBLE, row.findViewById(R.id.breaker2).getVisibility());
    }

    @Test
    public void tappingATopicRecordsItAndOpensItsPage() {
        ForumTopicFragment topics = openNews();
        tapRow(topics.listView, titles(topics).indexOf("Garden party in June"));
        // The tap records the topic in the forum session before it opens the topic's page.
        assertEquals("114", app.forumSession.selectedTopic.topicId);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Topics open a VIEW intent on the server's topic address, forum id first, then topic id.
        assertEquals(server.getAddress() + "/topic/10/114", page.getDataString());

        tapRow(topics.listView, 0);
        // Row 0 is an announcement, which opens an announcement address without a forum id.
        assertEquals(server.getAddress() + "/announcement/129", shadowOf(app).getNextStartedActivity().getDataString());
        // The loading footer is no row to tap.
        assertFalse(topics.listView.getAdapter().isEnabled(topics.listView.getCount() - 1));
    }

    @Test
    public void scrollingUpHidesTheButtonAndTheToolbar() {
        ForumTopicFragment topics = openNews();
        assertFalse(topics.fab.isHidden());
        // Scrolling up hides the floating button, the activity's toolbar and the overlay view;
        // scrolling down shows all three again.
        topics.onUpOrCancelMotionEvent(ScrollState.UP);
        assertTrue(topics.fab.isHidden());
        assertFalse(activity.isToolbarVisible());
        assertEquals(View.GONE, app.overlayController.view.getVisibility());
        topics.onUpOrCancelMotionEvent(ScrollState.DOWN);
        assertFalse(topics.fab.isHidden());
        assertTrue(activity.isToolbarVisible());
        assertEquals(View.VISIBLE, app.overlayController.view.getVisibility());
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
