package com.quavivia.manager.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.quavivia.manager.R;
import com.quavivia.manager.constant.Broadcast;
import com.quavivia.manager.model.NodeBalancer;

/**
 * The drawer's NodeBalancers entry: the list and, beside it or in its place, the chosen
 * NodeBalancer's detail.
 */
public class NodeBalancersFragment extends ListDetailFragment implements NodeBalancerListFragment.NodeBalancerListener {

	public NodeBalancersFragment() {
		// A deletion broadcast's NodeBalancer id is compared with the phone detail's EXTRA_ID
		// argument. This closes the detail of a deleted NodeBalancer.
		super(R.string.nodebalancers, Broadcast.ACTION_NODEBALANCER_DELETED, Broadcast.EXTRA_NODEBALANCER_ID,
				NodeBalancerDetailFragment.EXTRA_ID);
	}

	@Override
	protected Fragment newList() {
		return new NodeBalancerListFragment();
	}

	@Override
	protected Fragment newDetail() {
		return new NodeBalancerDetailFragment();
	}

	/**
	 * On tablets the list calls this for each selection, with null when the list is empty; on
	 * phones for each tapped NodeBalancer.
	 */
	@Override
	public void onNodeBalancerClick(NodeBalancer nodeBalancer, boolean force) {
		// -1 stands for no NodeBalancer and is sent when the list is empty.
		if (isTablet()) {
			((NodeBalancerDetailFragment) getDetailPane()).setNodeBalancerId(
					nodeBalancer != null ? nodeBalancer.NODEBALANCERID : -1, force);
		} else {
			Bundle args = new Bundle();
			// The id must go under EXTRA_ID so that a deletion can close this detail. This branch
			// assumes nodeBalancer is non-null.
			args.putInt(NodeBalancerDetailFragment.EXTRA_ID, nodeBalancer.NODEBALANCERID);
			args.putString(NodeBalancerDetailFragment.EXTRA_LABEL, nodeBalancer.LABEL);
			showDetail(new NodeBalancerDetailFragment(), args);
		}
	}
}
