/*
 * Lets the user pick a larger plan for a Linode and buy the resize. The billing method and plan
 * list come from Datastore in onCreate. Metered accounts get every plan flagged as metered, an
 * hourly disclaimer, no total, and no cost estimate. setUpView lists the plans above the current
 * one, checks the first row and asks for its estimate through EstimateResizeTask. Buy, from the
 * dialog's positive button or the phone menu item, goes through confirmResize and then ResizeTask.
 * Success closes the dialog or finishes the activity and broadcasts ACTION_LINODE_CHANGED with the
 * Linode ID.
 */
package com.quavivia.manager.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.quavivia.manager.BaseTask;
import com.quavivia.manager.Datastore;
import com.quavivia.manager.R;
import com.quavivia.manager.animation.AnimationHelper;
import com.quavivia.manager.constant.Broadcast;
import com.quavivia.manager.model.LinodePlan;
import com.quavivia.manager.util.DialogHelper;
import com.obvorix.linode.LinodeException;

import java.util.ArrayList;
import java.util.List;

import roboguice.fragment.RoboDialogFragment;

public class LinodeResizeFragment extends RoboDialogFragment implements AdapterView.OnItemClickListener {

	public static final String EXTRA_LINODE_ID = "LinodeEditFragment.LinodeId";
	public static final String EXTRA_PLAN_ID = "LinodeEditFragment.PlanId";

	/**
	 * Compared with the Datastore billing method in accountIsMetered.
	 */
	private static final String METERED = "metered";

	@Inject
	private Datastore mDatastore;

	private ListView mPlanListView;
	private TextView mResizeTotalTv;
	private TextView mResizeDisclaimerTv;
	private TextView mCostView;
	private View mEstimateProgress;
	private View mLoadingOverlay;
	private Button mPositiveButton;
	private FrameLayout mResizeTotalFl;
	private int mLinodeId;
	private int mPlanId;
	private String billingMethod;
	private List<LinodePlan> mLinodePlans;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
		if (!isTablet) {
			// Only phones get the options menu, whose Buy item stands in for the dialog's positive
			// button.
			setHasOptionsMenu(true);
		}
		Bundle args = getArguments();
		mLinodeId = args.getInt(EXTRA_LINODE_ID);
		mPlanId = args.getInt(EXTRA_PLAN_ID);
		// accountIsMetered calls equals on billingMethod, so this must be read before the metered
		// loop just below and before setUpView.
		billingMethod = mDatastore.getBillingMethod();
		mLinodePlans = mDatastore.getLinodePlans();

