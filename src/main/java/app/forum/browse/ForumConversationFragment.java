/*
 * Shows one forum module's conversation box as a paged list that loads more as it scrolls.
 * onActivityCreated sets up the list with a blank header sized to the action bar, a loading
 * footer, and click and scroll listeners. It then starts a ConversationLoadTask unless one already
 * exists. Each task fetches page mPage + 1 in the background; on success it creates or appends to
 * the shared ConversationAdapter, advances mPage, and clears mHasMore when the page is short,
 * which stops further scroll loads. Refresh, or a result from the new-conversation screen, clears
 * the adapter and sets mPage back to -1 so loading restarts at page 0.
 */
package app.forum.browse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.family.affairs.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import app.core.service.ForumRepository.TopicPage;
import app.core.helper.BackgroundTask;
import app.core.helper.MenuIconTinter;
import app.forum.data.model.Conversation;
import app.forum.data.model.ConversationBox;
import app.core.data.forum.ForumInfo;
import app.core.util.ColorUtils;
import app.core.util.DateFormatter;
import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;

public class ForumConversationFragment extends Fragment {
    /**
     * Most recent load task. The scroll listener and the refresh item start a new one only after
     * this one reports FINISHED.
     */
    public ConversationLoadTask loadTask;
    public ListView mListView;
    /**
     * Footer row shown while more pages may exist. onPostExecute removes it once mHasMore turns
     * false, and onPreExecute re-adds it when a reload starts from page 0.
     */
    public View mFooterLoadingView;
    public TextView mEmptyView;
    /**
     * Read from the "ARG_MODULE_ID" argument. It is passed to the forum manager calls and to both
     * activities started from the menu.
     */
    public long mModuleId;
    public ApplicationContext appContext;
    /**
     * The host activity, cast in onAttach. It receives the module id and conversation id of each
     * tapped row.
     */
    public OnConversationSelectedListener listener;
    public ForumInfo forumInfo;

    public ConversationAdapter mAdapter;
    /**
     * Index of the last page loaded successfully; -1 means none, so the next fetch asks for page
     * 0. Only onPostExecute's success branch increments it.
     */
    public int mPage = -1;
    /**
     * Rows requested per page. A page with fewer rows marks the end: asking for 20 and getting 13
     * sets mHasMore to false.
     */
    public int mPageSize = 20;
    /**
     * True while another page may exist. The scroll listener checks it before starting a load.
     */
    public boolean mHasMore = true;
    /**
     * Checked by the scroll listener. onPostExecute sets it back to false after a successful page.
     */
    public boolean mLoading = false;

    /**
     * Hides the progress bar once its fade-out ends. Without setting GONE, the bar would return to
     * full opacity after the animation finishes.
     */
    public class ProgressHideListener implements Animation.AnimationListener {
        public ProgressBar mProgressBar;

        public ProgressHideListener(ProgressBar progressBar) {
            mProgressBar = progressBar;
        }

        public void onAnimationEnd(Animation animation) {
            mProgressBar.setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }

    }

    /**
     * Resolves the theme's actionBarSize attribute to pixels, returning -1 if it has no dimension.
     * onActivityCreated uses it to size the blank list header.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int[] actionBarSizeAttr = new int[]{R.attr.actionBarSize};
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, actionBarSizeAttr);
        int actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarHeight;
    }

    /**
     * Implemented by the host activity; onAttach throws if it is missing.
     */
    public interface OnConversationSelectedListener {
        public void onConversationSelected(Long moduleId, String conversationId);
    }

    /**
     * Stored as each row view's tag so a recycled row can reuse its child views without calling
     * findViewById again.
     */
    public class ConversationViewHolder {
        public TextView titleView;
        public TextView authorView;
        public SimpleDraweeView avatarView;
        public TextView contentView;
        public TextView timeView;
    }

    /**
     * layoutRes is the row layout actually inflated (a dark or light card). resItemId is only
     * handed to ArrayAdapter, whose default view building getView replaces. ArrayAdapter keeps the
     * same list object, so addAll and clear through the adapter are visible to conversations.get.
     */
    public class ConversationAdapter extends ArrayAdapter<Conversation> {
        public ApplicationContext appContext;
        public LayoutInflater inflater;
        public List<Conversation> conversations;
        public int layoutRes;

