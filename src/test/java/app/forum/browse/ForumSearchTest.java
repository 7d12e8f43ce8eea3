/*
 * Drives forum search end to end: a query submitted in a SearchView starts the search screen,
 * which loads matching topics from the ForumServer that ForumTestBase starts. The search helper
 * submits the query, checks the intent it produces, builds that screen from the intent and waits
 * for its topic list to finish loading. The two tests reach a search view from two places: the
 * forum list's app bar and a topic list. ForumServer matches a query in titles, bodies or replies
 * and returns rows latest activity first.
 */
package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.family.affairs.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import app.core.helper.BackgroundTask;

public class ForumSearchTest extends ForumTestBase {

    /** Submits a query in a search view and shows the search screen it opens. */
    public ForumTopicFragment search(SearchView searchView, String query) {
        // The submitted query starts the search screen; its intent must carry forum module 1, the
        // module ForumTestBase points at the server, and the query unchanged.
        searchView.setQuery(query, true);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(1L, intent.getLongExtra("ARG_MODULE_ID", 0));
        assertEquals(query, intent.getStringExtra("ARG_SEARCH_QUERY"));
        // setup() runs create, start and resume, after which the screen starts its own load in the
        // background.
        ForumSearchActivity screen = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        // The fragment is looked up by tag on each frame because the load's result only arrives
        // once the main looper runs what the task posted.
        waitFor(() -> {
            ForumTopicFragment results = (ForumTopicFragment) screen.getSupportFragmentManager().findFragmentByTag("ForumTopicFragment");
            return results != null && results.loadTask != null && results.loadTask.getStatus() == BackgroundTask.Status.FINISHED;
        });
        // Looked up again because the lambda's local cannot leave it; after the wait it is known
        // to be non-null.
        return (ForumTopicFragment) screen.getSupportFragmentManager().findFragmentByTag("ForumTopicFragment");
    }

    @Test
    public void searchFromTheForumListListsMatchingTopics() {
        // The forum answers only once the menu is made, as over a slow network.
        synchronized (server) {
            // ForumServer.handle is synchronized on the server, so holding its monitor makes every
            // forum call wait until this block ends, and the screen builds its menu before any
            // forum data arrives.
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
            waitFor(() -> browseFragment() != null && browseFragment().searchMenuItem != null);
        }
        // Once the monitor is released, the forum list loads, which gives the adapter, and the
        // search view is ready.
        waitFor(() -> browseFragment().adapter != null && browseFragment().searchView != null);
        // Search bar mode 2: the app bar search box shows and expands the search view.
        TextView box = activity.findViewById(R.id.app_bar_search);
        assertEquals(View.VISIBLE, box.getVisibility());
        // Clicking the app bar box must expand the collapsed search action view, not start a
        // search.
        box.performClick();
        assertTrue(browseFragment().searchMenuItem.isActionViewExpanded());

        ForumTopicFragment results = search(browseFragment().searchView, "lasagna");
        // "Gift ideas for Dad" has no "lasagna" in its title, so it matches through its body or a
        // reply.
        assertEquals(Arrays.asList("Best lasagna recipe", "Gift ideas for Dad"), titles(results));
        tapRow(results.listView, 0);
        // Tapping the first result opens that topic's page on the server, for forum 20 and topic
        // 220.
        assertEquals(server.getAddress() + "/topic/20/220", shadowOf(app).getNextStartedActivity().getDataString());

        ForumTopicFragment none = search(browseFragment().searchView, "skateboard");
        // No topic mentions the word, so the search screen shows its empty view.
        assertEquals(View.VISIBLE, none.emptyView.getVisibility());
    }

    @Test
    public void searchFromATopicList() {
        ForumTopicFragment topics = openNews();
        ForumTopicFragment results = search(topics.searchView, "reunion");
        assertEquals("Reunion photos wanted", titles(results).get(0));
        // The sub-forum announcement matches too, so search results include announcements as well
        // as ordinary topics.
        assertTrue(titles(results).contains("New sub-forum for reunions"));
    }
}