		// Mark every plan as metered for metered accounts.
		if (accountIsMetered()) {
			for (LinodePlan plan : mLinodePlans) {
				// The flag is set on the LinodePlan objects returned by the Datastore, not on
				// copies made here.
				plan.metered = true;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// On tablets the base implementation is used and the dialog from onCreateDialog provides
		// the content. Phones inflate the same layout directly, and onViewCreated then runs
		// setUpView on it.
		if (getResources().getBoolean(R.bool.is_tablet)) {
			return super.onCreateView(inflater, container, savedInstanceState);
		} else {
			return inflater.inflate(R.layout.resize_linode, container, false);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setUpView((ViewGroup) view);
	}

	@Override
	public void onStart() {
		super.onStart();
		AlertDialog dialog = (AlertDialog) getDialog();
		if (dialog != null) {
			// The positive button exists only once the dialog is shown. Replacing its click
			// listener means a click opens the confirmation and does not close the dialog.
			mPositiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if (mPositiveButton != null) {
				mPositiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						confirmResize();
					}
				});
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.resize_linode, null);
		// The dialog's own copy of the layout is set up here, so in dialog mode the view fields
		// point at views inside the dialog.
		setUpView((ViewGroup) dialogView);
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.resize_title)
				.setView(dialogView)
				.setPositiveButton(R.string.dialog_btn_buy, null)
				.setNegativeButton(R.string.dialog_btn_cancel, null)
				.create();
	}

	private boolean accountIsMetered() {
		return billingMethod.equals(METERED);
	}

	private void setUpView(ViewGroup view) {
		mPlanListView = (ListView) view.findViewById(android.R.id.list);
		mResizeTotalTv = (TextView) view.findViewById(R.id.resize_total_tv);
		mResizeDisclaimerTv = (TextView) view.findViewById(R.id.resize_disclaimer_tv);
		mCostView = (TextView) view.findViewById(R.id.resize_cost_label);
		mEstimateProgress = view.findViewById(R.id.cost_progress);
		mLoadingOverlay = view.findViewById(R.id.loading_overlay);
		mResizeTotalFl = (FrameLayout) view.findViewById(R.id.resize_total_fl);

		// On metered accounts the total is hidden and the disclaimer switches to the hourly text.
		if (accountIsMetered()) {
			mResizeDisclaimerTv.setText(getResources().getString(R.string.resize_disclaimer_hourly));
			mResizeTotalTv.setVisibility(View.GONE);
			mResizeTotalFl.setVisibility(View.GONE);
		}

		// show only plans above current plan
		List<LinodePlan> biggerPlans = new ArrayList<LinodePlan>();
		for (LinodePlan plan : mLinodePlans) {
			// Plans are ordered by PLANID alone. For example, with current plan 3 and plans 1 to
			// 5, only 4 and 5 are listed.
			if (plan.PLANID > mPlanId) {
				biggerPlans.add(plan);
			}
		}

		mPlanListView.setAdapter(new ArrayAdapter<LinodePlan>(
				getActivity(),
				R.layout.checkable_list_item,
				biggerPlans));

		// Selects the first bigger plan and asks for its estimate at once. If no plan is bigger,
		// the list stays empty and nothing is selected.
		mPlanListView.setOnItemClickListener(this);
		if (!biggerPlans.isEmpty()) {
			mPlanListView.setItemChecked(0, true);
			// Passing a null view is fine here, because onItemClick reads only the parent and the
			// position.
			onItemClick(mPlanListView, null, 0, 0l);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Metered accounts never request an estimate, so the cost label and progress indicator are
		// left unchanged.
		if (!accountIsMetered()) {
			LinodePlan plan = (LinodePlan) parent.getAdapter().getItem(
					position);
			mCostView.setVisibility(View.INVISIBLE);
			mEstimateProgress.setVisibility(View.VISIBLE);
			// Every click starts its own estimate request. The cost label is hidden and the
			// spinner shown until a result arrives.
			new EstimateResizeTask(this, mLinodeId, plan.PLANID).run();
		}
	}

	private static class EstimateResizeTask extends BaseTask<LinodeResizeFragment, String> {

		private int mLinodeId;
		private int mPlanId;

		public EstimateResizeTask(LinodeResizeFragment fragment, int linodeId, int planId) {
			super(fragment, fragment.getActivity());
			mLinodeId = linodeId;
			mPlanId = planId;
		}

		@Override
		protected String exceptionalLabor() throws LinodeException {
			return mApiClient.getResizedLinodeEstimate(mLinodeId, mPlanId);
		}

		@Override
		protected void onComplete(LinodeResizeFragment fragment, String result, LinodeException ex) {
			if (isCallerValid(fragment)) {
				// With no result the cost label stays hidden and only the progress indicator goes
				// away. No error is shown.
				if (result != null) {
					fragment.mCostView.setText(result);
					AnimationHelper.fadeInFast(fragment.mCostView);
				}
				AnimationHelper.fadeOutFast(fragment.mEstimateProgress, false);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.purchase_confirm_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean result = false;
		// The Buy item is handled in every case, even when the list is empty and confirmResize
		// returns without doing anything.
		if (R.id.menu_buy == id) {
			confirmResize();
			result = true;
		}
		return result;
	}

	private void confirmResize() {
		// With no bigger plan there is nothing to buy.
		if (mPlanListView.getAdapter().isEmpty()) {
			return;
		}
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.confirm_resize)
				.setMessage(accountIsMetered() ?
						R.string.confirm_resize_message_hourly : R.string.confirm_resize_message)
				.setPositiveButton(R.string.dialog_btn_ok,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The overlay appears and Buy is disabled before the request, so a second
						// purchase cannot be started while one is running.
						mLoadingOverlay.setVisibility(View.VISIBLE);
						if (mPositiveButton != null) {
							mPositiveButton.setEnabled(false);
						}
						// Uses the checked row, not the last clicked one. setUpView checks row 0,
						// and confirmResize returns early when the list is empty.
						LinodePlan plan = (LinodePlan) mPlanListView.getAdapter().getItem(
								mPlanListView.getCheckedItemPosition());
						new ResizeTask(LinodeResizeFragment.this,
								mLinodeId, plan.PLANID).run();
					}
				})
				.setNegativeButton(R.string.dialog_btn_cancel, null).show();
	}

	private static class ResizeTask extends BaseTask<LinodeResizeFragment, Boolean> {

		private int mLinodeId;
		private int mPlanId;

		public ResizeTask(LinodeResizeFragment fragment, int linodeId, int planId) {
			super(fragment, fragment.getActivity());
			mLinodeId = linodeId;
			mPlanId = planId;
		}

		@Override
		protected Boolean exceptionalLabor() throws LinodeException {
			mApiClient.resizeLinode(mLinodeId, mPlanId);
			return true;
		}

		@Override
		protected void onComplete(LinodeResizeFragment fragment, Boolean result, LinodeException ex) {
			// On success the screen closes: the dialog if there is one, otherwise the hosting
			// activity. On failure the overlay fades out, Buy is re-enabled and the error message
			// is shown.
			if (isCallerValid(fragment)) {
				if (result != null) {
					if (fragment.getDialog() != null)
						fragment.getDialog().dismiss();
					else
						fragment.getActivity().finish();
				} else {
					AnimationHelper.fadeOutFast(fragment.mLoadingOverlay);
					if (fragment.mPositiveButton != null) {
						fragment.mPositiveButton.setEnabled(true);
					}
					DialogHelper.showError(fragment.getActivity(), ex.getMessage());
				}
			}
			// The broadcast is sent outside the isCallerValid check, so listeners still learn of a
			// completed resize after this fragment has gone.
			if (result != null) {
				Intent intent = new Intent(Broadcast.ACTION_LINODE_CHANGED)
						.putExtra(Broadcast.EXTRA_LINODE_ID, mLinodeId);
				mBroadcastManager.sendBroadcast(intent);
			}
		}
	}
}
