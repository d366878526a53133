/*
 * Edits an existing DNS domain and can delete it. onCreate loads the domain's values from saved
 * state, or from the arguments built by createArgs, and setUpView fills the form: master domains
 * show the SOA email and a status spinner, other domains show a master IP list instead. The Done
 * button or menu item validates the form and starts UpdateDomainTask, and delete requests go
 * through a confirmation before DeleteDomainTask runs. Each task copies the fragment's id and
 * field values, calls the API client, and in onComplete either closes the screen or restores the
 * form and shows the error. On success it also sends a local broadcast.
 */
package com.quavivia.manager.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.quavivia.manager.BaseTask;
import com.quavivia.manager.R;
import com.quavivia.manager.animation.AnimationHelper;
import com.quavivia.manager.constant.Broadcast;
import com.quavivia.manager.model.Domain;
import com.quavivia.manager.util.DialogHelper;
import com.quavivia.manager.widget.SimpleSpinnerAdapter;
import com.obvorix.linode.LinodeException;

public class DnsEditFragment extends BaseResponsiveDialogFragment {
	/**
	 * createArgs and onSaveInstanceState write these keys, and onCreate reads them back from
	 * either bundle.
	 */
	private static final String EXTRA_ID = "DnsEditFragment.Id";
	private static final String EXTRA_DOMAIN = "DnsEditFragment.Domain";
	private static final String EXTRA_SOA = "DnsEditFragment.Soa";
	private static final String EXTRA_STATUS = "DnsEditFragment.Status";
	private static final String EXTRA_GROUP = "DnsEditFragment.Group";
	private static final String EXTRA_IS_MASTER = "DnsEditFragment.IsMaster";
	private static final String EXTRA_MASTERS = "DnsEditFragment.Masters";

	private View mLoadingOverlay;
	private EditText mDomainField;
	private EditText mSoaEmailField;
	private Spinner mStatusSpinner;
	private EditText mMastersField;
	private EditText mDisplayGroupField;
	private Button mNeutralButton;

	private int mId;
	private String mDefaultDomain;
	private String mDefaultSoa;
	private int mDefaultStatus;
	private String mDefaultGroup;
	private boolean mIsMaster;
	private String mDefaultMasters;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Saved state takes priority, so edits in progress survive recreation instead of being
		// reset to the original arguments.
		Bundle source = savedInstanceState != null ? savedInstanceState : getArguments();
		mId = source.getInt(EXTRA_ID);
		mDefaultDomain = source.getString(EXTRA_DOMAIN);
		mDefaultSoa = source.getString(EXTRA_SOA);
		mDefaultStatus = source.getInt(EXTRA_STATUS);
		mDefaultGroup = source.getString(EXTRA_GROUP);
		mIsMaster = source.getBoolean(EXTRA_IS_MASTER);
		mDefaultMasters = source.getString(EXTRA_MASTERS).replaceAll("\\s*;\\s*", "\n").trim();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(EXTRA_ID, mId);
		outState.putString(EXTRA_DOMAIN, mDomainField.getText().toString());
		outState.putString(EXTRA_SOA, mSoaEmailField.getText().toString());
		// Status 3 is saved unchanged because the spinner then holds the error list, whose
		// position is not a status. Otherwise the selected position is the status number.
		outState.putInt(EXTRA_STATUS, mDefaultStatus == 3 ? 3 : mStatusSpinner.getSelectedItemPosition());
		outState.putString(EXTRA_GROUP, mDisplayGroupField.getText().toString());
		outState.putBoolean(EXTRA_IS_MASTER, mIsMaster);
		outState.putString(EXTRA_MASTERS, mMastersField.getText().toString());
		
