package app.forum.browse;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.manager.AppSettings;
import com.family.affairs.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumTopicItem;
import app.core.helper.BackgroundTask;
import forumserver.ForumServer;

/**
 * Starts the stand-in forum server on a free local port, points the forum address setting at it
 * and drives the app's screens as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestBase {
    public ForumServer server;
    public ApplicationContext app;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = ForumServer.start();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        setForumAddress(server.getAddress());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    public void setForumAddress(String address) {
        app.getSharedPreferences(AppSettings.PREFERENCES, 0).edit()
                .putString(AppSettings.forumUrlKey(1), address).commit();
    }

    public ForumInfo forumInfo() {
        return app.forumManager.getForumInfo(1);
    }

    /** Keeps a user's sign-in, as the sign-in screen does. */
    public void keepSignIn(String userName, String password) {
        app.credentialStore.save(forumInfo(), userName, password);
    }

    /** Launches MainActivity and waits for the forum list. */
    public MainActivity startMain() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> browseFragment() != null && browseFragment().loadTask != null
                && browseFragment().loadTask.getStatus() == BackgroundTask.Status.FINISHED);
        return activity;
    }

    /** Runs the main looper, where background tasks post their results, a frame at a time until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /** Back, and the frame it takes to act. */
    public void pressBack() {
        activity.onBackPressed();
        waitFor(() -> true);
    }

    public Fragment root() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The fragment on screen in the root fragment's frame. */
    @SuppressWarnings("unchecked")
    public <T extends Fragment> T shown(Class<T> type, int frameId) {
        Fragment fragment = root().getChildFragmentManager().findFragmentById(frameId);
        return type.isInstance(fragment) ? (T) fragment : null;
    }

    public ForumBrowseFragment browseFragment() {
        return shown(ForumBrowseFragment.class, R.id.forum_browse_root_frame);
    }

    /** The topic list once its load has finished. */
    public ForumTopicFragment topicFragment(int frameId) {
        waitFor(() -> {
            ForumTopicFragment fragment = shown(ForumTopicFragment.class, frameId);
            return fragment != null && fragment.loadTask != null
                    && fragment.loadTask.getStatus() == BackgroundTask.Status.FINISHED;
        });
        return shown(ForumTopicFragment.class, frameId);
    }

    /** Opens Family, then News, from the forum list. */
    public ForumTopicFragment openNews() {
        startMain();
        tapRow(browseFragment().listView, 0);
        waitFor(() -> browseFragment() != null && browseFragment().forumId.equals("1") && browseFragment().adapter != null);
        tapRow(browseFragment().listView, 0);
        return topicFragment(R.id.forum_browse_root_frame);
    }

    public static List<String> titles(ForumTopicFragment fragment) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < fragment.adapter.getCount(); i++) {
            ForumTopicItem item = fragment.adapter.getItem(i);
            titles.add(item.type == ForumTopicItem.ItemType.Forum ? item.forumName : item.title);
        }
        return titles;
    }

    /** The texts of the rows' title views, as the adapter binds them. */
    public static List<String> rowTexts(ListView list, int textViewId) {
        List<String> texts = new ArrayList<>();
        android.widget.ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == null) {
                continue;
            }
            View row = adapter.getView(i, null, list);
            texts.add(((android.widget.TextView) row.findViewById(textViewId)).getText().toString());
        }
        return texts;
    }

    /** Taps the row of the adapter's item at index, past the header. */
    public static void tapRow(ListView list, int index) {
        int position = index + list.getHeaderViewsCount();
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }
}
