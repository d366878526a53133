/*
 * Shows the account's Linodes in a list backed by a grid adapter, loading them through a
 * background task when the view is created, when the user pulls to refresh, and when a local
 * broadcast reports a Linode deleted or changed. Each load ends in the task's onComplete, which
 * fills the adapter or shows an error, ends the pull-to-refresh state and swaps the loading
 * overlay for the list. The broadcast receiver is registered in onAttach and unregistered in
 * onDetach. The add item in the options menu opens a dialog on tablets or a separate activity
 * otherwise.
 */
package com.quavivia.manager.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.quavivia.manager.BaseTask;
import com.quavivia.manager.Datastore;
import com.quavivia.manager.R;
import com.quavivia.manager.activity.AddLinodeActivity;
import com.quavivia.manager.animation.AnimationHelper;
import com.quavivia.manager.constant.Broadcast;
import com.quavivia.manager.model.Linode;
import com.quavivia.manager.util.DialogHelper;
import com.quavivia.manager.widget.LinodesGridAdapter;
import com.obvorix.linode.LinodeException;

import java.util.List;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class LinodesGridFragment extends RoboFragment implements OnRefreshListener {

	/**
	 * Created in onViewCreated; each successful load hands its list to this adapter in onComplete.
	 */
	private LinodesGridAdapter mAdapter;

    /* Broadcast Receiver for refresh intents */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Ends any pull-to-refresh indicator before starting a fresh load, since this reload comes
        // from a broadcast rather than a pull.
        @Override
        public void onReceive(Context context, Intent intent) {
        	mPtrLayout.setRefreshComplete();
            new GetLinodesTask(LinodesGridFragment.this).run();
        }
    };

    /**
     * RoboGuice fills these fields; the annotated views are injected during the super call in
     * onViewCreated.
     */
    @Inject
    private Datastore mDatastore;
    @InjectView(android.R.id.empty)
    private TextView mEmptyView;
    @InjectView(R.id.empty_wrapper)
    private View mEmptyWrapper;
    @InjectView(R.id.linodes_grid_view)
    private ListView mLinodesGridView;
    @InjectView(R.id.loading_overlay)
    private View mLoadingOverlay;
    @InjectView(R.id.pull_to_refresh_layout)
    private PullToRefreshLayout mPtrLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.linode_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The super call must come first because it injects the views used below.
        super.onViewCreated(view, savedInstanceState);

        mLinodesGridView.setAdapter(mAdapter = new LinodesGridAdapter(
                getActivity()));
        // The same feature name fills both placeholders of the empty text.
        final String feature = getString(R.string.feature_linode);
        mEmptyView.setText(getString(R.string.empty_text, feature, feature));
        // The overlay stays visible until a load completes and onComplete fades it out.
        mLoadingOverlay.setVisibility(View.VISIBLE);

        // Both the list and the empty wrapper accept the pull gesture, so a refresh can start even
        // when no Linodes are shown.
        ActionBarPullToRefresh.from(getActivity())
        	.theseChildrenArePullable(R.id.linodes_grid_view, R.id.empty_wrapper)
        	.listener(this)
        	.setup(mPtrLayout);

        new GetLinodesTask(this).run();
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Only deletion and change notices trigger a reload, and only between attach and detach.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Broadcast.ACTION_LINODE_DELETED);
		intentFilter.addAction(Broadcast.ACTION_LINODE_CHANGED);
		LocalBroadcastManager.getInstance(activity).registerReceiver(mReceiver, intentFilter);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	inflater.inflate(R.menu.linodes_menu, menu);
    	super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		// Only the add item is handled here; any other item goes to the superclass, whose result
		// is returned.
		if (item.getItemId() == R.id.menu_add_linode) {
			// The is_tablet resource decides whether the add screen is a dialog fragment or a full
			// activity.
			if (getResources().getBoolean(R.bool.is_tablet)) {
				final DialogFragment dialog = new AddLinodeFragment();
				dialog.show(getFragmentManager(), "dialog");
			} else {
				startActivity(new Intent(getActivity(), AddLinodeActivity.class));
			}
			consumed = true;
		} else {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

    @Override
	public void onRefreshStarted(View view) {
        new GetLinodesTask(this).run();
    }

    /**
     * Static nested class, so the fragment is passed to onComplete as a parameter instead of being
     * an implicit outer reference.
     */
    private static class GetLinodesTask
			extends BaseTask<LinodesGridFragment, List<Linode>> {

        public GetLinodesTask(LinodesGridFragment fragment) {
            super(fragment, fragment.getActivity());
        }

        @Override
        protected List<Linode> exceptionalLabor() throws LinodeException {
        	// The list comes from mApiClient, a field inherited from BaseTask.
        	return mApiClient.getLinodes();
        }

        @Override
        protected void onComplete(LinodesGridFragment fragment,
                List<Linode> result, LinodeException e) {

			// Stops here when the fragment is no longer a valid caller, so none of the views below
			// are touched.
			if (!isCallerValid(fragment)) {
				return;
			}

			if (result != null) {
				// The empty view is attached only after a successful load, so the empty text
				// cannot appear before the first result arrives.
				fragment.mLinodesGridView.setEmptyView(fragment.mEmptyWrapper);
				fragment.mAdapter.setData(result);

				int padding = fragment.getResources().getDimensionPixelSize(R.dimen.default_padding_double);
				// Top padding of default_padding_double applies only when the adapter reports an
				// unlabeled section; otherwise it is reset to zero so padding from an earlier load
				// does not remain.
				if (fragment.mAdapter.hasUnlabeledSection()) {
					fragment.mLinodesGridView.setPadding(0, padding, 0, 0);
				}
				else {
					fragment.mLinodesGridView.setPadding(0, 0, 0, 0);
				}
			} else {
				// A null result counts as failure, and the exception's message is shown in an
				// error dialog.
				DialogHelper.showError(fragment.getActivity(),
						e.getMessage());
			}
        	// These steps run after both success and failure, so the refresh indicator and loading
        	// overlay are cleared whenever a valid caller receives a result.
        	fragment.mPtrLayout.setRefreshComplete();
			AnimationHelper.fadeIn(fragment.mLinodesGridView);
			AnimationHelper.fadeOut(fragment.mLoadingOverlay);
        }
    }
}