        public ConversationAdapter(Context context, int resItemId, List<Conversation> conversations, int layoutRes) {
            super(context, resItemId, conversations);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.conversations = conversations;
            this.layoutRes = layoutRes;
            this.inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Reuses convertView when possible, then binds author, avatar, time, colours and title.
         * Every field is set on every call, so a recycled row keeps nothing from the row it last
         * showed. Any exception is logged, and the row is returned as far as it was bound.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ConversationViewHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(layoutRes, null, false);
                    holder = new ConversationViewHolder();
                    holder.authorView = (TextView) convertView.findViewById(com.family.affairs.R.id.conversationauthor);
                    holder.timeView = (TextView) convertView.findViewById(com.family.affairs.R.id.conversationtime);
                    holder.titleView = (TextView) convertView.findViewById(com.family.affairs.R.id.conversationtitle);
                    holder.contentView = (TextView) convertView.findViewById(com.family.affairs.R.id.shortcontent);
                    holder.avatarView = (SimpleDraweeView) convertView.findViewById(com.family.affairs.R.id.usericon);
                    convertView.setTag(holder);
                } else {
                    holder = (ConversationViewHolder) convertView.getTag();
                }

                Conversation conversation = conversations.get(position);

                String authorUsername = null;
                String avatarUrl = null;
                // participants maps each user id to a map of that user's details. The author is
                // the entry keyed by fromUser; "icon_url" holds a String and "username" holds raw
                // bytes.
                if (conversation.participants != null) {
                    String key = conversation.fromUser;
                    if (conversation.participants.containsKey(key)) {
                        HashMap<String, Object> fromUserMap = (HashMap<String, Object>) conversation.participants.get(key);
                        if (fromUserMap.containsKey("icon_url")) {
                            avatarUrl = (String) fromUserMap.get("icon_url");
                        }
                        if (fromUserMap.containsKey("username")) {
                            // The username bytes are decoded with the platform's default charset.
                            authorUsername = new String((byte[]) fromUserMap.get("username"));
                        }
                    }
                }

                // A missing or empty URL falls back to the built-in avatar for the current theme.
                // Passing the old controller lets a recycled view reuse its previous image
                // request.
                if (avatarUrl != null && avatarUrl.length() > 0) {
                    Uri uri = Uri.parse(avatarUrl);
                    DraweeController controller =
                            Fresco.newDraweeControllerBuilder()
                                    .setOldController(holder.avatarView.getController())
                                    .setAutoPlayAnimations(true)
                                    .setUri(uri)
                                    .build();
                    holder.avatarView.setController(controller);
                } else {
                    if (appContext.themeManager.isDarkTheme()) {
                        holder.avatarView.setImageResource(com.family.affairs.R.drawable.default_avatar_dark);
                    } else {
                        holder.avatarView.setImageResource(com.family.affairs.R.drawable.default_avatar_light);
                    }
                }

                // Without a username from participants, the raw fromUser value is shown instead.
                if (authorUsername == null) {
                    authorUsername = conversation.fromUser;
                }

