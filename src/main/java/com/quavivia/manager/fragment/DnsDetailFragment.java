/*
 * Shows one DNS domain's records in a pull-to-refresh list and lets the user add, open, edit or
 * delete them. The domain id comes from the arguments or from setDnsId, with -1 meaning none. Each
 * load, whether from the first view, a refresh, a matching broadcast or a completed delete, starts
 * a GetDomainTask and keeps it in mCurrentTask, cancelling the previous one. The adapter shows
 * header stubs with an Add button and record rows that open DomainRecordFragment on tablets or
 * DomainRecordActivity on phones. mTaskRunning is set when a load or delete starts and cleared
 * when it completes, and blocks the edit action in between.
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
import android.support.v4.content.LocalBroadcastManager;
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

import com.google.gson.Gson;
import com.quavivia.manager.BaseTask;
import com.quavivia.manager.R;
import com.quavivia.manager.activity.DnsEditActivity;
import com.quavivia.manager.activity.DomainRecordActivity;
import com.quavivia.manager.animation.AnimationHelper;
import com.quavivia.manager.constant.Broadcast;
import com.quavivia.manager.model.Domain;
import com.quavivia.manager.model.DomainResource;
import com.quavivia.manager.model.DomainResourceStub;
import com.quavivia.manager.util.DialogHelper;
import com.obvorix.linode.LinodeException;

import java.util.ArrayList;
import java.util.List;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class DnsDetailFragment extends RoboFragment implements OnRefreshListener {
	
	@InjectView(android.R.id.list) private ListView mListView;
	@InjectView(R.id.loading_overlay) private View mLoadingOverlay;
	@InjectView(R.id.pull_to_refresh_layout) private PullToRefreshLayout mPtrLayout;
	private DomainAdapter mAdapter;
	/**
	 * -1 means no domain is selected: no load is started, the menu is not inflated, and refreshes
	 * finish at once.
	 */
	private int mDnsId = -1;
	private Domain mDomain;
	private Gson mGson = new Gson();

	private static final String TAG = "DnsDetailFragment";
	
	public static final String EXTRA_ID = TAG + ".Id";
	public static final String EXTRA_LABEL = TAG + ".Label";
	
	/**
	 * The task whose result the screen is waiting for; each new load or delete cancels the one
	 * stored here first, so only the latest request updates the list.
	 */
	private BaseTask mCurrentTask;
	/**
	 * Set in the task constructors and cleared in their onComplete only while the fragment is
	 * still valid; while set, the edit menu item does nothing.
	 */
	private boolean mTaskRunning = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			mDnsId = args.getInt(EXTRA_ID, -1);
			getActivity().setTitle(args.getString(EXTRA_LABEL));
		}
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Broadcast.ACTION_DNS_CHANGED);
		filter.addAction(Broadcast.ACTION_DNS_RESOURCE_ADDED);
		// Paired with the unregister in onDetach, so reload broadcasts are only handled while the
		// fragment is attached.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.basic_list, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ActionBarPullToRefresh.from(getActivity()).theseChildrenArePullable(android.R.id.list).listener(this).setup(mPtrLayout);
		getLayoutInflater(savedInstanceState);
		mListView.setAdapter(mAdapter = new DomainAdapter(getActivity()));
		mListView.setOnItemClickListener(mAdapter);
		mListView.setOnItemLongClickListener(mAdapter);
		// The first load shows the overlay at once instead of fading it in, since the list is
		// still empty.
		if (mDnsId != -1) {
			mLoadingOverlay.setVisibility(View.VISIBLE);
			mCurrentTask = new GetDomainTask(this, mDnsId).run();
		}
	}
	
	@Override
	public void onRefreshStarted(View view) {
		if (mDnsId != -1) {
			if (mCurrentTask != null) {
				mCurrentTask.cancel(true);
			}
			mCurrentTask = new GetDomainTask(this, mDnsId).run();
		} else {
			// With no domain there is nothing to load, so the pull-to-refresh indicator is stopped
			// immediately.
			mPtrLayout.setRefreshComplete();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (mDnsId != -1) {
			inflater.inflate(R.menu.dns_detail_menu, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		if (item.getItemId() == R.id.menu_edit) {
			// Edit needs a loaded domain and no running load or delete, so the editor always
			// starts from the domain last shown.
			if (mDomain != null && !mTaskRunning) {
				// Tablets show the editor as a dialog over this screen; phones open a separate
				// activity with the same arguments.
				Bundle args = DnsEditFragment.createArgs(mDomain);
				if (getResources().getBoolean(R.bool.is_tablet)) {
					DialogFragment fragment = new DnsEditFragment();
					fragment.setArguments(args);
					fragment.show(getFragmentManager(), "dialog");
				} else {
					startActivity(new Intent(getActivity(), DnsEditActivity.class)
									.putExtras(args));
				}
			}
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Broadcast.ACTION_DNS_RESOURCE_ADDED.equals(intent.getAction())
					|| Broadcast.ACTION_DNS_CHANGED.equals(intent.getAction())) {
				int dnsId = intent.getIntExtra(Broadcast.EXTRA_DNS_ID, -1);
				// Broadcasts for other domains are ignored; only one whose EXTRA_DNS_ID equals the
				// shown id triggers a reload, and a missing extra reads as -1, which never
				// matches.
				if (mDnsId != -1 && mDnsId == dnsId) {
					AnimationHelper.fadeInFast(mLoadingOverlay);
					if (mCurrentTask != null) {
						mCurrentTask.cancel(true);
					}
					mCurrentTask = new GetDomainTask(DnsDetailFragment.this, mDnsId).run();
				}
			}
		}
	};
	
	/**
	 * Switching to -1 cancels the current task and hides both the list and the overlay; any other
	 * id reloads only when it differs from the current one or forceRefresh is true. For example,
	 * setDnsId(5, false) while 5 is shown changes nothing but the options menu.
	 */
	public void setDnsId(int dnsId, boolean forceRefresh) {
		if (dnsId == -1) {
			mDnsId = dnsId;
			if (mCurrentTask != null) {
				mCurrentTask.cancel(true);
			}
			AnimationHelper.fadeOutFast(mListView);
			AnimationHelper.fadeOutFast(mLoadingOverlay);
		} else if (mDnsId != dnsId || forceRefresh) {
			mDnsId = dnsId;
			AnimationHelper.fadeInFast(mLoadingOverlay);
			if (mCurrentTask != null) {
				mCurrentTask.cancel(true);
			}
			mCurrentTask = new GetDomainTask(this, mDnsId).run();
		}
		// Runs in every branch because the edit menu depends on whether an id is set.
		getActivity().supportInvalidateOptionsMenu();
	}
	
	private static class GetDomainTask extends BaseTask<DnsDetailFragment, Domain> {
		private int mDnsId;
		
		public GetDomainTask(DnsDetailFragment fragment, int dnsId) {
			super(fragment, fragment.getActivity());
			mDnsId = dnsId;
			// Marked in the constructor so the edit action is blocked from the moment the load is
			// created, not only once it starts.
			fragment.mTaskRunning = true;
		}
		
		@Override
		protected Domain exceptionalLabor() throws LinodeException {
			return mApiClient.getDomain(mDnsId);
		}
		
		@Override
		protected void onComplete(DnsDetailFragment fragment, Domain result, LinodeException e) {
			if (isCallerValid(fragment)) {
				fragment.mTaskRunning = false;
				AnimationHelper.fadeOutFast(fragment.mLoadingOverlay);
				fragment.mPtrLayout.setRefreshComplete();
				if (result != null) {
					AnimationHelper.fadeInFast(fragment.mListView);
					fragment.setDomain(result);
				} else {
					// On failure the list is hidden rather than left showing an older domain.
					AnimationHelper.fadeOutFast(fragment.mListView, false);
				}
			}
		}
	}
	
	private void setDomain(Domain domain) {
		// Phones show the domain name as the activity title; tablets leave the title unchanged.
		if (!getResources().getBoolean(R.bool.is_tablet))
		{
			getActivity().setTitle(domain.DOMAIN);
		}
		mDomain = domain;
		// The adapter keeps the domain's own list as its data rather than a copy.
		mAdapter.setData(domain.mResources);
	}
	
	/**
	 * Rows are DomainResource items; DomainResourceStub items are section headers (view type 0)
	 * and all others are records (view type 1).
	 */
	private class DomainAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
			AdapterView.OnItemLongClickListener {

		private List<DomainResource> mData = new ArrayList<DomainResource>();
		private LayoutInflater mInflater;
		
		public DomainAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public DomainResource getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mData.get(position).DOMAINID;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (getItemViewType(position) == 0) {
				HeaderViewHolder holder;
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.domain_res_section_header, parent, false);
					holder = new HeaderViewHolder();
					holder.label = (TextView) convertView.findViewById(R.id.res_header_text);
					View addButton = convertView.findViewById(R.id.res_header_add);
					addButton.setOnClickListener(mAddClickListener);
					// The Add button is created once per recycled header view; only its tag
					// changes per bind, and mAddClickListener reads that tag as the record type.
					holder.addButton = addButton;
					convertView.setTag(holder);
				} else {
					holder = (HeaderViewHolder) convertView.getTag();
				}
				DomainResourceStub item = (DomainResourceStub) mData.get(position);
				holder.label.setText(item.mHeader);
				holder.addButton.setTag(item.TYPE);
			} else {
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.domain_res_list_item, parent, false);
				}
				TextView tv = (TextView) convertView;
				DomainResource item = mData.get(position);
				tv.setText(item.getListDisplayString());
			}
			return convertView;
		}
		
		public void setData(List<DomainResource> data) {
			mData = data;
			notifyDataSetChanged();
		}
		
		@Override
		public int getViewTypeCount() {
			// Must cover every value getItemViewType returns, which are only 0 and 1.
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			int ret;
			if (mData.get(position) instanceof DomainResourceStub) {
				ret = 0;
			} else {
				ret = 1;
			}
			return ret;
		}

		private View.OnClickListener mAddClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				args.putString(DomainRecordFragment.EXTRA_TYPE, (String) v.getTag());
				// New records carry only the type and the shown domain id, with no EXTRA_RESOURCE,
				// unlike onItemClick.
				args.putInt(DomainRecordFragment.EXTRA_DOMAIN_ID, mDnsId);
				if (getResources().getBoolean(R.bool.is_tablet)) {
					DialogFragment fragment = new DomainRecordFragment();
					fragment.setArguments(args);
					fragment.show(getFragmentManager(), "dialog");
				} else {
					startActivity(new Intent(getActivity(), DomainRecordActivity.class)
									.putExtras(args));
				}
			}
		};
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Only real records (type 1) open the record screen; a header's Add button adds records.
			if (getItemViewType(position) != 1) {
				return;
			}
			DomainResource item = mData.get(position);
			Bundle args = new Bundle();
			args.putString(DomainRecordFragment.EXTRA_TYPE, item.TYPE);
			// The record travels to the record screen as Gson JSON, since the arguments bundle
			// holds only plain values.
			args.putString(DomainRecordFragment.EXTRA_RESOURCE, mGson.toJson(item));
			if (getResources().getBoolean(R.bool.is_tablet)) {
				DialogFragment fragment = new DomainRecordFragment();
				fragment.setArguments(args);
				fragment.show(getFragmentManager(), "dialog");
			} else {
				startActivity(new Intent(getActivity(), DomainRecordActivity.class)
								.putExtras(args));
			}
		}
		
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			boolean ret;
			if (getItemViewType(position) == 1) {
				// The record is read at the long press, so a reload while the dialog is open
				// cannot change which record OK deletes.
				final DomainResource item = mData.get(position);
				new AlertDialog.Builder(getActivity())
							   .setTitle(R.string.confirm_delete)
							   .setMessage(R.string.confirm_delete_record)
							   .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Shown immediately; on success DeleteResourceTask starts a
									// reload, so the overlay stays up until GetDomainTask
									// completes.
									mLoadingOverlay.setVisibility(View.VISIBLE);
									if (mCurrentTask != null) {
										mCurrentTask.cancel(true);
									}
									int domainId = item.DOMAINID;
									int resourceId = item.RESOURCEID;
									mCurrentTask = new DeleteResourceTask(DnsDetailFragment.this, domainId, resourceId).run();
								}
							})
							.setNegativeButton(R.string.dialog_btn_cancel, null)
							.show();
				ret = true;
			} else {
				ret = false;
			}
			return ret;
		}
	}
	
	private static class HeaderViewHolder {
		public TextView label;
		public View addButton;
	}
	
	private static class DeleteResourceTask extends BaseTask<DnsDetailFragment, Boolean> {
		private int mDomainId;
		private int mResourceId;
		
		public DeleteResourceTask(DnsDetailFragment fragment, int domainId, int resourceId) {
			super(fragment, fragment.getActivity());
			mDomainId = domainId;
			mResourceId = resourceId;
			fragment.mTaskRunning = true;
		}
		
		@Override
		protected Boolean exceptionalLabor() throws LinodeException {
			mApiClient.deleteResource(mDomainId, mResourceId);
			return true;
		}
		
		@Override
		protected void onComplete(DnsDetailFragment fragment, Boolean result, LinodeException e) {
			if (isCallerValid(fragment)) {
				fragment.mTaskRunning = false;
				if (result != null) {
					// Reloads the domain of the deleted record, not mDnsId, so a later setDnsId
					// does not change which domain is refreshed.
					fragment.mCurrentTask = new GetDomainTask(fragment, mDomainId).run();
				} else {
					// Hidden directly, with no reload, so the list keeps showing the records as
					// they were before the delete.
					fragment.mLoadingOverlay.setVisibility(View.INVISIBLE);
					DialogHelper.showError(fragment.getActivity(), e.getMessage());
				}
			}
		}
	}
}
