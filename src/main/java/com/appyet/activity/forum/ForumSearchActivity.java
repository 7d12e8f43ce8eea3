/*
 * Hosts one topic-list fragment in search mode for the query passed in the intent, and shows that
 * query as the title. When a topic is picked, it builds that topic's web address from the module's
 * forum info and hands it to the application to open.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.family.affairs.R;

import app.core.constants.ui.DisplayMode;
import app.core.data.forum.ForumTopicItem;
import app.core.service.ForumRepository;
import app.forum.browse.ForumTopicFragment;

/**
 * Lists the module's topics that match ARG_SEARCH_QUERY.
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener {
    public ApplicationContext app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.forum_search);
        String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        getSupportActionBar().setTitle(query);
        // Only on first creation; after recreation the fragment manager restores the fragment it
        // already holds, with its arguments, so a new one is not built.
        if (savedInstanceState == null) {
            Fragment fragment = new ForumTopicFragment();
            Bundle args = new Bundle();
            // A missing module id falls back to 0, the same default ForumFormActivity uses.
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            args.putString("ARG_SEARCH_QUERY", query);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, fragment, "ForumTopicFragment").commit();
        }
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        // The title and announcement flag come from the session's selected topic, not from the
        // arguments, so that topic must be set when this runs.
        ForumTopicItem topic = app.forumSession.selectedTopic;
        app.openUrl(ForumRepository.getTopicUrl(app.forumManager.getForumInfo(moduleId), topicId, topic.title, forumId, topic.isAnnouncement));
    }
}
