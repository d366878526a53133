package com.quavivia.manager.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.quavivia.manager.R;
import com.quavivia.manager.constant.Broadcast;
import com.quavivia.manager.model.Domain;

/**
 * The drawer's DNS entry: the domain list and, beside it or in its place, the chosen domain's
 * records.
 */
public class DnsFragment extends ListDetailFragment implements DnsListFragment.DnsListener {

	public DnsFragment() {
		// A deletion broadcast's domain id is compared with the phone detail's EXTRA_ID argument.
		// This lets the detail close once its domain is gone.
		super(R.string.dns, Broadcast.ACTION_DNS_DELETED, Broadcast.EXTRA_DNS_ID, DnsDetailFragment.EXTRA_ID);
	}

	@Override
	protected Fragment newList() {
		return new DnsListFragment();
	}

	@Override
	protected Fragment newDetail() {
		return new DnsDetailFragment();
	}

	/**
	 * On tablets the list calls this for each selection, with a null domain when the list is
	 * empty; on phones only for a tapped master domain.
	 */
	@Override
	public void onDomainClick(Domain domain, boolean forceRefresh) {
		// -1 stands for no domain and is sent when the list is empty.
		if (isTablet()) {
			((DnsDetailFragment) getDetailPane()).setDnsId(domain != null ? domain.DOMAINID : -1, forceRefresh);
		} else {
			Bundle args = new Bundle();
			// The id must go under EXTRA_ID because ListDetailFragment reads that key to close a
			// deleted domain's detail. This branch assumes domain is non-null.
			args.putInt(DnsDetailFragment.EXTRA_ID, domain.DOMAINID);
			args.putString(DnsDetailFragment.EXTRA_LABEL, domain.DOMAIN);
			showDetail(new DnsDetailFragment(), args);
		}
	}
}
