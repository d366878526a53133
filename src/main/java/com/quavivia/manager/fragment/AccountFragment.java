/*
 * Shows the account balance and transfer usage, and lets the user pay the balance or update the
 * card. onViewCreated shows the loading overlay, wires both buttons and starts GetAccountTask.
 * Each task fetches through the API client in exceptionalLabor; in onComplete, once the fragment
 * passes isCallerValid, it hides the overlay and either updates the views or shows the exception
 * message in an error dialog. Updating the card opens a dialog on tablets and a separate activity
 * otherwise.
 */
package com.quavivia.manager.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.quavivia.manager.BaseTask;
import com.quavivia.manager.Datastore;
import com.quavivia.manager.R;
import com.quavivia.manager.activity.UpdateCardActivity;
import com.quavivia.manager.animation.AnimationHelper;
import com.quavivia.manager.animation.MeterAnimation;
import com.quavivia.manager.model.Account;
import com.quavivia.manager.util.DialogHelper;
import com.quavivia.manager.util.TextFormatHelper;
import com.obvorix.linode.LinodeException;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class AccountFragment extends RoboFragment {

	@Inject
	private Datastore mDatastore;

	@InjectView(R.id.account_meter)
	private ProgressBar mMeter;

	@InjectView(R.id.account_balance)
	private TextView mBalanceView;

	@InjectView(R.id.credit_indicator)
	private View mCreditIndicator;

	@InjectView(R.id.pay_balance_button)
	private View mPayBalanceButton;

	@InjectView(R.id.usage_stats)
	private TextView mUsageStats;

	@InjectView(R.id.update_cc_button)
	private View mUpdateCardButton;

	@InjectView(R.id.loading_overlay)
	private View mLoadingOverlay;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.account, container, false);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		// Called first because RoboFragment fills the @InjectView fields there, and the listeners
		// below use those views.
		super.onViewCreated(v, savedInstanceState);

		// Covers the content until GetAccountTask completes and fades it out.
		mLoadingOverlay.setVisibility(View.VISIBLE);

		// Pay Balance Button logic
		mPayBalanceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getActivity()).setTitle(R.string.confirm_payment).setMessage(R.string.confirm_payment_message).setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The overlay is shown again while the payment runs, and PayBalanceTask
						// fades it out on completion.
						AnimationHelper.fadeInFast(mLoadingOverlay);
						new PayBalanceTask(AccountFragment.this).run();
					}
				}).setNegativeButton(R.string.dialog_btn_cancel, null).show();
			}
		});


		// Update card button logic
		mUpdateCardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getResources().getBoolean(R.bool.is_tablet)) {
					UpdateCardFragment updateCardDialog = new UpdateCardFragment();
					updateCardDialog.show(getFragmentManager(), "dialog");
				}
				else {
					startActivity(new Intent(getActivity(), UpdateCardActivity.class));
				}
			}
		});

		// Load the account asynchronously
		new GetAccountTask(this).run();
	}

	/**
	 * Static, so the task holds no implicit reference to the fragment; it gets the fragment back
	 * as a parameter in onComplete.
	 */
	private static class PayBalanceTask extends BaseTask<AccountFragment, Double> {

		public PayBalanceTask(AccountFragment fragment) {
			super(fragment, fragment.getActivity());
		}

		@Override
		protected Double exceptionalLabor() throws LinodeException {

			return mApiClient.payBalance();
		}

		@Override
		protected void onComplete(AccountFragment fragment, Double result, LinodeException exception) {
			if (isCallerValid(fragment)) {

				AnimationHelper.fadeOutFast(fragment.mLoadingOverlay);

				if (result != null) {
					// Only a positive amount paid counts as a payment: the balance is then shown
					// as zero in green and the pay button fades out. Zero or a negative amount
					// changes nothing beyond hiding the overlay.
					if (result > 0) {
						Toast.makeText(fragment.getActivity(), R.string.balance_paid, Toast.LENGTH_SHORT).show();
						fragment.mBalanceView.setText(TextFormatHelper.formatToDollarString(0L));
						AnimationHelper.fadeOutFast(fragment.mPayBalanceButton);
						fragment.mBalanceView.setTextColor(fragment.getResources().getColor(R.color.text_color_green));
					}
				}
				else {
					// A null result is treated as failure, and the exception's message is shown.
					DialogHelper.showError(fragment.getActivity(), exception.getMessage());
				}
			}
		}
	}

	private static class GetAccountTask extends BaseTask<AccountFragment, Account> {

		public GetAccountTask(AccountFragment fragment) {
			super(fragment, fragment.getActivity());
		}

		@Override
		protected Account exceptionalLabor() throws LinodeException {
			return mApiClient.getAccount();
		}

		@Override
		protected void onComplete(AccountFragment fragment, Account result, LinodeException exception) {

			if (isCallerValid(fragment)) {

				AnimationHelper.fadeOutFast(fragment.mLoadingOverlay);

				if (result != null) {

					Resources res = fragment.getResources();

					// Zero or negative means nothing is owed, and the absolute value is shown in
					// green. A balance of -12.50 displays as 12.50 with the credit indicator,
					// while exactly 0 hides the indicator.
					if (result.BALANCE <= 0) {

						result.BALANCE = Math.abs(result.BALANCE);
						fragment.mBalanceView.setTextColor(res.getColor(R.color.text_color_green));
						AnimationHelper.fadeOutFast(fragment.mPayBalanceButton);

						if (result.BALANCE > 0) {
							AnimationHelper.fadeInFast(fragment.mCreditIndicator);
						}
						else {
							AnimationHelper.fadeOutFast(fragment.mCreditIndicator);
						}
					}
					else {
						// A positive balance is owed, so it shows red text, hides the credit
						// indicator and shows the pay button.
						fragment.mBalanceView.setTextColor(res.getColor(R.color.text_color_red));
						AnimationHelper.fadeOutFast(fragment.mCreditIndicator);
						AnimationHelper.fadeInFast(fragment.mPayBalanceButton);
					}

					fragment.mBalanceView.setText(TextFormatHelper.formatToDollarString(result.BALANCE));

					// The arguments are used, remaining and pool; 50 used of a 200 pool gives 50,
					// 150, 200.
					fragment.mUsageStats.setText(
							fragment.getString(R.string.usage_stats, result.TRANSFER_USED, result.TRANSFER_POOL - result.TRANSFER_USED, result.TRANSFER_POOL));

					// The cast keeps the fraction in the ratio: 50 of 200 gives 0.25, which
					// MeterAnimation scales to the meter's maximum.
					fragment.mMeter.startAnimation(new MeterAnimation(fragment.mMeter, (float) result.TRANSFER_USED / result.TRANSFER_POOL));
				}
				else {
					DialogHelper.showError(fragment.getActivity(), exception.getMessage());
				}
			}
		}
	}
}
