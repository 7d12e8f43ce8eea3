/*
 * Shows one level of a module's forum tree as a list and lets the user drill down into sub-forums,
 * topic lists or external links. onCreate captures the application context, and onViewCreated and
 * onActivityCreated build the views from it. onActivityCreated then either starts LoadForumsTask
 * or, on a retained instance whose earlier load finished, reattaches the existing adapter. The
 * task fills visibleForums with the children of forumId and shows either the list or the empty
 * text. A tap maps the list position to an adapter index and opens a URL or pushes a new fragment
 * onto the parent fragment's child manager. The menu refresh and the swipe gesture clear the
 * module cache before reloading, and scroll gestures show or hide the toolbar.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.family.affairs.R;

import app.core.data.forum.ForumEntry;
import app.core.data.forum.ForumInfo;
import app.core.helper.BackgroundTask;
import app.core.helper.MenuIconTinter;
import app.core.helper.StringFormatter;
import app.core.constants.ui.DisplayMode;
import app.core.util.ColorUtils;
import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

public class ForumBrowseFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

	public MainActivity mainActivity;

	public ApplicationContext app;

	public MultiSwipeRefreshLayout swipeRefresh;
	/**
	 * Used only by onRefresh, to stop the swipe spinner after a fixed delay.
	 */
	public final Handler handler = new Handler();
	public ObservableListView listView;
	public View headerView;
	public TextView emptyView;

	/**
	 * Null until the first load. Its status lets onActivityCreated reuse a finished load on a
	 * retained instance, and lets both refresh paths avoid starting a load while one is running.
	 */
	public LoadForumsTask loadTask;
	/**
	 * Built by LoadForumsTask.onPostExecute over visibleForums, and null until a load succeeds.
	 */
	public ForumBrowseAdapter adapter;

	// arguments
	public long moduleId;
	public Module module;
	public ForumInfo moduleData;
	/**
	 * "-1" stands for the root level. LoadForumsTask can overwrite it with the parent id of the
	 * topmost forum, and openItem passes it on as the current forum id.
	 */
	public String forumId;
	/**
	 * The entry for forumId, or null at the root. It titles the action bar and can be shown as the
	 * first row.
	 */
	public ForumEntry selectedForum = null;
	/**
	 * One list is reused across loads: it is cleared and refilled on each successful load and
	 * backs the adapter.
	 */
	public List<ForumEntry> visibleForums;

	// menu
	public MenuItem searchMenuItem = null;
	public SearchView searchView;

	/**
	 * Adapter index of the last tapped row, one less than the list position because of the header.
	 */
	public int selectedIndex;

	/**
	 * A fragment created without a ForumId argument starts at the root level.
	 */
	public ForumBrowseFragment() {
		forumId = "-1";
		selectedForum = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_browse, null);
	}

	/**
	 * Resolves the actionBarSize attribute from the activity's styled attributes to pixels,
	 * falling back to -1. The TypedArray is recycled before returning, as that class requires.
	 */
	public int getActionBarHeight() {
		int actionBarHeight;
		TypedValue tv = new TypedValue();
		int[] actionBarSizeAttr = new int[] { R.attr.actionBarSize };
		TypedArray a = getActivity().obtainStyledAttributes(tv.data, actionBarSizeAttr);
		actionBarHeight = a.getDimensionPixelSize(0, -1);
		a.recycle();
		return actionBarHeight;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// SwipeRefresh Initialization
		swipeRefresh = (MultiSwipeRefreshLayout) view
				.findViewById(R.id.swipe_container);
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light,
				android.R.color.holo_blue_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_green_light);
		// Both views are registered because the load result shows only one of them at a time.
		swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

		// The spinner's start and end offsets are each margin + action bar height + 50dp. For
		// example, with a 56dp bar at density 2 (112px) and 50dp = 100px, each offset is the
		// margin plus 212px, which keeps the spinner below the toolbar.
		int swipeRefreshStartMargin = getResources().getDimensionPixelSize(
				R.dimen.swipe_refresh_progress_bar_start_margin);
		int swipeRefreshEndMargin = getResources().getDimensionPixelSize(
				R.dimen.swipe_refresh_progress_bar_end_margin);
		float startSafeSpaceInDp = 50.0F;
		float endSafeSpaceInDp = 50.0F;
		int startOffset = getActionBarHeight()
				+ DisplayUtils.dpToPx(getContext(), startSafeSpaceInDp);
		int endOffset = getActionBarHeight()
				+ DisplayUtils.dpToPx(getContext(), endSafeSpaceInDp);
		swipeRefresh.setProgressViewOffset(false, swipeRefreshStartMargin + startOffset,
				swipeRefreshEndMargin + endOffset);

		// The background color follows the current theme, so the area behind the rows matches dark
		// or light mode.
		if (app.themeManager.isDarkTheme()) {
			swipeRefresh.setBackgroundColor(getResources().getColor(
					R.color.main_background_dark));
		} else {
			swipeRefresh.setBackgroundColor(getResources().getColor(
					R.color.main_background_light));
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// Retained across re-creation: the toolbar to drive is the current activity's.
			mainActivity = (MainActivity) getActivity();
			Bundle args = getArguments();
			// This throws when the arguments are missing. The catch below only logs the error, so
			// the rest of the setup is skipped.
			moduleId = args.getLong("ModuleId");
			module = app.moduleManager.getModule(moduleId);
			moduleData = app.forumManager.getForumInfo(moduleId);
			// Without a ForumId the fragment shows the root level, and the title falls back to the
			// module name.
			if (args.containsKey("ForumId")) {
				forumId = args.getString("ForumId");
				selectedForum = app.forumManager.getForum(moduleId, forumId);
			} else {
				forumId = "-1";
				selectedForum = null;
			}
			View view = getView();
			listView = (ObservableListView) view.findViewById(R.id.list);
			// The spacer header is the action bar height plus 54dp, so the first real row starts
			// below the toolbar. Because it is clickable, the spacer handles its own taps rather
			// than reporting them as a row click.
			headerView = new View(getActivity());
			headerView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					getActionBarHeight()+ DisplayUtils.dpToPx(app, 54)));
			headerView.setMinimumHeight(getActionBarHeight());
			headerView.setClickable(true);
			listView.addHeaderView(headerView);
			// Both the list and the empty text start hidden, and the load result decides which one
			// becomes visible.
			listView.setVisibility(View.GONE);
			listView.setScrollViewCallbacks(this);
			emptyView = (TextView) view.findViewById(R.id.empty);
			emptyView.setVisibility(View.GONE);
			if (app.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(
						R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(
						R.color.main_text_light));
			}
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View view,
						int position, long id) {
					// The header takes list position 0, so tapping the first forum gives position
					// 1 and adapter index 0.
					selectedIndex = position - 1;
					openItem(selectedIndex);
				}
			});
			// Three cases. A finished load reattaches its adapter. A running load is left alone,
			// because its onPostExecute reads the listView and emptyView fields, which now point
			// at the views built here. If there is no task yet, a new load starts.
			if (loadTask != null) {
				if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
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
						// With no adapter the list is cleared and the empty text is shown.
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				loadTask = new LoadForumsTask();
				loadTask.execute();
			}
			setUserVisibleHint(true);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			ForumSelectionListener mListener;
			// The cast only checks the host's type. A host that does not implement the interface
			// fails here with a message naming the activity.
			mListener = (ForumSelectionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement ForumSelectionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu would not be called for this fragment.
		setHasOptionsMenu(true);
		mainActivity = (MainActivity) getActivity();
		// app must be set here, because onViewCreated and onActivityCreated read it before doing
		// anything else.
		app = (ApplicationContext) getActivity().getApplicationContext();
	}

	
	 @Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.forum_browse_option_menu, menu);

		try {
			// Set refresh menu item
			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);

			// Set search menu item
			searchMenuItem = menu.findItem(R.id.menu_search);

			if (app.settings.getSearchBarMode() == 1) {
				searchMenuItem.setVisible(true);
			}

			// Search is hidden only when the forum offers neither search nor member access.
			// Otherwise the action view is wired up. moduleData can change after a load, which is
			// why the load task invalidates the menu.
			if (!moduleData.hasSearch() && !moduleData.hasMemberAccess()) {
				searchMenuItem.setVisible(false);
			} else {
				searchMenuItem.setVisible(true);
				searchView = (SearchView) searchMenuItem.getActionView();
				setupSearchView();
			}

			// Icons are tinted white when the action bar background's contrast color is white, and
			// grey otherwise, so they stay readable on that bar.
			if (ColorUtils.parseContrastColor(app.themeManager
					.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
				refreshItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(app, refreshItem, R.color.white);
				searchMenuItem.setIcon(R.drawable.magnify);
				MenuIconTinter.tint(app, searchMenuItem, R.color.white);
			} else {
				refreshItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(app, refreshItem,  R.color.grey600);
				searchMenuItem.setIcon(R.drawable.magnify);
				MenuIconTinter.tint(app, searchMenuItem,R.color.grey600);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The forums list is nulled so that doInBackground finds it empty and fetches again
		// instead of reusing cached data. A load that is still running is not restarted.
		if (item.getItemId() == R.id.menu_refresh) {
			app.forumManager.clearCache(moduleId);
			app.forumManager.clearModuleData(moduleId);
			moduleData.forums = null;
			if (loadTask == null
					|| loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
				loadTask = new LoadForumsTask();
				loadTask.execute();
			}

		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Binds the search view to the host activity's searchable configuration. Submitted queries go
	 * to onQueryTextSubmit, which opens the search screen.
	 */
	public final void setupSearchView() {
		try {
			searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
			searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
			searchView.setIconifiedByDefault(true);
			searchView.setQueryHint(getString(R.string.search));

			// Get the SearchView and set the searchable configuration
			SearchManager searchManager = (SearchManager) app
					.getSystemService(Context.SEARCH_SERVICE);
			// Assumes current activity is the searchable activity
			if (searchManager != null) {
				SearchableInfo searchableInfo = searchManager
						.getSearchableInfo(getActivity().getComponentName());
				searchView.setSearchableInfo(searchableInfo);
			}
			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			setMenuVisibility(true);

			// Nested browse fragments share one action bar, so each one restores its own title
			// whenever it resumes, for example after a back navigation.
			updateActionBarTitle();

			// app bar search widget
			TextView appBarSearch = (TextView) getActivity().findViewById(
					R.id.app_bar_search);
			appBarSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					searchMenuItem.expandActionView();
				}
			});
			// Only search bar mode 2 shows the app bar search field. Tapping that field expands
			// the menu's search view.
			if (app.settings.getSearchBarMode() == 2) {
				appBarSearch.setVisibility(View.VISIBLE);
			} else {
				appBarSearch.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	
	public void updateActionBarTitle() {
		try {
			// actionbar
			SpannableString s = null;

			// At the root the title is the module name, and inside a forum it is the forum's
			// title. Either way it is colored with the contrast color of the action bar
			// background.
			if (selectedForum == null) {
				s = new SpannableString(StringFormatter.format(app,
						module.getName()));
			} else {
				s = new SpannableString(StringFormatter.format(app,
						selectedForum.title));
			}
			s.setSpan(
					new ForegroundColorSpan(ColorUtils.getContrastColor(Color.parseColor(app.themeManager
							.getCurrentTheme().ActionBarBgColor))), 0, s.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(s);
		} catch (Exception ex) {
			// Exceptions that carry no message are dropped without logging.
			if (ex.getMessage() != null) {
				ErrorLogger.log(ex);
			}
		}
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Hands the query and module id to the search activity, then collapses the expanded search
		// item. Returning true marks the submit as handled.
		Intent intent = new Intent(app, ForumSearchActivity.class);
		intent.putExtra("ARG_MODULE_ID", moduleId);
		intent.putExtra("ARG_SEARCH_QUERY", query);
		app.startActivity(intent);
		if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
			searchMenuItem.collapseActionView();
		}
		return true;
	}

	@Override
	public boolean onClose() {
		// Returning false leaves the close behavior to SearchView.
		return false;
	}

	/**
	 * position is an adapter index, not a list position. An entry with a non-empty, valid URL
	 * opens as a link, and any other entry navigates by its forum id.
	 */
	public final void openItem(int position) {
		ForumEntry item = this.adapter.getItem(position);
		try {
			if (item.url != null && item.url.length() > 0
					&& URLUtil.isValidUrl(item.url)) {
				app.openUrl(item.url);
			} else {
				openForumOrTopics(moduleId, item.forumId, forumId);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * A forum counts as having sub-forums when it is a category or when some entry names it as
	 * parent. Example: inside forum "5", the load task lists forum 5 itself as the first row.
	 * Tapping that row gives forumId == currentForumId, so the topics of forum 5 open instead of
	 * another browse level.
	 */
	public void openForumOrTopics(Long moduleId, String forumId,
			String currentForumId) {
		ForumInfo forumInfo = app.forumManager.getForumInfo(moduleId);
		ForumEntry forum = app.forumManager.getForum(moduleId, forumId);

		// An id unknown to the forum manager makes the tap do nothing.
		if (forum == null) {
			return;
		}

		boolean hasSubForums = false;

		if (forum.category) {
			hasSubForums = true;
		} else {
			for (ForumEntry item : forumInfo.forums) {
				if (item.parentId.equals(forumId)) {
					hasSubForums = true;
					break;
				}
			}
		}

		// A topic list opens when the forum has no sub-forums or when forumId is currentForumId.
		// Otherwise a nested browse fragment is pushed for the tapped forum. Both go on the back
		// stack.
		if (!hasSubForums || currentForumId.equals(forumId)) {
			Fragment newFragment = new ForumTopicFragment();
			Bundle args = new Bundle();
			args.putString("ARG_FORUM_ID", forumId);
			args.putLong("ARG_MODULE_ID", moduleId);
			args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
			newFragment.setArguments(args);

			// Both branches rely on the parent being ForumBrowseRootFragment, whose layout holds
			// forum_browse_root_frame. Back navigation therefore pops within that parent's child
			// stack.
			FragmentTransaction trans = getParentFragment()
					.getChildFragmentManager().beginTransaction();
			trans.replace(R.id.forum_browse_root_frame, newFragment,
					"ForumTopicFragment");
			trans.addToBackStack("ForumTopicFragment");
			trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			trans.commit();
		} else {
			Fragment newFragment = new ForumBrowseFragment();
			Bundle args = new Bundle();
			args.putString("ForumId", forumId);
			args.putLong("ModuleId", moduleId);
			newFragment.setArguments(args);

			FragmentTransaction trans = getParentFragment()
					.getChildFragmentManager().beginTransaction();
			trans.replace(R.id.forum_browse_root_frame, newFragment,
					"ForumBrowseFragment");
			trans.addToBackStack("ForumBrowseFragment");
			trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			trans.commit();
		}
	}

	/**
	 * getView inflates layoutId itself and binds rows from items, the list given to the
	 * constructor. Rows are recycled through ViewHolder tags.
	 */
	public class ForumBrowseAdapter extends ArrayAdapter<ForumEntry> {
		public List<ForumEntry> items;

		public int layoutId;
		public ApplicationContext appContext;
		public LayoutInflater inflater;

		public ForumBrowseAdapter(Context context, int textViewResourceId,
				List<ForumEntry> entries, int layoutId) {
			super(context, textViewResourceId, entries);
			this.appContext = (ApplicationContext) context
					.getApplicationContext();
			this.items = entries;
			this.layoutId = layoutId;
			inflater = (LayoutInflater) appContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewHolder holder = null;
			try {
				if (row == null) {
					// The child views are looked up once per new row and stored in its tag. A
					// recycled row skips the lookup.
					row = inflater.inflate(layoutId, null, false);
					holder = new ViewHolder();
					holder.iconView = (ImageView) row.findViewById(R.id.icon);
					holder.titleView = (TextView) row.findViewById(R.id.title);
					row.setTag(holder);
				} else {
					holder = (ViewHolder) row.getTag();
				}
				ForumEntry item = items.get(position);

				holder.titleView.setText(item.title);

				if (appContext.themeManager.isDarkTheme()) {
					// Entries are drawn in the footer color only when the module is
					// access-restricted, offers member access and the entry is not locked. All
					// other entries use the title color, in the dark or light variant.
					if (moduleData.isAccessRestricted() && moduleData.hasMemberAccess() && !item.locked) {
						holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
					} else {
						holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						holder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
					}

				} else {
					if (moduleData.isAccessRestricted() && moduleData.hasMemberAccess() && !item.locked) {
						holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
					} else {
						holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
						holder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
					}
				}

			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return row;
		}
	}

	/**
	 * Caches a row's views in its tag so recycled rows avoid repeated findViewById calls.
	 */
	public class ViewHolder {
		public TextView titleView;
		public ImageView iconView;
	}

	/**
	 * onPreExecute shows the progress bar, doInBackground loads the forum data, and onPostExecute
	 * fills visibleForums and the list. The result is true unless a loading step throws.
	 */
	public class LoadForumsTask extends BackgroundTask<Void, Void, Boolean> {
		@Override
		public void onPreExecute() {
			emptyView.setVisibility(View.GONE);
			showProgress();
		}

		@Override
		public Boolean doInBackground(Void... params) {
			try {
				// Data is fetched only when no forums are cached. Both refresh paths null the list
				// to force this branch.
				if (moduleData.forums == null
						|| moduleData.forums.size() == 0) {
					app.forumManager.initModule(moduleId);
					// The order matters when topics are missing: connect if needed, then load the
					// forum configuration, and only then load the forums.
					if (moduleData.topics == null) {
						if(app.forumManager.isConnected() == false){
							String url = app.forumUrlBuilder.getForumUrl(moduleData);
							String loginUrl = app.forumUrlBuilder.getLoginUrl(moduleData);
							app.forumManager.connect(url, loginUrl);
						}
						app.forumManager.loadForumConfig(moduleId);
					}
					app.forumManager.loadForums(moduleId);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				return false;
			}
			return true;
		}

		@Override
		public void onPostExecute(Boolean result) {
			// A null or false result goes to the error branch below.
			if (result != null&& result == true) {
				try {

					if (visibleForums == null) {
						visibleForums = new ArrayList<ForumEntry>();
					} else {
						visibleForums.clear();
					}

					// If user navigated to a subforum from another subforum, add parent at first

					if (selectedForum != null
							&& !selectedForum.category) {
						visibleForums.add(selectedForum);
					}
					// Add subforums
					for (ForumEntry item : moduleData.forums) {
						// Collects the direct children of the current forum, in the order they
						// appear in moduleData.forums.
						if (item.parentId.equals(forumId)) {
							visibleForums.add(item);
						}
					}

					// nothing listed under the root id: use the parent id of the first forum without a known parent
					if (forumId.equals("-1")
							&& moduleData.forums.size() > 0
							&& visibleForums.size() == 0) {
						// Example: forums A (id 1, parent 0) and B (id 2, parent 1). No entry has
						// parent "-1", and A's parent 0 matches no forum id, so forumId becomes
						// "0" and A is listed. Only the first such forum's parent is used, and
						// forumId stays changed for later taps.
						boolean hasParent = false;
						for (ForumEntry item1 : moduleData.forums) {
							// check if this forum have a parent
							hasParent = false;
							for (ForumEntry item2 : moduleData.forums) {
								if (item1.parentId.equals(item2.forumId)) {
									hasParent = true;
									break;
								}
							}

							if (!hasParent) {
								forumId = item1.parentId;
								for (ForumEntry item2 : moduleData.forums) {
									if (item2.parentId.equals(forumId)) {
										visibleForums.add(item2);
									}
								}

								break;
							}
						}
					}

					// getView ignores the row layout given to ArrayAdapter and inflates
					// forum_browse_item instead.
					adapter = new ForumBrowseAdapter(app,
							R.layout.forum_browse, visibleForums,	R.layout.forum_browse_item);
					listView.setAdapter(adapter);

					// An empty result shows the empty text in place of the list.
					if (adapter == null || adapter.getCount() == 0) {
						emptyView.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					} else {
						emptyView.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					}
					// The search item follows the forum config that this load brought.
					mainActivity.invalidateOptionsMenu();
				} catch (Exception ex) {
					emptyView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
					Toast.makeText(app,
							app.getString(R.string.standard_error_message),
							Toast.LENGTH_LONG).show();
				}

			} else {
				emptyView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				// The application context: the task can finish after the fragment is detached.
				Toast.makeText(app,
						app.getString(R.string.standard_error_message),
						Toast.LENGTH_LONG).show();
			}
			// The progress bar fades on both success and failure.
			fadeOutProgress();
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}
	}

	/**
	 * A view animation does not change the view's visibility, so the bar would reappear after the
	 * fade without this listener setting it to GONE.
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

	/**
	 * If the view is gone, the lookup throws and the error is only logged.
	 */
	public final void showProgress() {
		try {
			ProgressBar progress = (ProgressBar) getView().findViewById(
					R.id.progress);
			progress.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
			
		}

	}

	public final void fadeOutProgress() {
		try {
			// The task can finish after the view is destroyed, in which case there is nothing to
			// fade.
			if (getView() != null) {
				ProgressBar progress = (ProgressBar) getView().findViewById(
						R.id.progress);
				Animation fadeOut = AnimationUtils.loadAnimation(getActivity(),
						R.anim.fade_out_fast);
				fadeOut.setAnimationListener(new HideProgressListener(progress));
				progress.startAnimation(fadeOut);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/***
	 * Called when the user is pulling down using SwipeRefreshLayout
	 */
	@Override
	public void onRefresh() {
		// The swipe spinner is stopped after 1000 ms no matter how the load is going. Load
		// progress shows through the progress bar instead.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				swipeRefresh.setRefreshing(false);
			}
		}, 1000);
		try {
			// clear all cache
			app.forumManager.clearCache(moduleId);
			app.forumManager.clearModuleData(moduleId);
			moduleData.forums = null;
			// A new load starts only when an earlier one exists and has finished. A running load
			// is left to finish, but the cache is cleared either way.
			if (loadTask != null
					&& loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
				loadTask = new LoadForumsTask();
				loadTask.execute();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Has no members. onAttach uses it only as a type check on the host activity.
	 */
	public interface ForumSelectionListener {
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
	}

	@Override
	public void onDownMotionEvent() {
	}

	/**
	 * An upward scroll hides the toolbar and overlay, and a downward scroll shows them. The
	 * visibility checks skip calls that would not change anything.
	 */
	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		if (scrollState == ScrollState.UP) {
			if (mainActivity.isToolbarVisible()) {
				mainActivity.hideToolbar(null);
				app.overlayController.hide();
			}
		} else if (scrollState == ScrollState.DOWN) {
			if (!mainActivity.isToolbarVisible()) {
				mainActivity.showToolbar(null);
				app.overlayController.show();
			}
		}
	}
}
