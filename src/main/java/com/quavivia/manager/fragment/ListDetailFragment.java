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

/**
 * A drawer entry with a list and the chosen item's detail. On tablets the two sit side by side;
 * on phones the list fills the screen and an item's detail takes its place, with Back returning
 * to the list.
 */
public abstract class ListDetailFragment extends Fragment {

	private final int mTitleId;
	private final String mDeletedAction;
	private final String mDeletedIdExtra;
	private final String mDetailIdKey;

	// The id of an item deleted while this screen was in the background, or -1.
	private int mDeletedId = -1;

	/**
	 * The receiver lives from onCreate to onDestroy, so deletions are heard while the screen is
	 * stopped as well.
	 */
	private BroadcastReceiver mDeletedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The id is kept until onResume when not resumed. A second broadcast before then
			// overwrites it, so only the latest deletion is checked.
			mDeletedId = intent.getIntExtra(mDeletedIdExtra, -1);
			if (isResumed()) {
				closeDeletedDetail();
			}
		}
	};

	/**
	 * @param titleId the entry's title, shown with the list
	 * @param deletedAction the broadcast sent when an item is deleted, with its id in deletedIdExtra
	 * @param detailIdKey the argument that holds the id of the item a phone's detail shows
	 */
	protected ListDetailFragment(int titleId, String deletedAction, String deletedIdExtra, String detailIdKey) {
		mTitleId = titleId;
		mDeletedAction = deletedAction;
		mDeletedIdExtra = deletedIdExtra;
		mDetailIdKey = detailIdKey;
	}

	/** The list, which fills the list frame. */
	protected abstract Fragment newList();

	/** A tablet's detail, which leaves the title alone and waits for a selection. */
	protected abstract Fragment newDetail();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDeletedReceiver,
				new IntentFilter(mDeletedAction));

		// The phone's detail sets the title to its item, so coming back to the list restores it.
		getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				if (getChildFragmentManager().getBackStackEntryCount() == 0) {
					// A count of 0 means the list is back in the list frame.
					getActivity().setTitle(mTitleId);
				}
			}
		});

		// After recreation the child fragment manager restores the panes itself.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			// Tablets get both panes in one transaction. Phones get only the list, and showDetail
			// later swaps the detail in.
			ft.add(R.id.list_frame, newList());
			if (isTablet()) {
				ft.add(R.id.detail_frame, newDetail());
			}
			ft.commit();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// This applies a deletion that was heard while the screen was not resumed.
		closeDeletedDetail();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDeletedReceiver);
	}

	/**
	 * On phones the detail stands in the list's place; once its item is deleted, Back to the list
	 * is taken for the user. The back stack can change only while this screen is resumed.
	 */
	private void closeDeletedDetail() {
		// The list is added without arguments, so nothing is popped while it shows. On tablets the
		// detail sits in detail_frame, so this never matches there.
		Fragment shown = getChildFragmentManager().findFragmentById(R.id.list_frame);
		Bundle args = shown != null ? shown.getArguments() : null;
		// -1 means "none" on both sides. Without the first check, a detail lacking the key would
		// match -1 == -1 and be popped.
		if (mDeletedId != -1 && args != null && args.getInt(mDetailIdKey, -1) == mDeletedId) {
			getChildFragmentManager().popBackStack();
		}
		// The id is cleared either way, so one deletion is applied at most once.
		mDeletedId = -1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list_detail, container, false);
	}

	/** The tablet's detail pane. */
	protected Fragment getDetailPane() {
		return getChildFragmentManager().findFragmentById(R.id.detail_frame);
	}

	/** On phones, shows an item's detail in the list's place. */
	protected void showDetail(Fragment detail, Bundle args) {
		detail.setArguments(args);
		getChildFragmentManager().beginTransaction()
				.replace(R.id.list_frame, detail)
				.addToBackStack(null)
				.commit();
	}

	protected boolean isTablet() {
		return getResources().getBoolean(R.bool.is_tablet);
	}
}
