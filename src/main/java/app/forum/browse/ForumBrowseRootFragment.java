/*
 * Hosts the forum browsing stack. It owns the frame that holds the first ForumBrowseFragment,
 * which nested browse and topic fragments later replace through this fragment's child manager.
 */
package app.forum.browse;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.family.affairs.R;

import app.core.callback.RootFragmentCallback;
import app.core.util.ErrorLogger;

public class ForumBrowseRootFragment extends Fragment {

	public long moduleId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle args = getArguments();
		moduleId = args.getLong("ModuleId");

		return inflater.inflate(R.layout.forum_browse_root, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			
			Handler handler = new Handler();
			// Posting the insert defers it to a later pass of the message loop. The isAdded check
			// skips it if this fragment was detached in the meantime.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isAdded()){
						return;
					}
						
					// The tag lookup keeps a restored browse fragment in place instead of stacking
					// a second one on top of it.
					Fragment fragment = getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
					if (fragment == null) {
						fragment = new ForumBrowseFragment();
						Bundle args = new Bundle();
						args.putLong("ModuleId", moduleId);
						fragment.setArguments(args);
						// Retaining the instance keeps loadTask and the adapter across
						// re-creation, and ForumBrowseFragment.onActivityCreated relies on that to
						// reuse a finished load.
						fragment.setRetainInstance(true);

						// Insert the fragment by replacing any existing fragment
						FragmentTransaction trans = getChildFragmentManager()
								.beginTransaction();
						trans.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
						trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						trans.commit();
					}

				}
			}, 0);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			setMenuVisibility(true);
			MainActivity activity = (MainActivity) getActivity();
			// A new callback is registered with the activity on each resume.
			activity.setRootFragmentCallback(new RootFragmentCallback(activity, this));
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
}
