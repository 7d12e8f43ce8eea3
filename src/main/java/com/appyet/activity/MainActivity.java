/*
 * Hosts the app's first module. onCreate puts the forum-list root into content_frame once, and
 * menu choices replace it with a topic-list root or the inbox, each added to the back stack. Back
 * goes first to the registered root callback, so a root that has opened deeper screens pops its
 * own child stack before the activity pops its own. toolbarVisible follows the app bar's slide
 * animation, and RootFragmentCallback reads it to bring the bar back. Picking a topic or a
 * conversation opens its page on the forum's site instead of an in-app screen.
 */
package com.appyet.activity;

import android.animation.Animator;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.family.affairs.R;

import app.core.callback.RootFragmentCallback;
import app.core.constants.ui.DisplayMode;
import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumTopicItem;
import app.core.service.ForumRepository;
import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumBrowseRootFragment;
import app.forum.browse.ForumConversationFragment;
import app.forum.browse.ForumTopicFragment;
import app.forum.browse.ForumTopicRootFragment;

/**
 * The launcher: shows the forum list of the app's module under a toolbar that scrolling hides.
 * Its menu opens the other topic lists and the inbox over the forum list.
 */
public class MainActivity extends AppCompatActivity implements ForumBrowseFragment.ForumSelectionListener,
        ForumTopicFragment.OnTopicSelectedListener, ForumConversationFragment.OnConversationSelectedListener {
    public ApplicationContext app;
    public View appBar;
    public boolean toolbarVisible = true;
    public RootFragmentCallback rootFragmentCallback;
    public long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.main);
        appBar = findViewById(R.id.app_bar);
        // ActionBarBgColor is a colour string. parseColor throws IllegalArgumentException if the
        // theme's value is malformed.
        appBar.setBackgroundColor(Color.parseColor(app.themeManager.getCurrentTheme().ActionBarBgColor));
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The overlay view goes to the shared controller so that RootFragmentCallback can show it
        // again later.
        app.overlayController.view = findViewById(R.id.overlay);
        // Always uses the first module in the manager's list; an empty list throws here.
        moduleId = app.moduleManager.modules.get(0).id;
        // Only on a fresh start. After recreation the fragment manager restores the root itself,
        // and adding it again would stack a second one.
        if (savedInstanceState == null) {
            Fragment fragment = new ForumBrowseRootFragment();
            Bundle args = new Bundle();
            args.putLong("ModuleId", moduleId);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, fragment, "ForumBrowseRootFragment").commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_option_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Every branch that leaves mode null returns early, so the code below always has a mode.
        DisplayMode mode = null;
        if (id == R.id.menu_subscribed) {
            mode = DisplayMode.Subscribed;
        } else if (id == R.id.menu_unread) {
            mode = DisplayMode.Unread;
        } else if (id == R.id.menu_timeline) {
            mode = DisplayMode.Timeline;
        } else if (id == R.id.menu_participated) {
            mode = DisplayMode.Participated;
        } else if (id == R.id.menu_started_by) {
            mode = DisplayMode.StartedBy;
        } else if (id == R.id.menu_replied_by) {
            mode = DisplayMode.RepliedBy;
        } else if (id == R.id.menu_inbox) {
            Bundle args = new Bundle();
            args.putLong("ARG_MODULE_ID", moduleId);
            showOverList(new ForumConversationFragment(), args, item.getTitle());
            return true;
        } else if (id == android.R.id.home) {
            // The toolbar's Up arrow acts as Back, so it also goes through the root callback
            // first.
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
        // The signed-in user's lists are asked for by the kept user name and the loaded profile.
        ForumInfo forumInfo = app.forumManager.getForumInfo(moduleId);
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", moduleId);
        args.putSerializable("ARG_DISPLAY_MODE", mode);
        args.putString("ARG_USER_NAME", app.credentialStore.getUserName(forumInfo));
        // If no profile is loaded, the user id argument is simply left out.
        if (forumInfo.userProfile != null) {
            args.putString("ARG_USER_ID", (String) forumInfo.userProfile.get("user_id"));
        }
        showOverList(new ForumTopicRootFragment(), args, item.getTitle());
        return true;
    }

    /**
     * Shows a screen in place of the forum list; Back returns to it.
     */
    public void showOverList(Fragment fragment, Bundle args, CharSequence title) {
        fragment.setArguments(args);
        // addToBackStack lets system Back bring the forum list back into content_frame.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment)
                .addToBackStack(null).commit();
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void onBackPressed() {
        // The callback can belong to a root that is no longer shown. Its onBackPressed returns
        // false when its fragment is not visible, so Back then falls through to the activity.
        if (rootFragmentCallback != null && rootFragmentCallback.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    public void setRootFragmentCallback(RootFragmentCallback callback) {
        rootFragmentCallback = callback;
    }

    public boolean isToolbarVisible() {
        return toolbarVisible;
    }

    public void hideToolbar(Animator.AnimatorListener listener) {
        // The flag is set before the animation starts, so isToolbarVisible reports the target
        // state while the bar slides.
        toolbarVisible = false;
        // Slides the bar up by its own height, off the top of the screen. The listener replaces
        // any listener set by an earlier call on this view's animator.
        appBar.animate().translationY(-appBar.getHeight()).setListener(listener);
    }

    public void showToolbar(Animator.AnimatorListener listener) {
        toolbarVisible = true;
        appBar.animate().translationY(0).setListener(listener);
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        // Reads the row from the shared session, not from the arguments, so the list must store
        // the chosen item before calling. A null selection throws here.
        ForumTopicItem topic = app.forumSession.selectedTopic;
        app.openUrl(ForumRepository.getTopicUrl(app.forumManager.getForumInfo(moduleId), topicId, topic.title, forumId, topic.isAnnouncement));
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        // Opens the conversation's page, built from the module's forumUrl.
        app.openUrl(ForumRepository.getConversationUrl(app.forumManager.getForumInfo(moduleId), conversationId));
    }
}
