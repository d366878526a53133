/*
 * Lets the user buy a NodeBalancer from a dialog: pick a data center and, for non-metered
 * accounts, a payment option. onCreate reads the billing method and plans from the datastore
 * before setUpView builds the form. A metered account gets a fixed hourly payment text and no
 * payment spinner. Otherwise each spinner selection starts GetTotalTask, which shows the returned
 * estimate. Buying, by the positive button or the buy menu item, goes through a confirmation alert
 * and then CreateNodeBalancerTask, which closes the screen and broadcasts the change on success or
 * restores the form and shows the error on failure.
 */
package com.quavivia.manager.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.inject.Inject;
import com.quavivia.manager.BaseTask;
import com.quavivia.manager.Datastore;
import com.quavivia.manager.R;
import com.quavivia.manager.animation.AnimationHelper;
import com.quavivia.manager.constant.Broadcast;
import com.quavivia.manager.model.DataCenter;
import com.quavivia.manager.model.NodeBalancerPlan;
import com.quavivia.manager.util.DialogHelper;
import com.quavivia.manager.widget.SimpleSpinnerAdapter;
import com.obvorix.linode.LinodeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AddNodeBalancerFragment extends BaseResponsiveDialogFragment implements AdapterView.OnItemSelectedListener {
	
	/**
	 * Compared with the stored billing method by accountIsMetered to choose between the hourly and
	 * the payment-term flow.
	 */
	private static final String METERED = "metered"; 

	@Inject private Datastore mDatastore;
	private TextView mTotalView;
	private View mCostProgress;
	private List<String> mPaymentOptions;
	private Spinner mDataCenterSpinner;
	private Spinner mPaymentSpinner;
	private View mLoadingOverlay;
	private TextView mNodeBalancerTotalTv;
	private FrameLayout mNodeBalancerTotalFl;
	private TextView mPaymentHintTv;
	private View mPaymentDivider;
	private TextView mPaymentTv;
	/**
	 * Set once in onCreate; every accountIsMetered call depends on it being non-null, so none may
	 * run before onCreate.
	 */
	private String billingMethod;
	private List<NodeBalancerPlan> mNodeBalancerPlans;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before anything else here, because the plan loop below and setUpView both branch on
		// accountIsMetered.
		billingMethod = mDatastore.getBillingMethod();
		
		mNodeBalancerPlans = mDatastore.getNodeBalancerPlans();
		// The options array resource supplies the payment spinner rows, so its order must match
		// the positions handled in getPaymentTerm.
		mPaymentOptions = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.payment_options)));
		
		// Flags every loaded plan as metered before setUpView formats the first plan into the
		// payment text.
		if (accountIsMetered()) {
			for (NodeBalancerPlan p : mNodeBalancerPlans) {
				p.metered = true;
			}
		}
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.add_nodebalancer;
	}
	
	@Override
	protected String getDialogTitle() {
		return getString(R.string.add_nodebalancer);
	}

	@Override
	protected void onPositiveClick() {
		createNodeBalancer();
	}

	@Override
	protected void setUpView(ViewGroup view) {
		mDataCenterSpinner = (Spinner) view.findViewById(R.id.data_center_spinner);
		mPaymentSpinner= (Spinner) view.findViewById(R.id.payment_spinner);
		mDataCenterSpinner.setAdapter(new SimpleSpinnerAdapter(getActivity(), mDatastore.getDataCenters()));
		mTotalView = (TextView) view.findViewById(R.id.total_cost_label);
		mNodeBalancerTotalTv = (TextView) view.findViewById(R.id.nodebalancer_total_tv);
		mPaymentHintTv = (TextView) view.findViewById(R.id.payment_hint_tv);
		mPaymentTv = (TextView) view.findViewById(R.id.payment_tv);
		mLoadingOverlay = view.findViewById(R.id.loading_overlay);
		mCostProgress = view.findViewById(R.id.cost_progress);
		mPaymentDivider = view.findViewById(R.id.payment_divider);
		mNodeBalancerTotalFl = (FrameLayout) view.findViewById(R.id.nodebalancer_total_fl);
		
		// Metered accounts never get an adapter or listener on the payment spinner, so
		// onItemSelected and GetTotalTask never run for them.
		if (accountIsMetered()) {
			mPaymentHintTv.setVisibility(View.GONE);
			mPaymentSpinner.setVisibility(View.GONE);
			mNodeBalancerTotalTv.setVisibility(View.GONE);
			mNodeBalancerTotalFl.setVisibility(View.GONE);
			mPaymentDivider.setVisibility(View.VISIBLE);
			mPaymentTv.setVisibility(View.VISIBLE);
			
			// Uses the first plan's text, so a metered account needs at least one plan loaded.
			String paymentHint = String.format(getString(R.string.add_nodebalancer_payment), mNodeBalancerPlans.get(0).toString());
			mPaymentTv.setText(paymentHint);
			
		} else {
			mPaymentSpinner.setAdapter(new SimpleSpinnerAdapter(getActivity(), mPaymentOptions));
			mPaymentSpinner.setOnItemSelectedListener(this);
		}
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// The position argument is ignored; the payment spinner is read directly because it is the
		// only spinner given this listener.
		if (!accountIsMetered()) {
			int paymentPos = mPaymentSpinner.getSelectedItemPosition();
			if (paymentPos != AdapterView.INVALID_POSITION) {
				// The total is hidden and the progress shown until GetTotalTask finishes; on a
				// null result the total stays hidden and only the progress fades out.
				mTotalView.setVisibility(View.INVISIBLE);
				mCostProgress.setVisibility(View.VISIBLE);
				int paymentTerm = getPaymentTerm(paymentPos);
				new GetTotalTask(this, paymentTerm).run();
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// No op
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.purchase_confirm_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		if (item.getItemId() == R.id.menu_buy) {
			createNodeBalancer();
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
	
	@Override
	protected int getPositiveButtonResId() {
		return R.string.dialog_btn_buy;
	}

	/**
	 * Fetches the price estimate for one payment term and writes it into the total label.
	 */
	private static class GetTotalTask extends BaseTask<AddNodeBalancerFragment, String> {
		
		private int mPaymentTerm;

		public GetTotalTask(AddNodeBalancerFragment fragment, int paymentTerm) {
			super(fragment, fragment.getActivity());
			mPaymentTerm = paymentTerm;
		}

		@Override
		protected String exceptionalLabor() throws LinodeException {
			return mApiClient.getNewNodeBalancerEstimate(mPaymentTerm);
		}

		@Override
		protected void onComplete(AddNodeBalancerFragment fragment, String result, LinodeException e) {
			if (isCallerValid(fragment)) {
				if (result != null) {
					fragment.mTotalView.setText(result);
					AnimationHelper.fadeInFast(fragment.mTotalView);
				}
				AnimationHelper.fadeOutFast(fragment.mCostProgress, false);
			}
		}
	}
	
	/**
	 * Creates the NodeBalancer for the chosen data center and payment term; a non-null result
	 * means createNodeBalancer returned without throwing.
	 */
	private static class CreateNodeBalancerTask extends BaseTask<AddNodeBalancerFragment, Boolean> {
		
		private int mDataCenterId;
		private int mPaymentTerm;
		
		public CreateNodeBalancerTask(AddNodeBalancerFragment fragment, int dataCenterId, int paymentTerm) {
			super(fragment, fragment.getActivity());
			mDataCenterId = dataCenterId;
			mPaymentTerm = paymentTerm;
		}

		@Override
		protected Boolean exceptionalLabor() throws LinodeException {
			mApiClient.createNodeBalancer(mDataCenterId, mPaymentTerm);
			return true;
		}

		@Override
		protected void onComplete(AddNodeBalancerFragment fragment, Boolean result, LinodeException e) {
			if (isCallerValid(fragment)) {
				if (result != null) {
					// Closes the dialog when the fragment is shown as one, otherwise finishes the
					// hosting activity.
					if (fragment.getDialog() != null) {
						fragment.getDialog().dismiss();
					} else {
						fragment.getActivity().finish();
					}
				} else {
					// Undoes what the confirmation click did (disabled buttons, visible overlay)
					// so the user can try again after the error.
					if (fragment.mPositiveButton != null && fragment.mNegativeButton != null) {
						fragment.mPositiveButton.setEnabled(true);
						fragment.mNegativeButton.setEnabled(true);
					}
					AnimationHelper.fadeOutFast(fragment.mLoadingOverlay);
					DialogHelper.showError(fragment.getActivity(), e.getMessage());
				}
			}
			// Sent outside the validity check, so listeners hear of the new NodeBalancer even if
			// this fragment is no longer valid.
			if (result != null) {
				mBroadcastManager.sendBroadcast(new Intent(Broadcast.ACTION_NODEBALANCER_CHANGED));
			}
		}
	}
	
	/**
	 * Shared by the positive button and the buy menu item; nothing is created until the user
	 * confirms, and the hourly wording is used for metered accounts.
	 */
	private void createNodeBalancer() {
		int messageId;

		if (accountIsMetered()) {
			messageId = R.string.confirm_nodebalancer_purchase_hourly;
		} else {
			messageId = R.string.confirm_nodebalancer_purchase;
		}
		
		
		new AlertDialog.Builder(getActivity()).setTitle(R.string.confirm_purchase_title).setMessage(messageId)
			.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Both buttons are disabled so a second purchase cannot start while this one
					// runs; they are re-enabled only on failure.
					if (mPositiveButton != null && mNegativeButton != null) {
						mPositiveButton.setEnabled(false);
						mNegativeButton.setEnabled(false);
					}
					AnimationHelper.fadeInFast(mLoadingOverlay);
					int dataCenterId = ((DataCenter) mDataCenterSpinner.getSelectedItem()).DATACENTERID;
					// For a metered account the hidden spinner's position does not matter, since
					// getPaymentTerm returns 0 for it.
					int paymentTerm = getPaymentTerm(mPaymentSpinner.getSelectedItemPosition());
					new CreateNodeBalancerTask(AddNodeBalancerFragment.this, dataCenterId, paymentTerm).run();
				}
			}).setNegativeButton(R.string.dialog_btn_cancel, null).show();
	}
	
	private boolean accountIsMetered() {
		return billingMethod.equals(METERED);
	}
	
	/**
	 * Maps a payment spinner position to the term sent to the API: metered gives 0; otherwise
	 * position 1 gives 12, 2 gives 24, and 0 or any other value, including INVALID_POSITION, gives
	 * 1.
	 */
	private int getPaymentTerm(int position) {
		int ret;
		
		if (accountIsMetered()) {
			ret = 0;
		} else {
			switch (position) {
			case 1:
				ret = 12;
				break;
			case 2:
				ret = 24;
				break;
			default:
				ret = 1;
			}
		}
		
		return ret;
	}
}