                holder.authorView.setText(authorUsername);
                Date conversationDate = conversation.date;
                if (conversationDate != null) {
                    holder.timeView.setVisibility(View.VISIBLE);
                    // A conversation from earlier today shows only its time; one from any other
                    // day shows its date. Both use the device's default time zone.
                    if (DateFormatter.isSameDay(conversationDate, new Date())) {
                        holder.timeView.setText(DateFormatter.formatTime(appContext, conversationDate, TimeZone.getDefault()));
                    } else {
                        holder.timeView.setText(DateFormatter.formatDate(appContext, conversationDate, TimeZone.getDefault()));
                    }
                } else {
                    // A null date clears the text so a recycled row does not keep an earlier row's
                    // time.
                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.timeView.setText("");
                }
                // Colours are set on every bind because recycled rows may have been bound under a
                // different theme state.
                if (appContext.themeManager.isDarkTheme()) {
                    holder.titleView.setTextColor(appContext.getResources().getColor(com.family.affairs.R.color.theme_dark_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(com.family.affairs.R.color.theme_dark_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(com.family.affairs.R.color.theme_dark_footer));
                    holder.contentView.setTextColor(appContext.getResources().getColor(com.family.affairs.R.color.theme_dark_footer));
                } else {
                    holder.titleView.setTextColor(appContext.getResources().getColor(com.family.affairs.R.color.theme_light_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(com.family.affairs.R.color.theme_light_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(com.family.affairs.R.color.theme_light_footer));
                    holder.contentView.setTextColor(appContext.getResources().getColor(com.family.affairs.R.color.theme_light_footer));
                }
                // An empty or null title hides the title view rather than leaving a blank line.
                if (conversation.title != null && conversation.title.length() > 0) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(conversation.title);
                } else {
                    holder.titleView.setVisibility(View.GONE);
                }


            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return convertView;
        }
    }

    /**
     * Runs onPreExecute and onPostExecute on the UI thread and doInBackground off it. All paging
     * state lives in the fragment fields, not in the task.
     */
    public class ConversationLoadTask extends BackgroundTask<Void, Void, TopicPage<ConversationBox>> {
        @Override
        public void onPreExecute() {
            // The empty view is hidden while a page loads.
            mEmptyView.setVisibility(View.GONE);
            // A reload from page 0 pages again, with the loading footer back.
            if (mPage == -1 && !mHasMore) {
                mHasMore = true;
                mListView.addFooterView(mFooterLoadingView, null, false);
            }

            showProgress();
        }

        @Override
        public TopicPage<ConversationBox> doInBackground(Void... params) {
            try {
                int page = mPage + 1;
                return appContext.forumManager.getConversations(mModuleId, page, mPageSize);

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(TopicPage<ConversationBox> resultPage) {
            // If the fragment is no longer attached, its views and resources are not touched.
            if (!isAdded())
                return;

            // All four checks must pass to count as success. A response with success set but null
            // data still takes the error branch.
            if (resultPage != null && resultPage.success && resultPage.data != null && resultPage.data.conversations != null) {
                mPage++;
                // The first successful page builds the adapter, using that page's list as its
                // backing list and the theme's card layout. Later pages are appended to the same
                // adapter.
                if (mAdapter == null) {
                    if (appContext.themeManager.isDarkTheme()) {
                        mAdapter = new ConversationAdapter(appContext, com.family.affairs.R.layout.forum_conversation_box, resultPage.data.conversations, com.family.affairs.R.layout.forum_conversation_box_card_dark);
                    } else {
                        mAdapter = new ConversationAdapter(appContext, com.family.affairs.R.layout.forum_conversation_box, resultPage.data.conversations, com.family.affairs.R.layout.forum_conversation_box_card_light);
                    }
                    mListView.setAdapter(mAdapter);
                } else {
                    mAdapter.addAll(resultPage.data.conversations);
                    // Attaches the adapter if the list does not have one yet.
                    if (mListView.getAdapter() == null) {
                        mListView.setAdapter(mAdapter);
                    }
                }

                // With mPageSize 20, a full page of 20 keeps paging on; 19 or fewer ends it and
                // removes the footer.
                if (resultPage.data.conversations.size() < mPageSize)
                    mHasMore = false;

                if (!mHasMore)
                    mListView.removeFooterView(mFooterLoadingView);

                // The empty view replaces the list when no rows exist after this page.
                if (mAdapter == null || mAdapter.getCount() == 0) {
                    mListView.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.VISIBLE);
                } else {
                    mListView.setVisibility(View.VISIBLE);
                    mEmptyView.setVisibility(View.GONE);
                }

                // After page 0, whether a first load or a reload, the list scrolls to the first
                // row below the header.
                if (mPage == 0) {
                    mListView.setSelectionAfterHeaderView();
                }

                mLoading = false;

                fadeOutProgress();

            } else {
                // On failure, mPage and the adapter's contents stay as they were, and rows loaded
                // earlier stay in view, so scrolling can ask again. A server message is preferred
                // over the generic one.
                if (mAdapter == null || mAdapter.getCount() == 0) {
                    mListView.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.VISIBLE);
                }

                String errorMessage;
                if (resultPage != null && resultPage.message != null && resultPage.message.length() > 0) {
                    errorMessage = resultPage.message;
                } else {
                    errorMessage = getString(com.family.affairs.R.string.standard_error_message);
                }
                // The message is shown as a long toast.
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            }
            fadeOutProgress();
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

    }

    /**
     * Looks up the progress bar in the fragment's layout. Any failure, such as having no view yet,
     * is logged rather than thrown.
     */
    public final void showProgress() {
        try {
            ProgressBar progressBar = (ProgressBar) getView().findViewById(com.family.affairs.R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Skipped when the view is gone. Otherwise the bar fades out, and ProgressHideListener sets it
     * to GONE at the end.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = (ProgressBar) getView().findViewById(com.family.affairs.R.id.progress);
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), com.family.affairs.R.anim.fade_out_fast);
                fadeOutAnimation.setAnimationListener(new ProgressHideListener(progressBar));
                progressBar.startAnimation(fadeOutAnimation);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void onConversationClicked(int position) {
        // The list has a header view, so adapter positions are shifted by one
        Conversation conversation = mAdapter.getItem(position - 1);

        // The tapped conversation is stored as the session's current conversation before the
        // listener is told its id.
        appContext.forumSession.currentConversation = conversation;

        listener.onConversationSelected(mModuleId, conversation.id);
    }

    /**
     * Configures the action bar, reads the module, and adds the header and footer before any
     * setAdapter call below. It then either rebinds a finished task's results or starts the first
     * load. Any exception during setup is logged.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();

        try {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            ActionBar actionBar = activity.getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // mModuleId must be set here, before getForumInfo and before any load task reads it.
            mModuleId = getArguments().getLong("ARG_MODULE_ID");
            forumInfo = appContext.forumManager.getForumInfo(mModuleId);

            mEmptyView = (TextView) view.findViewById(com.family.affairs.R.id.empty);
            mEmptyView.setVisibility(View.GONE);
            if (appContext.themeManager.isDarkTheme()) {
                mEmptyView.setTextColor(getResources().getColor(com.family.affairs.R.color.main_text_dark));
            } else {
                mEmptyView.setTextColor(getResources().getColor(com.family.affairs.R.color.main_text_light));
            }
            mListView = (ListView) view.findViewById(com.family.affairs.R.id.list);
            mListView.setVisibility(View.GONE);

            // Set a blank view for header
            View headerView = new View(getActivity());
            // Height is the action bar height plus 2dp. With a 112px action bar and a density of
            // 2, the header is 112 + 4 = 116px.
            headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(appContext, 2.0F)));
            headerView.setMinimumHeight(getActionBarHeight());
            // A clickable header takes its own taps, keeping them from reaching onItemClick, where
            // position 0 would map to item -1.
            headerView.setClickable(true);
            mListView.addHeaderView(headerView);

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    onConversationClicked(position);
                }
            });

            // listen to scrolling
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    // totalItemCount includes the header and footer. With 1 header, 20 rows and 1
                    // footer, total is 22, so firstVisibleItem 14 plus visibleItemCount 8 starts
                    // the next page.
                    if (mHasMore && visibleItemCount > 0 && totalItemCount > 0
                            && (firstVisibleItem + visibleItemCount == totalItemCount)
                            && !mLoading && loadTask != null && (loadTask.getStatus() == BackgroundTask.Status.FINISHED)) {
                        loadTask = new ConversationLoadTask();
                        loadTask.execute();
                    }
                }
            });

            //set footer
            if (mHasMore) {
                // Inflated with the list as parent only for layout params; addFooterView attaches
                // it.
                mFooterLoadingView = LayoutInflater.from(getActivity()).inflate(com.family.affairs.R.layout.footer_loading, mListView, false);
                mListView.addFooterView(mFooterLoadingView, null, false);
            }

            // When a task already exists, the fragment's fields survived while its views were
            // rebuilt, so a finished task's adapter is reattached instead of fetching again. A
            // task still running updates the views itself when it ends.
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    if (mAdapter != null) {
                        if (mAdapter.getCount() > 0) {
                            mListView.setAdapter(mAdapter);
                            mListView.setVisibility(View.VISIBLE);
                            mEmptyView.setVisibility(View.GONE);
                        } else {
                            mListView.setAdapter(mAdapter);
                            mListView.setVisibility(View.GONE);
                            mEmptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mListView.setAdapter(mAdapter);
                        mListView.setVisibility(View.GONE);
                        mEmptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // First creation: start loading page 0.
                loadTask = new ConversationLoadTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    /**
     * The framework needs a public no-argument constructor to re-create the fragment.
     */
    public ForumConversationFragment() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 8 matches the one used when starting ForumNewConversationActivity. Result
        // code 1 triggers a reload from page 0; a load still running is cancelled first.
        if (requestCode == 8) {
            if (resultCode == Activity.RESULT_FIRST_USER) {
                if (loadTask != null) loadTask.cancel(false);
                if (mAdapter != null) {
                    mAdapter.clear();
                    mAdapter.notifyDataSetChanged();
                    mListView.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.GONE);
                }

                // With mPage at -1, the new task asks for page 0. If paging had already ended, its
                // onPreExecute turns mHasMore back on.
                mPage = -1;
                loadTask = new ConversationLoadTask();
                loadTask.execute();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Casting here makes a host without the interface fail when attached, with a message
            // naming the activity.
            listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnConversationSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true);
        // appContext is set here, before onActivityCreated and the load tasks use it.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(com.family.affairs.R.menu.forum_conversationbox_option_menu, menu);

        try {
            MenuItem refreshMenuItem = menu.findItem(com.family.affairs.R.id.menu_refresh);
            MenuItem newMenuItem = menu.findItem(com.family.affairs.R.id.menu_new_conversation);
            // Picks the icon tint from the contrast colour of the theme's action bar background.
            // Both branches set the same icons: white tint when the contrast is white, grey600
            // otherwise. Failures are logged.
            int contrastColor = ColorUtils.parseContrastColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor);

            if (contrastColor == Color.WHITE) {
                refreshMenuItem.setIcon(com.family.affairs.R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshMenuItem, R.color.white);

                newMenuItem.setIcon(com.family.affairs.R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newMenuItem, R.color.white);

            } else {
                refreshMenuItem.setIcon(com.family.affairs.R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshMenuItem, com.family.affairs.R.color.grey600);

                newMenuItem.setIcon(com.family.affairs.R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newMenuItem, com.family.affairs.R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout holds the list, empty view and progress bar looked up later. It is inflated
        // without the container.
        return inflater.inflate(com.family.affairs.R.layout.forum_conversation_box, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == com.family.affairs.R.id.menu_refresh) {
            // A refresh request is ignored while the current load has not finished.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                if (mAdapter != null) {
                    mAdapter.clear();
                    mAdapter.notifyDataSetChanged();
                    mListView.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.GONE);
                }

                mPage = -1;
                loadTask = new ConversationLoadTask();
                loadTask.execute();
            }
        } else if (itemId == com.family.affairs.R.id.menu_new_conversation) {

            //if user not yet signed in, go to sign-in first
            if (!forumInfo.isSignedIn()) {
                Intent intent = new Intent(appContext, ForumSignInActivity.class);
                intent.putExtra("ARG_MODULE_ID", mModuleId);
                appContext.startActivity(intent);
            } else {
                Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
                intent.putExtra("ARG_MODULE_ID", mModuleId);
                startActivityForResult(intent, 8);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The refresh item is enabled again each time the menu is prepared.
        menu.findItem(com.family.affairs.R.id.menu_refresh).setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes sure this fragment's menu items are shown whenever it resumes.
        this.setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Only calls the superclass; all view setup happens in onActivityCreated.
        super.onViewCreated(view, savedInstanceState);
    }
}