		super.onSaveInstanceState(outState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog dialog = (AlertDialog)super.onCreateDialog(savedInstanceState);
		// The null listener is replaced in onStart, so the button's click never goes through the
		// dialog's own handler.
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.dialog_btn_done), (DialogInterface.OnClickListener)null);
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Overriding the neutral button's default behavior ensures that it won't dismiss the dialog
		final AlertDialog dialog = (AlertDialog)getDialog();
		if (dialog != null) {
			mNeutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
			if (mNeutralButton != null) {
				mNeutralButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						updateDomain();
					}
				});
			}
		}
	}

	/**
	 * Builds the argument bundle that onCreate expects, under the same keys that saved state uses.
	 */
	public static Bundle createArgs(Domain domain) {
		Bundle args = new Bundle();
		args.putInt(EXTRA_ID, domain.DOMAINID);
		args.putString(EXTRA_DOMAIN, domain.DOMAIN);
		args.putString(EXTRA_SOA, domain.SOA_EMAIL);
		args.putInt(EXTRA_STATUS, domain.STATUS);
		args.putString(EXTRA_GROUP, domain.LPM_DISPLAYGROUP);
		args.putBoolean(EXTRA_IS_MASTER, domain.isMaster());
		args.putString(EXTRA_MASTERS, domain.MASTER_IPS);
		
		return args;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.edit_confirm_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == R.id.menu_done) {
			// A visible overlay means an update or delete is running, so a second Done tap is
			// ignored.
			if (mLoadingOverlay.getVisibility() != View.VISIBLE) {
				updateDomain();
			}
		}
		else {
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.dns_edit;
	}

	@Override
	protected void setUpView(ViewGroup view) {
		mLoadingOverlay = view.findViewById(R.id.loading_overlay);
		mDomainField = (EditText)view.findViewById(R.id.domain_field);
		mSoaEmailField = (EditText)view.findViewById(R.id.domain_soa_field);
		mStatusSpinner = (Spinner)view.findViewById(R.id.domain_status_spinner);
		mMastersField = (EditText)view.findViewById(R.id.masters_field);
		mDisplayGroupField = (EditText)view.findViewById(R.id.display_group_field);

		View deleteDomainButton = view.findViewById(R.id.delete_domain_button);
		
		// On tablets this in-form button is hidden, and delete stays reachable through the
		// positive button (onPositiveClick).
		if (getResources().getBoolean(R.bool.is_tablet)) {
			deleteDomainButton.setVisibility(View.GONE);
		}
		else {
			deleteDomainButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDeleteDomain();
				}
			});
		}

		mDomainField.setText(mDefaultDomain);
		mDisplayGroupField.setText(mDefaultGroup);
		
		// Master domains edit SOA email and status, and other domains edit only their master IPs,
		// which is why validation depends on mIsMaster.
		if (mIsMaster) {
			mSoaEmailField.setText(mDefaultSoa);

			// Status 3 is the error status, which the user can't change
			if (mDefaultStatus == 3) {
				mStatusSpinner.setAdapter(new SimpleSpinnerAdapter(getActivity(), getResources().getStringArray(R.array.domain_error_statuses)));
				mStatusSpinner.setEnabled(false);
			}
			else {
				mStatusSpinner.setAdapter(new SimpleSpinnerAdapter(getActivity(), getResources().getStringArray(R.array.domain_statuses)));
				// A spinner position equals a status value, e.g. status 1 selects the second
				// entry.
				mStatusSpinner.setSelection(mDefaultStatus);
			}
		}
		else {
			view.findViewById(R.id.domain_soa_label).setVisibility(View.GONE);
			mSoaEmailField.setVisibility(View.GONE);
			
			view.findViewById(R.id.domain_status_label).setVisibility(View.GONE);
			mStatusSpinner.setVisibility(View.GONE);
			
			view.findViewById(R.id.masters_label).setVisibility(View.VISIBLE);
			mMastersField.setVisibility(View.VISIBLE);
			mMastersField.setText(mDefaultMasters);
		}
	}

	@Override
	protected String getDialogTitle() {
		return getString(R.string.edit_domain);
	}

	@Override
	protected void onPositiveClick() {
		confirmDeleteDomain();
	}

	@Override
	protected int getPositiveButtonResId() {
		return R.string.dialog_btn_delete;
	}

	/**
	 * Old errors are cleared first. Then the first failing check, in the order domain, SOA for
	 * masters, masters list for others, marks its field, takes focus and stops before any request
	 * is sent.
	 */
	private void updateDomain() {
		mDomainField.setError(null);
		mSoaEmailField.setError(null);
		mMastersField.setError(null);

		if (mDomainField.length() == 0) {
			mDomainField.setError("Please enter a domain.");
			mDomainField.requestFocus();
		}
		else if (mIsMaster && mSoaEmailField.length() == 0) {
			mSoaEmailField.setError("Please enter an email address.");
			mSoaEmailField.requestFocus();
		}
		else if (!mIsMaster && mMastersField.length() == 0) {
			mMastersField.setError("Please enter at least one IP address.");
			mMastersField.requestFocus();
		}
		else {
			AnimationHelper.fadeInFast(mLoadingOverlay);
			AnimationHelper.hideKeyboard(getActivity(), mDomainField);
			
			// A null positive button means the dialog buttons are not in use, so they are left
			// alone.
			if (mPositiveButton != null) {
				setDialogButtonsEnabled(false);
			}
			new UpdateDomainTask(this).run();
		}
	}

	private void confirmDeleteDomain() {
		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.confirm_delete)
		.setMessage(R.string.confirm_delete_domain)
		.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mLoadingOverlay.setVisibility(View.VISIBLE);
				// Only the overlay is shown here, and DeleteDomainTask hides it again if the call
				// fails.
				new DeleteDomainTask(DnsEditFragment.this).run();
			}
		})
		.setNegativeButton(R.string.dialog_btn_cancel, null)
		.show();
	}

	@Override
	protected void setDialogButtonsEnabled(boolean enabled) {
		super.setDialogButtonsEnabled(enabled);
		// Also toggles the Done button, so it cannot start a second update while one is running.
		mNeutralButton.setEnabled(enabled);
	}

	/**
	 * The constructor copies all form values on the calling thread, so exceptionalLabor never
	 * reads the views.
	 */
	private static class UpdateDomainTask extends BaseTask<DnsEditFragment, Boolean> {
		private int mId;
		private String mDomain;
		private String mSoaEmail;
		private int mStatus;
		private String mMasters;
		private String mDisplayGroup;

		public UpdateDomainTask(DnsEditFragment fragment) {
			super(fragment, fragment.getActivity());

			mId = fragment.mId;
			mDomain = fragment.mDomainField.getText().toString();
			mSoaEmail = fragment.mSoaEmailField.getText().toString();
			if (fragment.mDefaultStatus == 3) {
				// The status -1 is sent when the domain is in error status 3, in place of a
				// spinner position.
				mStatus = -1;
			}
			else {
				mStatus = fragment.mStatusSpinner.getSelectedItemPosition();
			}
			mMasters = fragment.mMastersField.getText().toString().replace('\n', ';');
			mDisplayGroup = fragment.mDisplayGroupField.getText().toString();
		}

		@Override
		protected Boolean exceptionalLabor() throws LinodeException {
			mApiClient.updateDomain(mId, mDomain, mSoaEmail, mStatus, mMasters, mDisplayGroup);
			
			// onComplete treats any non-null result as success, and a null result as failure with
			// an exception set.
			return true;
		}

		@Override
		protected void onComplete(DnsEditFragment fragment, Boolean result, LinodeException exception) {
			// The fragment's views are touched only when isCallerValid accepts it. On success the
			// dialog closes, or the host activity finishes when the fragment is shown without a
			// dialog.
			if (isCallerValid(fragment)) {
				if (result != null) {
					if (fragment.getDialog() != null) {
						fragment.getDialog().dismiss();
					}
					else {
						fragment.getActivity().finish();
					}
				}
				else {
					// On failure the overlay is hidden and the buttons are re-enabled, so the user
					// can correct the form and retry.
					AnimationHelper.fadeOutFast(fragment.mLoadingOverlay);
					if (fragment.mPositiveButton != null) {
						fragment.setDialogButtonsEnabled(true);
					}
					DialogHelper.showError(fragment.getActivity(), exception.getMessage());
				}
			}
			
			// The broadcast does not depend on isCallerValid, so listeners learn of the change
			// even if this screen has gone.
			if (result != null) {
				Intent intent = new Intent(Broadcast.ACTION_DNS_CHANGED);
				intent.putExtra(Broadcast.EXTRA_DNS_ID, mId);
				mBroadcastManager.sendBroadcast(intent);
			}
		}
	}

	private static class DeleteDomainTask extends BaseTask<DnsEditFragment, Boolean> {
		/**
		 * The id is copied at construction, matching UpdateDomainTask, so the background call
		 * needs no fragment access.
		 */
		private int mDnsId;
		
		public DeleteDomainTask(DnsEditFragment fragment) {
			super(fragment, fragment.getActivity());
			mDnsId = fragment.mId;
		}

		@Override
		protected Boolean exceptionalLabor() throws LinodeException {
			mApiClient.deleteDomain(mDnsId);
			return true;
		}

		@Override
		protected void onComplete(DnsEditFragment fragment, Boolean result, LinodeException exception) {
			if (isCallerValid(fragment)) {
				// This uses the same success and failure handling as UpdateDomainTask, with the
				// branches in the opposite order.
				if (result == null) {
					AnimationHelper.fadeOutFast(fragment.mLoadingOverlay);
					if (fragment.mPositiveButton != null) {
						fragment.setDialogButtonsEnabled(true);
					}
					DialogHelper.showError(fragment.getActivity(), exception.getMessage());
				}
				else {
					if (fragment.getDialog() != null) {
						fragment.getDialog().dismiss();
					}
					else {
						fragment.getActivity().finish();
					}
				}
			}
			
			// The deleted domain's id goes out whether or not the fragment is still valid, so
			// other screens can drop it.
			if (result != null) {
				Intent intent = new Intent(Broadcast.ACTION_DNS_DELETED);
				intent.putExtra(Broadcast.EXTRA_DNS_ID, mDnsId);
				mBroadcastManager.sendBroadcast(intent);
			}
		}
	}
}
