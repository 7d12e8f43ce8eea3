package app.forum.browse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;
import com.family.affairs.R;

import app.core.callback.RootFragmentCallback;

/**
 * Holds a topic list other than a forum's, with the list's arguments, so that its forum rows open
 * forums inside it (forum_topic_root_frame, forum_browse_root_frame) and Back returns up.
 */
public class ForumTopicRootFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A forum list opened over the topic list takes over the menu until Back.
		getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				Fragment topics = getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame);
				if (topics != null) {
					topics.setMenuVisibility(getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame) == null);
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_topic_root, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getChildFragmentManager().findFragmentByTag("ForumTopicFragment") == null) {
			Fragment fragment = new ForumTopicFragment();
			fragment.setArguments(getArguments());
			getChildFragmentManager().beginTransaction()
					.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment").commit();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity activity = (MainActivity) getActivity();
		activity.setRootFragmentCallback(new RootFragmentCallback(activity, this));
	}
}
