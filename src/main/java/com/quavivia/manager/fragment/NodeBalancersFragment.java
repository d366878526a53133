package com.quavivia.manager.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavivia.manager.R;
import com.quavivia.manager.constant.Broadcast;
import com.quavivia.manager.model.NodeBalancer;

/**
 * The drawer's NodeBalancers entry. On tablets the list and the chosen NodeBalancer's detail sit
 * side by side; on phones the list fills the screen and a NodeBalancer's detail takes its place,
 * with Back returning to the list.
 */
public class NodeBalancersFragment extends Fragment implements NodeBalancerListFragment.NodeBalancerListener {

	// The id of a NodeBalancer deleted while this screen was in the background, or -1.
	private int mDeletedId = -1;

	private BroadcastReceiver mDeletedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mDeletedId = intent.getIntExtra(Broadcast.EXTRA_NODEBALANCER_ID, -1);
			if (isResumed()) {
				closeDeletedDetail();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDeletedReceiver,
				new IntentFilter(Broadcast.ACTION_NODEBALANCER_DELETED));

		// The phone's detail sets the title to its NodeBalancer, so coming back to the list restores it.
		getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				if (getChildFragmentManager().getBackStackEntryCount() == 0) {
					getActivity().setTitle(R.string.nodebalancers);
				}
			}
		});

		// After recreation the child fragment manager restores the panes itself.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.add(R.id.list_frame, new NodeBalancerListFragment());
			if (isTablet()) {
				// Without arguments the detail leaves the title alone and waits for
				// setNodeBalancerId.
				ft.add(R.id.detail_frame, new NodeBalancerDetailFragment());
			}
			ft.commit();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		closeDeletedDetail();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDeletedReceiver);
	}

	/**
	 * On phones the detail stands in the list's place; once its NodeBalancer is deleted, Back to the
	 * list is taken for the user. The back stack can change only while this screen is resumed.
	 */
	private void closeDeletedDetail() {
		Fragment shown = getChildFragmentManager().findFragmentById(R.id.list_frame);
		if (shown instanceof NodeBalancerDetailFragment && shown.getArguments().getInt(NodeBalancerDetailFragment.EXTRA_ID) == mDeletedId) {
			getChildFragmentManager().popBackStack();
		}
		mDeletedId = -1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list_detail, container, false);
	}

	/**
	 * On tablets the list calls this for each selection, with null when the list is empty; on
	 * phones for each tapped NodeBalancer.
	 */
	@Override
	public void onNodeBalancerClick(NodeBalancer nodeBalancer, boolean force) {
		FragmentManager fm = getChildFragmentManager();
		if (isTablet()) {
			NodeBalancerDetailFragment detail = (NodeBalancerDetailFragment) fm.findFragmentById(R.id.detail_frame);
			detail.setNodeBalancerId(nodeBalancer != null ? nodeBalancer.NODEBALANCERID : -1, force);
		} else {
			Bundle args = new Bundle();
			args.putInt(NodeBalancerDetailFragment.EXTRA_ID, nodeBalancer.NODEBALANCERID);
			args.putString(NodeBalancerDetailFragment.EXTRA_LABEL, nodeBalancer.LABEL);
			Fragment detail = new NodeBalancerDetailFragment();
			detail.setArguments(args);
			fm.beginTransaction()
					.replace(R.id.list_frame, detail)
					.addToBackStack(null)
					.commit();
		}
	}

	private boolean isTablet() {
		return getResources().getBoolean(R.bool.is_tablet);
	}
}
