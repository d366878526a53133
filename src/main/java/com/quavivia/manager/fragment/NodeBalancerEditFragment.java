/*
 * Edits one NodeBalancer's label and connection throttle, and can delete it, either as a dialog or
 * inside a hosting activity. Arguments, or saved state after recreation, seed the fields. Done,
 * from the neutral button or the menu, validates the fields and starts UpdateNodeBalancerTask.
 * Every delete path asks for confirmation first and then starts DeleteNodeBalancerTask. Each task
 * sets mTaskRunning when it is built. When a task succeeds it closes the dialog or finishes the
 * activity and broadcasts a local changed or deleted event with the id. When it fails it restores
 * the UI and shows the error.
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

import com.quavivia.manager.BaseTask;
import com.quavivia.manager.R;
import com.quavivia.manager.animation.AnimationHelper;
import com.quavivia.manager.constant.Broadcast;
import com.quavivia.manager.util.DialogHelper;
import com.quavivia.manager.util.TextFormatHelper;
import com.obvorix.linode.LinodeException;

public class NodeBalancerEditFragment extends BaseResponsiveDialogFragment {
	public static final String EXTRA_ID = "NodeBalancerEditFragment.Id";
	public static final String EXTRA_LABEL = "NodeBalancerEditFragment.Label";
	public static final String EXTRA_CONN_THROTTLE = "NodeBalancerEditFragment.ConnectionThrottle";

	/**
	 * The id and the default label and throttle are read once in onCreate and then copied into the
	 * fields by setUpView.
	 */
	private int mId, mDefaultThrottle;
	private String mDefaultLabel;
	private EditText mLabelField, mThrottleField;
	private View mLoadingOverlay;
	private Button mNeutralButton;

	// protection flags
	private boolean mTaskRunning;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state wins over the arguments, so text typed before recreation is kept.
		// Bundle.getInt returns 0 for an absent key.
		Bundle args = (savedInstanceState != null) ? savedInstanceState : getArguments();
		mId = args.getInt(EXTRA_ID);
		mDefaultLabel = args.getString(EXTRA_LABEL);
		mDefaultThrottle = args.getInt(EXTRA_CONN_THROTTLE);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog dialog = (AlertDialog) super.onCreateDialog(savedInstanceState);
		// The null listener only creates the button. onStart attaches the real click handler once
		// the button exists.
		dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.dialog_btn_done), (DialogInterface.OnClickListener) null);
		return dialog;				
	}

	@Override
	public void onStart() {
		super.onStart();
		
		AlertDialog dialog = (AlertDialog) getDialog();
		if (dialog != null) {
			// The button can only be fetched after the dialog is built. A plain View listener
			// replaces the dialog's own click handling, so the dialog is not dismissed
			// automatically and stays open to show validation errors.
			mNeutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
			if (mNeutralButton != null) {
				mNeutralButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						updateNodeBalancer();
					}
				});
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(EXTRA_ID, mId);
		outState.putString(EXTRA_LABEL, mLabelField.getText().toString());
		// An empty throttle field is left out; the field restores its own empty text, which the
		// save check still reports.
		if (mThrottleField.length() > 0) {
			outState.putInt(EXTRA_CONN_THROTTLE, TextFormatHelper.parseDigits(mThrottleField.getText().toString()));
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.edit_confirm_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		if (item.getItemId() == R.id.menu_done) {
			// A Done from the menu is ignored while an update or delete is running, so it cannot
			// start a second request.
			if (!mTaskRunning)
				updateNodeBalancer();
			handled = true;
		}
		else
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.nb_edit;
	}

	@Override
	protected void setUpView(ViewGroup view) {
		mLabelField = (EditText) view.findViewById(R.id.nb_label_field);
		mThrottleField = (EditText) view.findViewById(R.id.nb_conn_throttle_field);
		mLoadingOverlay = view.findViewById(R.id.loading_overlay);

		mLabelField.setText(mDefaultLabel);
		// The throttle is shown as plain decimal text, for example 5 becomes "5".
		mThrottleField.setText(Integer.toString(mDefaultThrottle));

		View deleteButton = view.findViewById(R.id.delete_nodebalancer_button);
		// On tablets the delete button in the layout is hidden. Deletion is still reached through
		// onPositiveClick, which leads to the same confirmation.
		if (getResources().getBoolean(R.bool.is_tablet)) {
			deleteButton.setVisibility(View.GONE);
		}
		else {
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDeleteNodeBalancer();
				}	
			});
		}
	}

	@Override
	protected String getDialogTitle() {
		return getString(R.string.edit_nodebalancer);
	}

	@Override
	protected void onPositiveClick() {
		// The positive button is labelled Delete by getPositiveButtonResId, so it opens the delete
		// confirmation rather than saving.
		confirmDeleteNodeBalancer();
	}

	@Override
	protected int getPositiveButtonResId() {
		return R.string.dialog_btn_delete;
	}

	private void updateNodeBalancer() {
		// Errors from the last attempt are cleared first, so only the current problem is shown.
		mLabelField.setError(null);
		mThrottleField.setError(null);

		// The label is checked before the throttle. Only the first empty field gets an error and
		// focus, and no request is sent.
		if (mLabelField.length() == 0) {
			mLabelField.setError("Please enter a label.");
			mLabelField.requestFocus();
		}
		else if (mThrottleField.length() == 0) {
			mThrottleField.setError("Please enter a connection throttle.");
			mThrottleField.requestFocus();
		}
		else {
			AnimationHelper.fadeInFast(mLoadingOverlay);
			AnimationHelper.hideKeyboard(getActivity(), mThrottleField);
			// Buttons are toggled only when the base class has a positive button, because
			// setDialogButtonsEnabled also touches mNeutralButton.
			if (mPositiveButton != null)
				setDialogButtonsEnabled(false);
			new UpdateNodeBalancerTask(this).run();
		}
	}

	private void confirmDeleteNodeBalancer() {
		// Nothing happens until the user presses OK. Cancel just closes this confirmation and
		// leaves the edit screen unchanged.
		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.confirm_delete)
		.setMessage(R.string.confirm_delete_nodebalancer)
		.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The OK path locks the UI the same way as an update: it shows the overlay, hides
				// the keyboard and disables the buttons.
				AnimationHelper.fadeInFast(mLoadingOverlay);
				AnimationHelper.hideKeyboard(getActivity(), mThrottleField);
				if (mPositiveButton != null)
					setDialogButtonsEnabled(false);
				new DeleteNodeBalancerTask(NodeBalancerEditFragment.this, mId).run();
			}
		})
		.setNegativeButton(R.string.dialog_btn_cancel, null)
		.show();
	}

	@Override
	protected void setDialogButtonsEnabled(boolean enabled) {
		super.setDialogButtonsEnabled(enabled);
		// The neutral Done button is enabled and disabled together with the base class buttons, so
		// Done cannot be pressed during a request.
		mNeutralButton.setEnabled(enabled);
	}

	private static class UpdateNodeBalancerTask extends BaseTask<NodeBalancerEditFragment, Boolean> {
		private int mId;
		private String mLabel;
		private int mThrottle;

		/**
		 * The id, label and throttle are copied when the task is built, so edits made while the
		 * request runs do not change what is sent.
		 */
		public UpdateNodeBalancerTask(NodeBalancerEditFragment fragment) {
			super(fragment, fragment.getActivity());
			mId = fragment.mId;
			fragment.mTaskRunning = true;
			mLabel = fragment.mLabelField.getText().toString();
			mThrottle = TextFormatHelper.parseDigits(fragment.mThrottleField.getText().toString());
		}

		@Override
		protected Boolean exceptionalLabor() throws LinodeException {
			mApiClient.updateNodeBalancer(mId, mLabel, mThrottle);
			// onComplete treats any non-null result as success.
			return true;
		}

		@Override
		protected void onComplete(NodeBalancerEditFragment fragment, Boolean result, LinodeException e) {
			// The UI is only touched while the fragment is still a valid caller. The broadcast
			// further down does not depend on this check.
			if (isCallerValid(fragment)) {
				if (result != null) {
					// With a dialog, success dismisses it. Without one, the fragment is hosted in
					// an activity, and that activity is finished.
					if (fragment.getDialog() != null)
						fragment.getDialog().dismiss();
					else
						fragment.getActivity().finish();
				}
				else {
					AnimationHelper.fadeOutFast(fragment.mLoadingOverlay);
					if (fragment.mPositiveButton != null)
						fragment.setDialogButtonsEnabled(true);
					DialogHelper.showError(fragment.getActivity(), e.getMessage());
				}
				// mTaskRunning is cleared only inside the validity check. This re-enables the menu
				// Done path.
				fragment.mTaskRunning = false;
			}

			// Listeners are told about a successful update even if the fragment has gone away. The
			// list fragment reloads its data when it receives this event.
			if (result != null) {
				Intent intent = new Intent(Broadcast.ACTION_NODEBALANCER_CHANGED);
				intent.putExtra(Broadcast.EXTRA_NODEBALANCER_ID, mId);
				mBroadcastManager.sendBroadcast(intent);
			}
		}
	}

	private static class DeleteNodeBalancerTask extends BaseTask<NodeBalancerEditFragment, Boolean> {
		private int mNodeBalancerId;

		/**
		 * The id is passed in rather than read from the fragment. Both delete paths supply mId.
		 */
		public DeleteNodeBalancerTask(NodeBalancerEditFragment fragment, int nodeBalancerId) {
			super(fragment, fragment.getActivity());
			fragment.mTaskRunning = true;
			mNodeBalancerId = nodeBalancerId;
		}

		@Override
		protected Boolean exceptionalLabor() throws LinodeException {
			mApiClient.deleteNodeBalancer(mNodeBalancerId);
			return true;
		}

		@Override
		protected void onComplete(NodeBalancerEditFragment fragment, Boolean result, LinodeException e) {
			if (isCallerValid(fragment)) {
				if (result != null) {
					if (fragment.getDialog() != null)
						fragment.getDialog().dismiss();
					else
						fragment.getActivity().finish();
				}
				else {
					AnimationHelper.fadeOutFast(fragment.mLoadingOverlay);
					if (fragment.mPositiveButton != null)
						fragment.setDialogButtonsEnabled(true);
					DialogHelper.showError(fragment.getActivity(), e.getMessage());
				}
				fragment.mTaskRunning = false;
			}

			// The list fragment removes the matching row locally when it receives this event.
			if (result != null) {
				Intent intent = new Intent(Broadcast.ACTION_NODEBALANCER_DELETED);
				intent.putExtra(Broadcast.EXTRA_NODEBALANCER_ID, mNodeBalancerId);
				mBroadcastManager.sendBroadcast(intent);
			}
		}
	}
}
