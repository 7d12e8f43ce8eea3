/*
 * Robolectric tests that drive MainActivity's forum browse list against the test forum server.
 * They cover the first list, walking down into sub-forums and back, link forums, refresh, an
 * unreachable server, a load that fails after its screen is gone, and hiding the toolbar on scroll
 * after recreation. Helpers read row titles and wait until a fragment's load task reports FINISHED
 * before asserting.
 */
package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.appyet.activity.MainActivity;
import com.family.affairs.R;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import app.core.constants.ui.DisplayMode;
import app.core.helper.BackgroundTask;
import forumserver.ForumServer;

public class ForumBrowseTest extends ForumTestBase {

    /**
     * Gives the title text of each row in the browse fragment now in front.
     */
    public List<String> rows() {
        return rowTexts(browseFragment().listView, R.id.title);
    }

    public CharSequence title() {
        // toString lets assertEquals compare the title against a String literal by content.
        return activity.getSupportActionBar().getTitle().toString();
    }

    /** Taps a row of the forum list and waits for the screen it opens. */
    public void tapForum(int index) {
        ForumBrowseFragment before = browseFragment();
        tapRow(before.listView, index);
        // Done when a different fragment is in front and either no browse fragment shows (the tap
        // opened a topic list) or the new one's load has finished; the reference check keeps the
        // old, already loaded fragment from passing.
        waitFor(() -> browseFragment() != before && (browseFragment() == null
                || browseFragment().loadTask != null && browseFragment().loadTask.getStatus() == BackgroundTask.Status.FINISHED));
    }

    public void back() {
        activity.onBackPressed();
        // Waits for the previous fragment to be resumed with its adapter in place, so rows() reads
        // the restored list.
        waitFor(() -> browseFragment() != null && browseFragment().adapter != null && browseFragment().isResumed());
    }

    @Test
    public void startShowsTheModuleForumList() {
        startMain();
        assertEquals("Family Affairs", title());
        assertEquals(Arrays.asList("Family", "Hobbies"), rows());
    }

    @Test
    public void browsesDownAndBackUpTheForumTree() {
        startMain();
        tapForum(0);
        assertEquals("Family", title());
        assertEquals(Arrays.asList("News", "Events", "Family Website"), rows());

        // A link forum opens its address.
        tapRow(browseFragment().listView, 2);
        // The intent is read from the application's shadow, since it is started through the
        // application context.
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.org/family", link.getDataString());

        // A forum with sub-forums lists itself first, then them.
        tapForum(1);
        assertEquals("Events", title());
        assertEquals(Arrays.asList("Events", "Birthdays", "Reunions"), rows());

        // Its own row opens its topic list.
        tapRow(browseFragment().listView, 0);
        // Row 0 is Events itself, so the topic list in the browse root frame gets Events' id; row
        // 1, Birthdays, gives 12 below.
        ForumTopicFragment topics = topicFragment(R.id.forum_browse_root_frame);
        assertEquals("11", topics.forumId);
        assertEquals(DisplayMode.Browse, topics.displayMode);

        back();
        assertEquals(Arrays.asList("Events", "Birthdays", "Reunions"), rows());
        tapRow(browseFragment().listView, 1);
        assertEquals("12", topicFragment(R.id.forum_browse_root_frame).forumId);

        // Two backs: the first leaves the Birthdays topic list, the second leaves the Events list
        // and returns to Family.
        back();
        back();
        assertEquals("Family", title());
        assertEquals(Arrays.asList("News", "Events", "Family Website"), rows());
    }

    @Test
    public void refreshReadsTheForumsAgain() {
        startMain();
        // The forum is added on the server after the first load, so only a reload can show it.
        ForumServer.Forum forum = new ForumServer.Forum();
        forum.id = "3";
        forum.name = "Travel";
        forum.category = true;
        server.forums.add(forum);

        // Reloads first through the menu item and then by calling onRefresh directly.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> rows().contains("Travel"));

        server.forums.remove(forum);
        browseFragment().onRefresh();
        waitFor(() -> browseFragment().loadTask.getStatus() == BackgroundTask.Status.FINISHED
                && !rows().contains("Travel"));
        assertEquals(Arrays.asList("Family", "Hobbies"), rows());
    }

    @Test
    public void unreachableServerShowsTheEmptyViewAndTheError() throws Exception {
        // Port 0 picks a free port; closing the socket when the try block ends leaves nothing
        // listening there, so connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            setForumAddress("http://127.0.0.1:" + socket.getLocalPort() + "/forum");
        }
        startMain();
        // A failed first load shows the empty view in place of the list, plus the standard error
        // toast.
        assertEquals(View.VISIBLE, browseFragment().emptyView.getVisibility());
        assertEquals(View.GONE, browseFragment().listView.getVisibility());
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadFailingAfterTheListIsLeftStillShowsTheError() throws Exception {
        ForumBrowseFragment fragment;
        // The forum takes the request and answers only by closing: by then the list is gone.
        try (ServerSocket silent = new ServerSocket(0)) {
            setForumAddress("http://127.0.0.1:" + silent.getLocalPort() + "/forum");
            // Built directly, so nothing waits for the load before the activity is torn down.
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
            waitFor(() -> browseFragment() != null);
            fragment = browseFragment();
            // Destroyed while the request is still pending, so the fragment is already detached
            // when the load fails.
            controller.pause().stop().destroy();
        }
        // Uses the fragment kept from before destroy, since browseFragment() can no longer reach
        // it.
        waitFor(() -> fragment.loadTask.getStatus() == BackgroundTask.Status.FINISHED);
        assertFalse(fragment.isAdded());
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scrollingDrivesTheCurrentActivityToolbarAfterRecreation() {
        startMain();
        ForumBrowseFragment fragment = browseFragment();
        // assertSame shows that recreation keeps the same fragment instance; the new activity is
        // picked up so the checks below read its toolbar.
        controller.recreate();
        activity = controller.get();
        waitFor(() -> browseFragment() != null && browseFragment().adapter != null);
        assertSame(fragment, browseFragment());

        // UP hides both the toolbar and the shared overlay, and DOWN shows both again.
        fragment.onUpOrCancelMotionEvent(ScrollState.UP);
        assertFalse(activity.isToolbarVisible());
        assertEquals(View.GONE, app.overlayController.view.getVisibility());
        fragment.onUpOrCancelMotionEvent(ScrollState.DOWN);
        assertTrue(activity.isToolbarVisible());
        assertEquals(View.VISIBLE, app.overlayController.view.getVisibility());
    }
}
