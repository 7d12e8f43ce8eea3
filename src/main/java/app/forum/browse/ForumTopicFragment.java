/*
 * Shows one forum module's topics as a paged, pull-to-refresh list and lets the user open, share,
 * subscribe to or start topics. LoadTopicsTask fetches a page in the background according to
 * displayMode, turns the results into ForumTopicItem rows and appends them to TopicAdapter. The
 * fragment fields page, hasMore and loading decide when scrolling asks for the next page. Swipe
 * refresh, the refresh menu item and a successful return from the new-topic screen each reset page
 * to -1 and start a fresh task. Clicks and context-menu actions turn list positions into adapter
 * indexes by subtracting headerCount, and a chosen topic goes to the host activity through
 * OnTopicSelectedListener.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.family.affairs.R;
import com.github.clans.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import app.core.constants.ui.DisplayMode;
import app.core.constants.ui.ScreenType;
import app.core.data.forum.ForumEntry;
import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumTopicItem;
import app.core.data.forum.TopicSummary;
import app.core.helper.BackgroundTask;
import app.core.helper.ColorTools;
import app.core.helper.MenuIconTinter;
import app.core.service.ForumRepository;
import app.core.util.ColorUtils;
import app.core.util.DateFormatter;
import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;

/**
 * The fragment is its own search, refresh and scroll callback. The host activity must implement
 * OnTopicSelectedListener. onCreate must run before the view callbacks, because they all use the
 * appContext it sets.
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    /**
     * Created by the first successful LoadTopicsTask and kept across view recreation, so
     * onActivityCreated can reattach it; later pages are appended to it.
     */
    public TopicAdapter adapter;
    public ApplicationContext appContext;
    /**
     * Null until onActivityCreated starts the first load. The scroll listener starts a page only
     * when this is non-null and FINISHED, and refresh only when it is null or FINISHED, so those
     * paths never start a second load while one runs.
     */
    public LoadTopicsTask loadTask;
    public ObservableListView listView;
    /**
     * The loading row at the end of the list. It is added while hasMore holds and removed once
     * paging ends, and kept so that a reload can add the same view back.
     */
    public View footerView;
    public View headerView;
    /**
     * Either 0 or 1. It becomes 1 when onActivityCreated adds a spacer header, and every
     * conversion between list positions and adapter indexes adds or subtracts it.
     */
    public int headerCount;
    public ForumInfo forumInfo;
    public long moduleId;
    /**
     * Set only when ARG_FORUM_ID is in the arguments. Browse-mode queries use it, and it is passed
     * on to the new-topic screen.
     */
    public String forumId;
    /**
     * userId and userName are used only by the Participated, StartedBy and RepliedBy queries.
     */
    public String userId;
    public String userName;
    /**
     * Used only by Search mode.
     */
    public String searchQuery;
    /**
     * Chooses which query LoadTopicsTask runs. It also decides whether the new-thread item and the
     * FAB appear, which happens in Browse mode only.
     */
    public DisplayMode displayMode;
    /**
     * Null unless the host is MainActivity; while it is null, the scroll callback leaves the
     * toolbar alone.
     */
    public MainActivity mainActivity;
    /**
     * Posts the delayed end of the swipe spinner in onRefresh.
     */
    public final Handler handler = new Handler();
    public OnTopicSelectedListener listener;
    public MultiSwipeRefreshLayout swipeRefreshLayout;
    /**
     * Null until onCreateOptionsMenu runs.
     */
    public MenuItem searchMenuItem = null;
    public FloatingActionButton fab;
    public boolean hasMore = true; // has more topics to be load, initial value should be true
    /**
     * True from a load task's onPreExecute until its onPostExecute, so the scroll listener does
     * not start another page in between.
     */
    public boolean loading = false;
    public TextView emptyView;
    /**
     * Index of the last page appended. The value -1 means nothing is loaded, so the next task asks
     * for page 0. It advances only after a successful load.
     */
    public int page = -1;
    /**
     * Rows asked for per page. A page that returns fewer regular topics than this ends paging.
     */
    public int pageSize = 20;
    /**
     * Set in onCreateOptionsMenu to whether displayMode is Browse. onActivityCreated and the
     * scroll callback show the button only while it is true.
     */
    public boolean fabShown = false;
    public SearchView searchView;

    /**
     * Reads the theme's actionBarSize attribute in pixels, or -1 when it resolves to nothing, and
     * recycles the TypedArray before returning. The header spacer and the refresh spinner offset
     * both use it.
     */
    public int getActionBarHeight() {
        int actionBarHeight = -1;
        TypedValue tv = new TypedValue();
        int[] actionBarSizeAttr = new int[] { R.attr.actionBarSize };
        TypedArray a = getActivity().obtainStyledAttributes(tv.data,actionBarSizeAttr);
        actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarHeight;
    }

    /**
     * index is a list position, header included. Only rows on screen have child views, so the
     * index is shifted by the first visible position: with rows 5 to 11 visible, index 7 gives
     * child 2. An off-screen position, or any exception, gives null.
     */
    public final View getChildViewAt(int index){
        try {
            if (index >= listView.getFirstVisiblePosition() && index <= listView.getLastVisiblePosition()) {
                int viewIndex = index - listView.getFirstVisiblePosition();
                return listView.getChildAt(viewIndex);
            }
        }
        catch(Exception ex){
            ErrorLogger.log(ex);
        }
        return null;
    }

    /**
     * Fades the progress bar out. HideProgressListener sets it to GONE only when the animation
     * ends, so it stays drawn while it fades. Without a fragment view nothing happens.
     */
    public final void hideProgress() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                animation.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(animation);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Pushes a new screen through the parent fragment's child fragment manager. A forum with
     * sub-forums opens ForumBrowseFragment; any other forum opens another ForumTopicFragment in
     * Browse mode. Both are added to the back stack, so Back returns here. An id that getForum
     * does not find does nothing.
     */
    public void openForumBrowse(Long moduleId, String forumId, String parentForumId) {
        try {
            ForumInfo forumInfo = appContext.forumManager.getForumInfo(moduleId);
            ForumEntry currentForum = appContext.forumManager.getForum(moduleId, forumId);
            if (currentForum == null) {
                return;
            }

            // A category counts as having sub-forums without any check. Any other forum counts as
            // having them when some entry in forumInfo.forums names it as parent.
            boolean hasChildForum = false;
            if (currentForum.category) {
                hasChildForum = true;
            } else {
                for (ForumEntry child : forumInfo.forums) {
                    if (child.parentId.equals(forumId)) {
                        hasChildForum = true;
                        break;
                    }
                }
            }

            // the same forum as its parent always shows its topics
            if (hasChildForum == true && !parentForumId.equals(forumId)) {
                // With parentForumId "-1", which openForumItem passes, a forum with sub-forums
                // opens the browse screen unless its own id is "-1".
                Fragment fragment = new ForumBrowseFragment();
                Bundle args = new Bundle();
                // The browse screen receives "ForumId" and "ModuleId" keys, unlike the "ARG_" keys
                // this fragment reads back in onActivityCreated.
                args.putString("ForumId", forumId);
                args.putLong("ModuleId", moduleId);
                fragment.setArguments(args);
                FragmentTransaction fragmentTransaction = getParentFragment().getChildFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                fragmentTransaction.addToBackStack("ForumBrowseFragment");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commit();
            } else {
                Fragment fragment = new ForumTopicFragment();
                Bundle args = new Bundle();
                args.putString("ARG_FORUM_ID", forumId);
                args.putLong("ARG_MODULE_ID", moduleId);
                // Browse mode makes the new fragment list the forum's topics and offer the
                // new-topic action.
                args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
                fragment.setArguments(args);
                FragmentTransaction fragmentTransaction = getParentFragment().getChildFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
                fragmentTransaction.addToBackStack("ForumTopicFragment");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commit();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * position is an adapter index. Forum rows appear only as subscribed forums in Subscribed
     * mode. The parent "-1" means the choice in openForumBrowse rests on whether the forum has
     * sub-forums.
     */
    public final void openForumItem(int position) {
        try {
            ForumTopicItem item = adapter.getItem(position);
            openForumBrowse(moduleId, item.forumId, "-1");
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Forum rows and missing items are ignored. The item is stored in forumSession.selectedTopic
     * before the listener is called, so whatever the host opens can read the row from the session.
     */
    public final void openTopicItem(int position) {
        try {
            ForumTopicItem item = adapter.getItem(position);
            if (item == null || item.type != ForumTopicItem.ItemType.Topic) {
                return;
            }
            appContext.forumSession.selectedTopic = item;
            listener.onTopicSelected(moduleId, item.forumId, item.topicId);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * searchView must already be assigned; onCreateOptionsMenu does this from the search item's
     * action view. The searchable configuration is taken from the host activity's component, and
     * this fragment receives submit and close.
     */
    public final void setupSearchView() {
        try {
                searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
                searchView.setIconifiedByDefault(true);
                searchView.setQueryHint(getString(R.string.search));
                SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
                if (searchManager != null) {
                    SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                    searchView.setSearchableInfo(info);
                }
                searchView.setOnQueryTextListener(this);
                searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Only topic rows are shared. The text holds the title, a blank line and the URL from
     * ForumRepository.getTopicUrl, and the user picks the target app from a chooser. Error is
     * caught as well as Exception, so either one is logged.
     */
    public final void shareTopic(int position) {
        try {
            ForumTopicItem item = adapter.getItem(position);
            if (item == null) {
                return;
            }
            if (item.type != ForumTopicItem.ItemType.Topic) {
                return;
            }
            String forumUrl = ForumRepository.getTopicUrl(forumInfo, item.topicId, item.title, item.forumId, item.isAnnouncement);
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + forumUrl);
            sharingIntent.setType("text/plain");
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } catch (Error error) {
            ErrorLogger.log(error);
        }
    }



    /**
     * Shows the bar at once, with no fade. getView() must be non-null, or the exception is only
     * logged.
     */
    public final void showProgress() {
        try {
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * The icon is switched from the current isSubscribed before the task runs; the task then flips
     * the flag and calls the server, and flips both back when the call fails. position indexes the
     * adapter; the list counts the header too. If the row is off screen, getChildViewAt returns
     * null and the call throws. The handler then logs it before any task starts.
     */
    public final void toggleSubscribe(final int position) {
        try {
            // With one header, adapter item 3 is list position 4, which getChildViewAt maps to a
            // visible child. The icon is set to the state the row will have once the toggle is
            // done.
            ForumTopicItem item = adapter.getItem(position);
            if (item.isSubscribed) {
                getChildViewAt(position + headerCount).findViewById(R.id.subscribe_icon).setVisibility(View.GONE);
            } else {
                getChildViewAt(position + headerCount).findViewById(R.id.subscribe_icon).setVisibility(View.VISIBLE);
            }
            // A new task is made for each toggle, and it looks the item up again in onPreExecute
            // by the same adapter index.
            SubscribeTask task = new SubscribeTask(position);
            task.execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } catch (Error error) {
            ErrorLogger.log(error);
        }
    }

    /**
     * Returning false lets the SearchView keep its default behaviour while the text changes;
     * nothing is filtered here.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        return false;
    }

    /**
     * The query is not run here. ForumSearchActivity starts with the module and the query, and the
     * expanded search item is collapsed. Returning true tells the SearchView the submit is
     * handled, so it does not send its own search intent.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    /**
     * Returning false lets the SearchView clear and collapse itself as usual.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * The spinner stops 1000 ms after the pull whatever the load does, so a slower load shows the
     * progress bar instead. A pull while a load runs shows only the spinner. Otherwise this is the
     * same reset as the refresh menu item: Subscribed mode calls clearSubscribedTopics for the
     * module, the rows are removed, and both the list and the empty view stay hidden until the
     * load ends.
     */
    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 1000);
        if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
            if (displayMode == DisplayMode.Subscribed) {
                appContext.forumManager.clearSubscribedTopics(moduleId);
            }
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            // -1 makes the new task request page 0. Page 0 also brings back sticky topics,
            // announcements and, in Subscribed mode, the subscribed forums.
            page = -1;
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }

    /**
     * Runs each time the view is created, including when the fragment returns from the back stack
     * with its fields intact. A load starts here only when none exists yet. Later calls reattach
     * the kept adapter, and a load still running fills the list in its own onPostExecute.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            Bundle args = getArguments();
            moduleId = args.getLong("ARG_MODULE_ID");
            userName = args.getString("ARG_USER_NAME");
            userId = args.getString("ARG_USER_ID");
            searchQuery = args.getString("ARG_SEARCH_QUERY");
            appContext.moduleTracker.setCurrentModule(moduleId);
            forumInfo = appContext.forumManager.getForumInfo(moduleId);
            displayMode = (DisplayMode) args.getSerializable("ARG_DISPLAY_MODE");
            // Without ARG_FORUM_ID, forumId keeps its previous value, which is null on first
            // creation.
            if (args.containsKey("ARG_FORUM_ID")) {
                forumId = args.getString("ARG_FORUM_ID");
            }

            View view = getView();
            emptyView = (TextView) view.findViewById(R.id.empty);
            listView = (ObservableListView) view.findViewById(R.id.list);
            headerCount = 0;
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
                // A spacer header offsets the first row by the action bar height plus (extraDp + 4) dp,
                // with extraDp = 50 under MainActivity. With a 168 px action bar at density 3 that is
                // 168 + 162 = 330 px. headerCount is subtracted from list positions in the item
                // click handler.
                headerCount = 1;
                int extraDp = 0;
                if (getActivity() instanceof MainActivity) {
                    extraDp = 50;
                }
                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(appContext, extraDp+4)));
                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }
            // The observable list reports scroll direction to onUpOrCancelMotionEvent, which hides
            // or shows the FAB and the toolbar.
            listView.setScrollViewCallbacks(this);

            fab = (FloatingActionButton) view.findViewById(R.id.float_action_button);
            try {
                // A theme colour that Color.parseColor cannot read is logged, and the button keeps
                // its default colours. The pressed colour is the same colour darkened by 0.2.
                fab.setColorNormal(Color.parseColor(appContext.themeManager.getCurrentTheme().FloatActionButtonBgColor));
                fab.setColorPressed(ColorTools.darken(Color.parseColor(appContext.themeManager.getCurrentTheme().FloatActionButtonBgColor), 0.2));
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            // fabShown is false on first creation, so the button starts hidden until
            // onCreateOptionsMenu sets it. When the view is recreated, the value from the last
            // menu build is reused.
            if (fabShown) {
                fab.setVisibility(View.VISIBLE);
                fab.show(false);
            } else {
                fab.setVisibility(View.GONE);
                fab.hide(false);
            }
            // Works like the new-thread menu item. A signed-out user goes to the sign-in screen. A
            // signed-in user goes to the new-topic screen with request code 4, which
            // onActivityResult checks.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!forumInfo.isSignedIn()) {
                            Intent intent = new Intent(appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(intent, 4);
                    }
                }
            });
            // Both stay hidden until a load ends or the kept adapter is reattached below; the
            // progress bar covers the gap.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            // A long press on a list row opens the context menu built in onCreateContextMenu.
            registerForContextMenu(listView);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }
            // Clicks
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // getItemAtPosition takes the list position, header included, so the raw
                    // position is used here. The open methods take adapter indexes, so they get
                    // the position minus headerCount.
                    if (((ForumTopicItem) adapterView.getItemAtPosition(position)).type == ForumTopicItem.ItemType.Forum) {
                        // forum
                        openForumItem(position - headerCount);
                    } else {
                        // topic
                        openTopicItem(position - headerCount);
                    }
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Fires when the last row, counting header and footer, is on screen. With 20
                    // topics, one header and the footer, totalItemCount is 22; a first visible row
                    // of 14 plus 8 visible rows reaches 22 and asks for the next page.
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
                        if (loading == false) {
                            // Needs an earlier task that has finished, so scrolling never starts
                            // the first load, and a running task is left alone.
                            if (loadTask != null && loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                                loadTask = new LoadTopicsTask();
                                loadTask.execute();
                            }
                        }
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                }
            });

            // The footer is added as a non-selectable row and shows that more pages may follow. It
            // is removed once hasMore turns false, and LoadTopicsTask adds it back on a reload
            // from page 0.
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            if (loadTask == null) {
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            } else if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                if (adapter != null) {
                    if (adapter.getCount() > 0) {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);

                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    listView.setAdapter(adapter);
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result of 1 from the new-topic screen clears the list and reloads from page 0. A load
        // still running is cancelled first, so its page is not appended as well.
        if (requestCode == 4) {
            if (resultCode == Activity.RESULT_FIRST_USER) {
                if (loadTask != null) loadTask.cancel(false);
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                page = -1;
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The listener is what openTopicItem calls with the chosen topic.
            listener = (OnTopicSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTopicSelectedListener");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only the fragment the user can see acts on the selection. The others return false, so
        // the event passes on. If an action throws, the exception is logged and the superclass
        // handles the item.
        if (this.getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            try {
                // info.position counts the header spacer; the adapter does not.
                if (item.getItemId() == R.id.menu_toggle_subscribe) {
                    toggleSubscribe(info.position - headerCount);
                    return true;
                } else if (item.getItemId() == R.id.menu_share) {
                    shareTopic(info.position - headerCount);
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_original_post) {
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                    return true;
                }
                return super.onContextItemSelected(item);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return super.onContextItemSelected(item);
        } else {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the activity call onCreateOptionsMenu for this fragment. The appContext set below
        // is used by every later callback.
        setHasOptionsMenu(true);
        if (getActivity() instanceof MainActivity)
            mainActivity = (MainActivity) getActivity();
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * info.position is a list position, and subtracting headerCount gives the adapter index. A
     * long press on the header gives -1; getItem throws, the catch logs it, and nothing is
     * inflated. The subscribe toggle is hidden for signed-out users.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            ForumTopicItem item = adapter.getItem(info.position - headerCount);
            if (item.title != null) {
                menu.setHeaderTitle(item.title);
            }

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.forum_topic_context_menu, menu);
            MenuItem menuToggleSubscribe = menu.findItem(R.id.menu_toggle_subscribe);

            if(!forumInfo.isSignedIn()) {
                menuToggleSubscribe.setVisible(false);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    /**
     * Search appears only for signed-in users or forums that allow guests. Only under MainActivity
     * does the item get a wired SearchView; under any other host it is hidden. The new-thread item
     * and the FAB follow Browse mode, and the subscribe item is always hidden in this menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_topic_option_menu, menu);
        try {
            // Search view
            searchMenuItem = menu.findItem(R.id.menu_search);
            if (appContext.settings.getSearchBarMode() == 1) {
                // always show
                searchMenuItem.setVisible(true);
            }
            if (forumInfo.isSignedIn() || forumInfo.isGuestAccessAllowed()) {
                searchMenuItem.setVisible(true);
                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
                } else {
                searchMenuItem.setVisible(false);
            }

            MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);
            MenuItem menuNewTopic = menu.findItem(R.id.menu_new_thread);
            menuNewTopic.setVisible(displayMode == DisplayMode.Browse);
            // Stored so that onActivityCreated and the scroll callback know whether the FAB may
            // appear.
            fabShown = displayMode == DisplayMode.Browse;
            if (fabShown == true) {
                fab.show(false);
            } else {
                fab.hide(false);
            }

            // The icons are tinted white when the contrast colour of the action bar colour is
            // white, and grey600 otherwise, so they stay readable on either kind of bar.
            if (ColorUtils.parseContrastColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
                menuRefresh.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, menuRefresh, R.color.white);
                menuNewTopic.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, menuNewTopic, R.color.white);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                menuRefresh.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, menuRefresh, R.color.grey600);
                menuNewTopic.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, menuNewTopic, R.color.grey600);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }

            menu.findItem(R.id.menu_toggle_subscribe).setVisible(false);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; onViewCreated and onActivityCreated look up its views.
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * New thread behaves like the FAB. Refresh repeats onRefresh's reset without the spinner and
     * is skipped while a load runs. The superclass result is returned in every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_new_thread) {
            if (!forumInfo.isSignedIn()) {
                Intent intent = new Intent(appContext, ForumSignInActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                appContext.startActivity(intent);
            } else {
                Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                intent.putExtra("ARG_FORUM_ID", forumId);
                startActivityForResult(intent, 4);
            }
        } else if (itemId == R.id.menu_refresh) {
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                if (displayMode == DisplayMode.Subscribed) {
                    appContext.forumManager.clearSubscribedTopics(moduleId);
                }
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                page = -1;
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The refresh item is enabled again each time the menu is prepared.
        menu.findItem(R.id.menu_refresh).setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers the current screen with screenTracker. If the activity has a search text view,
        // tapping it expands the search menu item, and it is shown only when search bar mode is 2.
        appContext.screenTracker.setCurrentScreen(ScreenType.FeedArticleView);
        TextView mSearchTextView = (TextView) getActivity().findViewById(R.id.app_bar_search);
        if(mSearchTextView != null) {
            mSearchTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });

            if (appContext.settings.getSearchBarMode() == 2) {
                mSearchTextView.setVisibility(View.VISIBLE);
            } else {
                mSearchTextView.setVisibility(View.GONE);
            }
        }
        // Makes this fragment's options items visible again on resume.
        setMenuVisibility(true);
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
        super.onViewCreated(view, savedInstanceState);
        swipeRefreshLayout = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_red_light, android.R.color.holo_blue_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);
        int mainContentStart = this.getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int mainContentEnd = this.getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // The spinner's start offset is the action bar height plus 50 dp plus the start margin.
        // Its end offset is the action bar height plus 50 dp plus the end margin, since swipeEnd
        // is computed before the start margin is added. With a 168 px bar at density 3, 50 dp is
        // 150 px; margins of 0 and 64 px then give 318 to 382 px.
        int swipeStart = this.getActionBarHeight() + DisplayUtils.dpToPx(this.getContext(), 50.0F);
        int swipeEnd = swipeStart + mainContentEnd;
        swipeStart += mainContentStart;
        swipeRefreshLayout.setProgressViewOffset(false, swipeStart, swipeEnd);
        // Pulls work from both the list and the empty view, so an empty screen can still be
        // refreshed.
        swipeRefreshLayout.setSwipeableChildren(R.id.list, R.id.empty);
        if (appContext.themeManager.isDarkTheme()) {
            swipeRefreshLayout.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefreshLayout.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    @Override
    public void onDownMotionEvent() {
    }
    /**
     * On ScrollState.UP the FAB is hidden, and under MainActivity so are the toolbar and the
     * overlay; on DOWN they are shown again. Each one changes only when its current state differs,
     * and the FAB only while fabShown is true.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (fabShown && !fab.isHidden()) {
                fab.hide(true);
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (fabShown && fab.isHidden()) {
                fab.show(true);
            }
        }
        if (mainActivity != null) {
            if (scrollState == ScrollState.UP) {
                if (mainActivity.isToolbarVisible()) {
                    mainActivity.hideToolbar(null);
                    appContext.overlayController.hide();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!mainActivity.isToolbarVisible()) {
                    mainActivity.showToolbar(null);
                    appContext.overlayController.show();
                }
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    /**
     * Implemented by the host activity, which receives the module, forum and topic ids of a tapped
     * topic row.
     */
    public interface OnTopicSelectedListener {
        public void onTopicSelected(Long moduleId, String forumId, String topicId);
    }

    /**
     * Holds the adapter index given at creation. onPreExecute turns it into the item, so the item
     * must still be at that index when the task starts. topicItem is read and changed by all three
     * steps.
     */
    public class SubscribeTask extends BackgroundTask<Void, Void, ForumRepository.SubscribeResult> {
        public int position;
        public ForumTopicItem topicItem;

        public SubscribeTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showProgress();
            try {
                topicItem = adapter.getItem(position);
                if (topicItem == null || topicItem.type != ForumTopicItem.ItemType.Topic) {
                    cancel(false);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public ForumRepository.SubscribeResult doInBackground(Void... params) {
            try {
                // The flag is flipped before the request, so the row shows the new state while the
                // call is under way; onPostExecute flips it back when the call fails.
                if (topicItem.isSubscribed) {
                    topicItem.isSubscribed = false;
                    return appContext.forumManager.unsubscribeTopic(moduleId, topicItem.topicId);
                } else {
                    topicItem.isSubscribed = true;
                    return appContext.forumManager.subscribeTopic(moduleId, topicItem.topicId);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(ForumRepository.SubscribeResult result) {
            // The progress bar is hidden in every case. On failure the server's message is shown
            // if it sent one, and the standard error text otherwise. On success nothing more is
            // needed, since the flag already holds the new state.
            hideProgress();
            if (result == null || !result.success) {
                // The row returns to the state it had.
                topicItem.isSubscribed = !topicItem.isSubscribed;
                adapter.notifyDataSetChanged();
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Loads one page. A new instance is made for each page, so its result fields start empty.
     * success stays true unless a StartedBy or RepliedBy result says otherwise. stickyTopics,
     * announcements and subscribedForums are filled only on page 0.
     */
    public class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {
        public List<TopicSummary> topics;
        public List<TopicSummary> stickyTopics;
        public List<ForumEntry> subscribedForums;
        public List<TopicSummary> announcements;
        public String errorMessage;
        public boolean success = true;

        @Override
        public void onPreExecute() {
            // Sets loading. When the list is empty, the full progress bar shows; for later pages
            // the footer row shows loading instead.
            loading = true;
            // A reload from page 0 pages again, with the loading footer back.
            if (page == -1 && !hasMore) {
                hasMore = true;
                listView.addFooterView(footerView, null, false);
            }
            // show loading view
            if (adapter == null || adapter.getCount() == 0) {
                showProgress();
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // page advances only after success, so a failed load asks for the same page again.
                // A page of -1 gives index 0.
                int pageIndex = page + 1;

                // The forum config and user profile are loaded the first time they are needed.
                // Without a session, the manager signs in with the stored credentials before it
                // fetches the profile.
                if (forumInfo.config == null) {
                    appContext.forumManager.loadForumConfig(moduleId);
                }

                if (forumInfo.userProfile == null) {
                    if (!appContext.forumManager.isSignedIn()) {
                        String username = appContext.credentialStore.getUserName(forumInfo);
                        String password = appContext.credentialStore.getPassword(forumInfo);
                        appContext.forumManager.signIn(username, password);
                    }
                    appContext.forumManager.loadUserProfile(moduleId);
                }

                // Browse page 0 makes two extra requests, of types "TOP" and "ANN", stored as
                // stickyTopics and announcements; onPostExecute merges them ahead of the regular
                // topics. Later pages fetch only regular topics.
                if (displayMode == DisplayMode.Browse) {
                    if (pageIndex == 0) {
                        stickyTopics = appContext.forumManager.getTopics(moduleId, forumId, pageIndex, pageSize, "TOP");
                        announcements = appContext.forumManager.getTopics(moduleId, forumId, pageIndex, pageSize, "ANN");
                    }
                    topics = appContext.forumManager.getTopics(moduleId, forumId, pageIndex, pageSize, "");
                } else if (displayMode == DisplayMode.Subscribed) {
                    // Page 0 in Subscribed mode also reloads the subscribed forums, which
                    // onPostExecute turns into forum rows above the topics.
                    topics = appContext.forumManager.getSubscribedTopics(moduleId, pageIndex, pageSize);
                    if (pageIndex == 0) {
                        appContext.forumManager.loadSubscribedForums(moduleId);
                        subscribedForums = appContext.forumManager.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == DisplayMode.Participated) {
                    topics = appContext.forumManager.getParticipatedTopics(moduleId, pageIndex, pageSize, userName, userId);
                } else if (displayMode == DisplayMode.Unread) {
                    topics = appContext.forumManager.getUnreadTopics(moduleId, pageIndex, pageSize);
                } else if (displayMode == DisplayMode.Timeline) {
                    topics = appContext.forumManager.getTimelineTopics(moduleId, pageIndex, pageSize);
                } else if (displayMode == DisplayMode.StartedBy) {
                    // user started
                    ForumRepository.TopicPage<Void> startedTopicsResult = appContext.forumManager.getTopicsStartedBy(moduleId, userName, userId);
                    if (startedTopicsResult != null) {
                        topics = startedTopicsResult.topics;
                        success = startedTopicsResult.success;
                        errorMessage = startedTopicsResult.message;
                    }
                    hasMore = false;
                } else if (displayMode == DisplayMode.RepliedBy) {
                    // user replied
                    ForumRepository.TopicPage<Void> repliedTopicsResult = appContext.forumManager.getTopicsRepliedBy(moduleId, userName, userId);
                    if (repliedTopicsResult != null) {
                        topics = repliedTopicsResult.topics;
                        success = repliedTopicsResult.success;
                        errorMessage = repliedTopicsResult.message;
                    }
                    hasMore = false;
                } else if (displayMode == DisplayMode.Search) {
                    // search
                    topics = appContext.forumManager.searchTopics(moduleId, pageIndex, pageSize, searchQuery);
                }
            } catch (Exception ex) {
                // Any exception gives false; onPostExecute then shows the standard error and keeps
                // the rows already loaded.
                ErrorLogger.log(ex);
                return false;
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // Cleared whatever the outcome, so after a failed, empty or late load scrolling asks
            // again.
            loading = false;
            try {
                // A fragment that is no longer attached has no views to update, so the result is
                // dropped.
                if (isAdded() == false) {
                    return;
                }
                // Only the StartedBy and RepliedBy modes can set success to false. The server's
                // message is shown if there is one, and existing rows stay.
                if (success == false) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        // load error
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    hideProgress();
                    return;
                }
                if (result != null && result == true) {
                    // Both null means the mode returned nothing at all. In Subscribed mode, page 0
                    // also fills subscribedForums, which become forum rows ahead of the topics.
                    if (topics == null && subscribedForums == null) {
                        // load error
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        hideProgress();
                        return;
                    }

                    // page now names the page just appended. It reaches 0 on the first load, which
                    // turns on the sticky and announcement merge below.
                    page++;
                    // Counted before the sticky topics and announcements join page 0.
                    int pageTopicCount = topics.size();

                    if (page == 0) {
                        // add sticky
                        int index = 0;
                        if (stickyTopics != null && stickyTopics.size() > 0) {
                            for (TopicSummary topic : stickyTopics) {
                                if (topic.isDeleted) continue;
                                topic.isSticky = true;
                                // Sticky topics go ahead of the topics, then announcements ahead
                                // of them, each group in the server's order. With sticky [S1, S2],
                                // announcements [A1, A2] and topics [T1], the list becomes
                                // [A1, A2, S1, S2, T1]. Deleted entries are skipped.
                                topics.add(index++, topic);
                            }
                        }

                        // add announcements
                        index = 0;
                        if (announcements != null && announcements.size() > 0) {
                            for (TopicSummary topic : announcements) {
                                if (topic.isDeleted) continue;
                                topic.isAnnouncement = true;
                                topics.add(index++, topic);
                            }
                        }
                    }

                    // Forum rows go in first, then topic rows, and this order is the order on
                    // screen.
                    List<ForumTopicItem> items = new ArrayList<ForumTopicItem>();

                    // add forum
                    if (subscribedForums != null && subscribedForums.size() > 0) {
                        for (ForumEntry forum : subscribedForums) {
                            ForumTopicItem forumItem = new ForumTopicItem();
                            forumItem.type = ForumTopicItem.ItemType.Forum;
                            forumItem.forumId = forum.forumId;
                            forumItem.forumName = forum.title;
                            // isNew chooses between the dimmed colour and the normal colour in the
                            // adapter.
                            forumItem.isNew = forum.hasNewPosts;
                            items.add(forumItem);
                        }
                    }

                    // add topic
                    for (TopicSummary topic : topics) {
                        // Each topic is copied into a new row, so later changes to a row, such as
                        // the subscribe toggle, leave the TopicSummary as it was.
                        ForumTopicItem item = new ForumTopicItem();
                        item.type = ForumTopicItem.ItemType.Topic;
                        item.forumId = topic.forumId;
                        item.topicId = topic.topicId;
                        item.title = topic.title;
                        item.isSticky = topic.isSticky;
                        item.isAnnouncement = topic.isAnnouncement;
                        item.isClosed = topic.isClosed;
                        item.isDeleted = topic.isDeleted;
                        item.replyCount = topic.replyCount;
                        item.isNew = topic.isNew;
                        item.viewCount = topic.viewCount;
                        item.authorName = topic.authorName;
                        item.authorNickName = topic.authorNickName;
                        item.authorUserName = topic.authorUserName;
                        item.likeCount = topic.likeCount;
                        item.lastPostDate = topic.lastPostDate;
                        item.createdDate = topic.createdDate;
                        item.shortContent = topic.shortContent;
                        item.avatarUrl = topic.avatarUrl;
                        item.isSubscribed = topic.isSubscribed;
                        item.canDelete = topic.canDelete;
                        item.canClose = topic.canClose;
                        item.canStick = topic.canStick;
                        item.canMove = topic.canMove;
                        item.canApprove = topic.canApprove;
                        item.isApproved = topic.isApproved;
                        item.canRename = topic.canRename;
                        items.add(item);
                    }

                    // The first page creates the adapter with the card layout for the current
                    // theme. R.layout.forum_topic is only the base ArrayAdapter resource, since
                    // getView inflates its own layouts.
                    if (adapter == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            adapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_dark);
                        } else {
                            adapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_light);
                        }
                        listView.setAdapter(adapter);
                    } else {
                        // Later pages are appended. If the list has no adapter, it is set again.
                        adapter.addAll(items);
                        if (listView.getAdapter() == null) {
                            listView.setAdapter(adapter);
                        }
                    }

                    // The page's own topics decide, not the sticky topics and announcements merged
                    // into page 0: 15 regular topics plus 6 sticky ones end paging. A reload from
                    // page 0 sets hasMore back to true in onPreExecute.
                    if (pageTopicCount < pageSize) {
                        // no more
                        hasMore = false;
                    }
                    
                    // The loading row is removed once paging ends.
                    if (!hasMore) {
                        listView.removeFooterView(footerView);
                    }

                    // An empty result, such as a forum with no topics, shows the empty view.
                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }

                    // After the first page, the list starts at the first row below the spacer
                    // header.
                    if (page == 0) {
                        listView.setSelectionAfterHeaderView();
                    }

                    hideProgress();
                } else {
                    // error: rows loaded earlier stay, so scrolling can ask for the page again
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    hideProgress();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public void onProgressUpdate(Void... value) {
        }
    }

    /**
     * Renders two kinds of row from ForumTopicItem: forum rows and topic rows. Views are reused
     * per kind through ViewHolder tags. Every field a row shows is therefore set on every bind,
     * including the hidden ones, or a reused row would keep its last values.
     */
    public class TopicAdapter extends ArrayAdapter<ForumTopicItem> {
        public int layoutResId;
        public LayoutInflater inflater;
        public ApplicationContext appContext;

        public TopicAdapter(Context context, int resourceId, List<ForumTopicItem> objects, int topicItemLayoutResId) {
            super(context, resourceId, objects);
            appContext = (ApplicationContext) context.getApplicationContext();
            layoutResId = topicItemLayoutResId;
            inflater = (LayoutInflater) appContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getViewTypeCount() {
            // getItemViewType returns ItemType ordinals, so they must stay in the range 0 to 1 for
            // the list's view reuse.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Reads from the fragment's adapter field, which is this adapter once it has been set
            // on the list.
            return adapter.getItem(position).type.ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // forum item
            if (getItemViewType(position) == ForumTopicItem.ItemType.Forum.ordinal()) {
                try {
                    ViewHolder holder;
                    if (convertView == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        }
                        holder = new ViewHolder();
                        holder.forumIcon = (ImageView) convertView.findViewById(R.id.icon);
                        holder.forumName = (TextView) convertView.findViewById(R.id.title);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    final ForumTopicItem item = adapter.getItem(position);
                    holder.forumName.setText(item.forumName);
                    if (appContext.themeManager.isDarkTheme()) {
                        // The dimmed colour is used only when read tracking is supported, the user
                        // is signed in and the forum has nothing new; otherwise the title colour
                        // is used.
                        if (forumInfo.isReadTrackingSupported() && forumInfo.isSignedIn() && !item.isNew) {
                            holder.forumName.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.forumName.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forumInfo.isReadTrackingSupported() && forumInfo.isSignedIn() && !item.isNew) {
                            holder.forumName.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));

                        } else {
                            holder.forumName.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
            else {
                try {
                    ViewHolder holder;
                    if (convertView == null) {
                        // Topic rows use the themed card layout passed to the constructor.
                        convertView = inflater.inflate(layoutResId, null, false);
                        holder = new ViewHolder();
                        holder.topicTitle = (TextView) convertView.findViewById(R.id.topictitle);
                        holder.replyCount = (TextView) convertView.findViewById(R.id.reply_num);
                        holder.replyIcon = (ImageView) convertView.findViewById(R.id.reply_icon);
                        holder.breakerOne = (ImageView) convertView.findViewById(R.id.breaker);
                        holder.likeCount = (TextView) convertView.findViewById(R.id.like_num);
                        holder.likeIcon = (ImageView) convertView.findViewById(R.id.like_icon);
                        holder.breakerTwo = (ImageView) convertView.findViewById(R.id.breaker3);
                        holder.viewCount = (TextView) convertView.findViewById(R.id.view_num);
                        holder.viewIcon = (ImageView) convertView.findViewById(R.id.view_icon);
                        holder.breakerThree = (ImageView) convertView.findViewById(R.id.breaker2);
                        holder.subscribeIcon = (ImageView) convertView.findViewById(R.id.subscribe_icon);
                        holder.authorName = (TextView) convertView.findViewById(R.id.topicauthor);
                        holder.shortContent = (TextView) convertView.findViewById(R.id.shortcontent);
                        holder.postTime = (TextView) convertView.findViewById(R.id.topictime);
                        holder.avatar = (SimpleDraweeView) convertView.findViewById(R.id.usericon);
                        holder.stickyIcon = (ImageView) convertView.findViewById(R.id.topic_sticky);
                        holder.announceIcon = (ImageView) convertView.findViewById(R.id.topic_ann);
                        holder.closeIcon = (ImageView) convertView.findViewById(R.id.close);
                        holder.forumTitleLayout = (RelativeLayout) convertView.findViewById(R.id.forumtitle_lay);
                        holder.forumLabel = (TextView) convertView.findViewById(R.id.forumtitle);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    final ForumTopicItem item = adapter.getItem(position);

                    if (appContext.themeManager.isDarkTheme()) {
                        // Topic titles follow the same rule as forum rows: they are dimmed only
                        // when read tracking and sign-in both hold and the topic has nothing new.
                        if (forumInfo.isReadTrackingSupported() && forumInfo.isSignedIn() && !item.isNew) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forumInfo.isReadTrackingSupported() && forumInfo.isSignedIn() && !item.isNew) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                    if(item.isDeleted) {
                        // The strike-through flag is set or cleared on every bind, because a
                        // reused view keeps the paint flags of its last row.
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    }
                    holder.topicTitle.setText(item.title);

                    if (appContext.themeManager.isDarkTheme()) {
                        // Dark
                        holder.authorName.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.postTime.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        // Light
                        holder.authorName.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.postTime.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // Author
                    String authorName = item.authorName;

                    // The first non-null of authorName, authorNickName and authorUserName is
                    // shown. When all three are null, the text is empty.
                    if (authorName == null)
                        authorName = item.authorNickName;

                    if (authorName == null)
                        authorName = item.authorUserName;

                    if (authorName == null) {
                        holder.authorName.setText("");
                    } else {
                        holder.authorName.setText(authorName);
                    }

                    // Views
                    if (item.viewCount > 0) {
                        // A count of zero or less hides both the number and its icon, and replies
                        // and likes below follow the same rule.
                        holder.viewCount.setText(String.valueOf(item.viewCount));
                        holder.viewCount.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewCount.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    // Replies
                    if (item.replyCount > 0) {
                        holder.replyCount.setText(String.valueOf(item.replyCount));
                        holder.replyCount.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyCount.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    // Likes
                    if (item.likeCount > 0) {
                        holder.likeCount.setText(String.valueOf(item.likeCount));
                        holder.likeCount.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        // The likes breaker follows the likes count alone. The other two breakers
                        // depend on which items are visible and are set further down.
                        holder.breakerTwo.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeCount.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breakerTwo.setVisibility(View.GONE);
                    }

                    // Falls back to the creation date when there is no last post date.
                    Date lastPostDate = item.lastPostDate;

                    if (lastPostDate == null) {
                        lastPostDate = item.createdDate;
                    }

                    if (lastPostDate != null) {
                        holder.postTime.setVisibility(View.VISIBLE);
                        // A date on the current day shows the time, and any other day shows the
                        // date, both in the device's default time zone.
                        if (DateFormatter.isSameDay(lastPostDate, new Date())) {
                            // show time
                            holder.postTime.setText(DateFormatter.formatTime(appContext, lastPostDate, TimeZone.getDefault()));
                        } else {
                            // show date
                            holder.postTime.setText(DateFormatter.formatDate(appContext, lastPostDate, TimeZone.getDefault()));
                        }
                    } else {
                        // Hidden, so it does not count toward visibleInfoCount below.
                        holder.postTime.setVisibility(View.GONE);
                        holder.postTime.setText("");
                    }

                    if (item.shortContent != null && item.shortContent.length() > 0) {
                        holder.shortContent.setText(item.shortContent);
                        holder.shortContent.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContent.setVisibility(View.GONE);
                    }

                    // A non-empty avatar URL is loaded through the drawee view. Otherwise a themed
                    // default avatar replaces any image left from the reused row.
                    if (item.avatarUrl != null && item.avatarUrl.length() > 0) {
                        Uri uri = Uri.parse(item.avatarUrl);
                        holder.avatar.setImageURI(uri);
                    } else {
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.avatar.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.avatar.setImageResource(R.drawable.default_avatar_light);
                        }
                    }

                    if (item.isClosed) {
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.closeIcon.setVisibility(View.GONE);
                    }

                    if (item.isSticky) {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }

                    if (item.isAnnouncement) {
                        holder.announceIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.announceIcon.setVisibility(View.GONE);
                    }


                    // The breakers start hidden and are turned on from which of replies, views and
                    // post time are visible. All three visible: both breakers. Replies and views
                    // without time: breakerOne only. Any other pair, such as views and time with
                    // no replies: breakerThree only. One or none: no breaker.
                    holder.breakerOne.setVisibility(View.GONE);
                    holder.breakerThree.setVisibility(View.GONE);
                    int visibleInfoCount = 0;
                    if (holder.replyCount.getVisibility() == View.VISIBLE) visibleInfoCount++;
                    if (holder.viewCount.getVisibility() == View.VISIBLE) visibleInfoCount++;
                    if (holder.postTime.getVisibility() == View.VISIBLE) visibleInfoCount++;

                    if (visibleInfoCount == 3) {
                        holder.breakerOne.setVisibility(View.VISIBLE);
                        holder.breakerThree.setVisibility(View.VISIBLE);
                    } else if (visibleInfoCount == 2) {
                        if (holder.replyCount.getVisibility() == View.VISIBLE && holder.viewCount.getVisibility() == View.VISIBLE && holder.postTime.getVisibility() == View.GONE) {
                            holder.breakerOne.setVisibility(View.VISIBLE);
                            holder.breakerThree.setVisibility(View.GONE);
                        } else {
                            holder.breakerOne.setVisibility(View.GONE);
                            holder.breakerThree.setVisibility(View.VISIBLE);
                        }
                    }

                    // Subscribe
                    if (item.isSubscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }
                }
                catch(Exception ex){
                    ErrorLogger.log(ex);
                }
            }
            // The view is returned even if binding threw, so the list still gets a row.
            return convertView;
        }
    }

    /**
     * Holds one row's child views and is stored as the row view's tag. Forum rows fill forumIcon
     * and forumName, and topic rows fill the others.
     */
    public class ViewHolder {
        public ImageView forumIcon;
        public TextView topicTitle;
        public TextView authorName;
        public TextView replyCount;
        public ImageView replyIcon;
        public ImageView breakerOne;
        public TextView likeCount;
        public ImageView likeIcon;
        public ImageView breakerTwo;
        public TextView viewCount;
        public ImageView viewIcon;
        public ImageView breakerThree;
        public ImageView subscribeIcon;
        public SimpleDraweeView avatar;
        public TextView shortContent;
        public TextView postTime;
        public ImageView stickyIcon;
        public ImageView announceIcon;
        public ImageView closeIcon;
        public RelativeLayout forumTitleLayout;
        public TextView forumLabel;
        public TextView forumName;
    }

    /**
     * Completes hideProgress: the bar becomes GONE when the fade ends, so it no longer takes up
     * space in the layout.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
