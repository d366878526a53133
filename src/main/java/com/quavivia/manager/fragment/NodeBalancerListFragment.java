/*
 * Shows all NodeBalancers in a list, loaded with GetNodeBalancersTask on start, on pull-to-refresh
 * and after any change. A long press confirms and then deletes a row. A tap, or any reselection
 * after the list changes, is passed to the listener found in R.id.fragment_frame. A local
 * broadcast receiver keeps the list in step with NodeBalancerEditFragment: a delete event removes
 * the row in place, and a change event reloads the whole list. The receiver is registered in
 * onAttach and unregistered in onDetach. Tasks touch the views only while the fragment is still a
 * valid caller.
 */
package com.quavivia.manager.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavivia.manager.BaseTask;
import com.quavivia.manager.R;
import com.quavivia.manager.activity.AddNodeBalancerActivity;
import com.quavivia.manager.animation.AnimationHelper;
import com.quavivia.manager.constant.Broadcast;
import com.quavivia.manager.model.NodeBalancer;
import com.quavivia.manager.util.DialogHelper;
import com.obvorix.linode.LinodeException;

import java.util.ArrayList;
import java.util.List;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class NodeBalancerListFragment extends RoboFragment
implements OnRefreshListener {
	@InjectView(R.id.pull_to_refresh_layout) private PullToRefreshLayout mPtrLayout;
	@InjectView(android.R.id.list) private ListView mListView;
	@InjectView(R.id.empty_wrapper) private View mEmptyWrapper;
	@InjectView(android.R.id.empty) private TextView mEmptyView;
	@InjectView(R.id.loading_overlay) private View mLoadingOverlay;
	/**
	 * The adapter is created in onViewCreated, after the receiver may already be registered in
	 * onAttach.
	 */
	private NodeBalancerAdapter mAdapter;

	// set by pull to refresh, passed along with the next selection
	private boolean mForceRefresh = false;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A deleted row is removed locally with no reload. The checked position is then
			// clamped again, because it may now point past the end of the list.
			if (Broadcast.ACTION_NODEBALANCER_DELETED.equals(intent.getAction())) {
				// An id of -1 is used when the extra is missing. It matches no row, so nothing is
				// removed.
				mAdapter.removeWithId(intent.getIntExtra(Broadcast.EXTRA_NODEBALANCER_ID, -1));
				if (mNodeBalancerListener != null)
					requestSelectItem(mListView.getCheckedItemPosition());
			} else if (Broadcast.ACTION_NODEBALANCER_CHANGED.equals(intent.getAction())) {
				// A change event reloads the whole list from the API rather than patching one row.
				mPtrLayout.setRefreshComplete();
				new GetNodeBalancersTask(NodeBalancerListFragment.this).run();
			}
		}
	};

	/**
	 * This is null when the frame holds no NodeBalancersFragment. In that case taps and
	 * reselections notify no one.
	 */
	private NodeBalancerListener mNodeBalancerListener;
	public interface NodeBalancerListener {
		public void onNodeBalancerClick(NodeBalancer nodeBalancer, boolean forceRefresh);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.nb_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// set up pull to refresh
		ActionBarPullToRefresh.from(getActivity())
		.theseChildrenArePullable(new int[] { android.R.id.list, R.id.empty_wrapper})
		.listener(this).setup(mPtrLayout);

		// set empty view text
		String feature = getString(R.string.feature_nodebalancer);
		// The feature name is passed twice, so it fills both placeholders of the empty text.
		mEmptyView.setText(getString(R.string.empty_text, feature, feature));

		// set up adapter
		mListView.setAdapter(mAdapter = new NodeBalancerAdapter(getActivity()));

		// set up long click listener
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				// The item is looked up at the long click, so a list refresh while the dialog is
				// open cannot change which NodeBalancer OK deletes.
				final int nodeBalancerId = mAdapter.getItem(position).NODEBALANCERID;
				new AlertDialog.Builder(getActivity())
				.setTitle(R.string.confirm_delete)
				.setMessage(R.string.confirm_delete_nodebalancer)
				.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The overlay stays up until the delete fails or the reload that follows
						// it completes.
						mLoadingOverlay.setVisibility(View.VISIBLE);
						new DeleteNodeBalancerTask(NodeBalancerListFragment.this, nodeBalancerId).run();
					}
				})
				.setNegativeButton(R.string.dialog_btn_cancel, null)
				.show();
				// Returning true consumes the long press, so the item click listener does not also
				// fire.
				return true;
			}
		});

		// set up click listener
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mNodeBalancerListener != null) {
					NodeBalancer nb = mAdapter.getItem(position);
					// A tap never forces a refresh. Only pull-to-refresh sets that flag, through
					// requestSelectItem.
					mNodeBalancerListener.onNodeBalancerClick(nb, false);
				}
			}
		});

		// initial load
		mLoadingOverlay.setVisibility(View.VISIBLE);
		// The overlay covers the first load. GetNodeBalancersTask fades it out whether the load
		// succeeds or fails.
		new GetNodeBalancersTask(this).run();
	}

	@Override
	public void onRefreshStarted(View view) {
		// The flag is picked up by the requestSelectItem call that follows this load, so the
		// selected NodeBalancer is refreshed too.
		mForceRefresh = true;
		new GetNodeBalancersTask(this).run();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.nodebalancers_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		if (item.getItemId() == R.id.menu_add_nodebalancer) {
			// Tablets add a NodeBalancer in a dialog fragment. Other devices open
			// AddNodeBalancerActivity.
			if (getResources().getBoolean(R.bool.is_tablet)) {
				DialogFragment fragment = new AddNodeBalancerFragment();
				fragment.show(getFragmentManager(), "dialog");
			}
			else
				startActivity(new Intent(getActivity(), AddNodeBalancerActivity.class));
			handled = true;
		}
		else
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Broadcast.ACTION_NODEBALANCER_DELETED);
		filter.addAction(Broadcast.ACTION_NODEBALANCER_CHANGED);
		LocalBroadcastManager.getInstance(activity).registerReceiver(mReceiver, filter);

		// set up listener
		FragmentManager fm = ((ActionBarActivity)activity).getSupportFragmentManager();
		// The listener is the NodeBalancersFragment currently in the frame. It is looked up once
		// per attach.
		NodeBalancersFragment frag = (NodeBalancersFragment) fm.findFragmentById(R.id.fragment_frame);
		if (frag != null) 
			mNodeBalancerListener = frag;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
	}
	
	private void requestSelectItem(int position) {
		// Selection is only kept up to date in single-choice mode. mForceRefresh is also reset
		// only inside this branch.
		if (mListView.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
			// The position is clamped into range. With 3 rows and row 2 just deleted, the count is
			// 2, so 2 becomes 1. With no rows, 0 becomes -1, and -1 stays -1.
			if (position < 0 && mAdapter.getCount() > 0)
				position = 0;
			else if (position >= mAdapter.getCount())
				position = mAdapter.getCount() - 1;

			mListView.setItemChecked(position, true);

			// The checked position is read back instead of trusting the clamped value. If no row
			// ends up checked, the listener gets null with forceRefresh false.
			position = mListView.getCheckedItemPosition();
			if (mNodeBalancerListener != null) {
				if (position != ListView.INVALID_POSITION)
					mNodeBalancerListener.onNodeBalancerClick(mAdapter.getItem(position), mForceRefresh);
				else
					mNodeBalancerListener.onNodeBalancerClick(null, false);
			}

			// unset flag for next time
			mForceRefresh = false;
		}
	}

	private static class GetNodeBalancersTask extends BaseTask<NodeBalancerListFragment, List<NodeBalancer>> {

		public GetNodeBalancersTask(NodeBalancerListFragment fragment) {
			super(fragment, fragment.getActivity());
		}

		@Override
		protected List<NodeBalancer> exceptionalLabor() throws LinodeException {
			return mApiClient.getNodeBalancers();
		}

		@Override
		protected void onComplete(NodeBalancerListFragment fragment, List<NodeBalancer> result, LinodeException e) {
			if (isCallerValid(fragment)) {
				if (result != null) {
					// The empty view is attached only after a successful load, so the list toggles
					// it only once real data has been seen.
					fragment.mListView.setEmptyView(fragment.mEmptyWrapper);
					// The checked position is captured before setData. The selection is therefore
					// kept by index, not by id, across a reload.
					int selectedPosition = fragment.mListView.getCheckedItemPosition();
					// The fetched list is stored directly, so later removeWithId calls change this
					// same list.
					fragment.mAdapter.setData(result);
					fragment.requestSelectItem(selectedPosition);
				}
				else
					DialogHelper.showError(fragment.getActivity(), e.getMessage());

				AnimationHelper.fadeOut(fragment.mLoadingOverlay);
				// Refresh is marked complete on both success and failure, so the pull-to-refresh
				// indicator never stays spinning.
				fragment.mPtrLayout.setRefreshComplete();
			}
		}
	}

	private static class DeleteNodeBalancerTask extends BaseTask<NodeBalancerListFragment, Boolean> {
		private int mNodeBalancerId;

		public DeleteNodeBalancerTask(NodeBalancerListFragment fragment, int nodeBalancerId) {
			super(fragment, fragment.getActivity());
			mNodeBalancerId = nodeBalancerId;
		}

		@Override
		protected Boolean exceptionalLabor() throws LinodeException {
			mApiClient.deleteNodeBalancer(mNodeBalancerId);
			return true;
		}

		@Override
		protected void onComplete(NodeBalancerListFragment fragment, Boolean result, LinodeException e) {
			if (isCallerValid(fragment)) {
				// On success the list is reloaded rather than patched. That reload also fades out
				// the overlay shown by the long-press path.
				if (result != null)
					new GetNodeBalancersTask(fragment).run();
				else {
					// On failure the overlay is hidden at once, because no reload will follow to
					// fade it.
					fragment.mLoadingOverlay.setVisibility(View.INVISIBLE);
					DialogHelper.showError(fragment.getActivity(), e.getMessage());
				}
			}
		}
	}

	private static class NodeBalancerAdapter extends BaseAdapter {
		private List<NodeBalancer> mData;
		private LayoutInflater mInflater;

		public NodeBalancerAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mData = new ArrayList<NodeBalancer>();
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public NodeBalancer getItem(int position) {
			return mData.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused. The row layout's root view is treated as the TextView.
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.basic_list_item, parent, false);
			((TextView) convertView).setText(mData.get(position).LABEL);
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			// Row ids are NodeBalancer ids, not positions.
			return getItem(position).NODEBALANCERID;
		}

		public void setData(List<NodeBalancer> data) {
			mData = data;
			notifyDataSetChanged();
		}

		/**
		 * Only the first row with a matching id is removed. The loop breaks right after remove, so
		 * shifting indices never matter, and a missing id leaves the list unchanged.
		 */
		public void removeWithId(int nodeBalancerId) {
			for (int i = 0; i < mData.size(); i++) {
				if (nodeBalancerId == mData.get(i).NODEBALANCERID) {
					mData.remove(i);
					notifyDataSetChanged();
					break;
				}
			}
		}
	}
}
