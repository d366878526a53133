/*
 * Edits a Linode's label and group, or deletes it, from a form shown as a dialog or inside a
 * screen. Label and group come from the arguments at first, and from the saved state when the
 * fragment is recreated. Done, from the neutral button or the menu item, runs updateLinode. It
 * checks the label, locks the controls, shows the overlay and starts UpdateLinodeTask. Delete,
 * from the positive button or the layout's own button, asks for confirmation first and then starts
 * DeleteTask. On success each task broadcasts ACTION_LINODE_CHANGED or ACTION_LINODE_DELETED with
 * the ID. On failure it unlocks the controls, clears mTaskRunning and shows the error.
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

import com.google.inject.Inject;
import com.quavivia.manager.BaseTask;
import com.quavivia.manager.Datastore;
import com.quavivia.manager.R;
import com.quavivia.manager.animation.AnimationHelper;
import com.quavivia.manager.constant.Broadcast;
import com.quavivia.manager.util.DialogHelper;
import com.obvorix.linode.LinodeException;

public class LinodeEditFragment extends BaseResponsiveDialogFragment {

	public static final String EXTRA_LINODE_ID = "LinodeEditFragment.LinodeId";
	public static final String EXTRA_LABEL = "LinodeEditFragment.Label";
	public static final String EXTRA_GROUP = "LinodeEditFragment.Group";

	@Inject
	private Datastore mDatastore;

	private EditText mLabelField;
	private EditText mGroupField;

	private Button mNeutralButton;

	private View mLoadingOverlay;

	private int mLinodeId;
	private String mLabel;
	private String mGroup;
	/**
	 * Set while an update or delete is in flight. onOptionsItemSelected checks it so a second Done
	 * from the menu starts no new update.
	 */
	private boolean mTaskRunning = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the ID is always read from the arguments. Label and group are taken from whichever
		// bundle is chosen below.
		mLinodeId = getArguments().getInt(EXTRA_LINODE_ID);
		Bundle restoreState;
		// The saved state wins over the arguments, so text typed before a configuration change
		// survives it. onSaveInstanceState writes the same two keys. A missing key gives an empty
		// string.
		if (savedInstanceState != null) {
			restoreState = savedInstanceState;
		} else {
			restoreState = getArguments();
		}
		if (restoreState != null) {
			mLabel = restoreState.containsKey(EXTRA_LABEL) ? restoreState
					.getString(EXTRA_LABEL) : "";
			mGroup = restoreState.containsKey(EXTRA_GROUP) ? restoreState
					.getString(EXTRA_GROUP) : "";
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog dialog = (AlertDialog) super
				.onCreateDialog(savedInstanceState);
		// A null listener is given here, and the real one is attached in onStart. A listener set
		// through setButton would close the dialog on every click, even when the label check
		// fails.
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL,
				getString(R.string.dialog_btn_done), (DialogInterface.OnClickListener) null);
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		AlertDialog dialog = (AlertDialog) getDialog();
		if (dialog != null) {
			// AlertDialog.getButton returns the button only after the dialog has been shown, which
			// is why this happens in onStart and not in onCreateDialog.
			mNeutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
			if (mNeutralButton != null) {
				mNeutralButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						updateLinode();
					}
				});
			}
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.linode_edit;
	}

	@Override
	protected String getDialogTitle() {
		return getString(R.string.edit_linode);
	}

	@Override
	protected int getPositiveButtonResId() {
		// The positive dialog button is labelled Delete and goes through the same confirmation as
		// the layout's delete button.
		return R.string.dialog_btn_delete;
	}

	@Override
	protected void onPositiveClick() {
		confirmDeleteLinode();
	}

	@Override
	protected void setUpView(ViewGroup view) {
		mLabelField = (EditText) view.findViewById(R.id.label_edit_text);
		mGroupField = (EditText) view.findViewById(R.id.group_edit_text);
		mLoadingOverlay = view.findViewById(R.id.loading_overlay);
		mLabelField.setText(mLabel);
		mGroupField.setText(mGroup);

		View deleteButton = view.findViewById(R.id.delete_linode_button);
		boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
		// The in-layout delete button is hidden on tablets and wired to the confirmation
		// everywhere else.
		if (isTablet) {
			deleteButton.setVisibility(View.GONE);
		} else {
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					confirmDeleteLinode();
				}
			});
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves what is currently in the fields, not mLabel and mGroup, so unsaved edits are kept.
		// This needs setUpView to have run first.
		outState.putString(EXTRA_LABEL, mLabelField.getText().toString());
		outState.putString(EXTRA_GROUP, mGroupField.getText().toString());
		super.onSaveInstanceState(outState);
	}

	private static class DeleteTask extends BaseTask<LinodeEditFragment, Boolean> {

		private final int mLinodeId;

		public DeleteTask(LinodeEditFragment fragment, int linodeId) {
			super(fragment, fragment.getActivity());
			mLinodeId = linodeId;
		}

		@Override
		protected Boolean exceptionalLabor() throws LinodeException {
			mApiClient.deleteLinode(mLinodeId);
			return true;
		}

		@Override
		protected void onComplete(LinodeEditFragment fragment, Boolean result, LinodeException ex) {
			// On success the broadcast goes out whether or not the fragment is still valid, and
			// the overlay and disabled buttons are left as they are. Only the failure path checks
			// isCallerValid before touching the views.
			if (result != null) {
				Intent intent = new Intent(Broadcast.ACTION_LINODE_DELETED)
						.putExtra(Broadcast.EXTRA_LINODE_ID, mLinodeId);
				mBroadcastManager.sendBroadcast(intent);
			} else if (isCallerValid(fragment)) {
				fragment.mTaskRunning = false;
				fragment.mLoadingOverlay.setVisibility(View.INVISIBLE);
				// mPositiveButton is non-null only when the base class is showing a dialog, so the
				// buttons are re-enabled only in that mode.
				if (fragment.mPositiveButton != null) {
					fragment.setDialogButtonsEnabled(true);
				}
				DialogHelper.showError(fragment.getActivity(), ex.getMessage());
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.edit_confirm_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean result = false;
		if (R.id.menu_done == id) {
			// The item counts as handled even when an update is already running. The click is then
			// simply swallowed.
			if (!mTaskRunning) {
				updateLinode();
			}
			result = true;
		}
		return result;
	}

	private void updateLinode() {
		// Only an empty label is rejected. A label of spaces passes and is sent as typed.
		if (mLabelField.length() == 0) {
			mLabelField.setError("Please enter a label.");
		} else {
			mLabelField.setError(null);
			String label = mLabelField.getText().toString();
			String group = mGroupField.getText().toString();
			// In dialog mode the buttons are disabled before the task starts, so Done or Delete
			// cannot be pressed again until onComplete re-enables them after a failure.
			if (mPositiveButton != null) {
				setDialogButtonsEnabled(false);
			}
			AnimationHelper.fadeInFast(mLoadingOverlay);
			mTaskRunning = true;
			new UpdateLinodeTask(this, mLinodeId, label, group).run();
		}
	}

	/**
	 * Carries the ID, label and group captured when Done was pressed, so later edits to the fields
	 * do not change what is sent.
	 */
	private static class UpdateLinodeTask extends BaseTask<LinodeEditFragment, Boolean> {

		private int mLinodeId;
		private String mLabel;
		private String mGroup;

		public UpdateLinodeTask(LinodeEditFragment fragment, int linodeId, String label, String group) {
			super(fragment, fragment.getActivity());
			mLinodeId = linodeId;
			mLabel = label;
			mGroup = group;
		}

		@Override
		protected Boolean exceptionalLabor() throws LinodeException {
			mApiClient.updateLinode(mLinodeId, mLabel, mGroup);
			return true;
		}

		@Override
		protected void onComplete(LinodeEditFragment fragment, Boolean result, LinodeException ex) {
			if (result != null) {
				Intent intent = new Intent(Broadcast.ACTION_LINODE_CHANGED)
						.putExtra(Broadcast.EXTRA_LINODE_ID, mLinodeId);
				mBroadcastManager.sendBroadcast(intent);
			} else if (isCallerValid(fragment)) {
				fragment.mTaskRunning = false;
				fragment.mLoadingOverlay.setVisibility(View.INVISIBLE);
				if (fragment.mPositiveButton != null) {
					fragment.setDialogButtonsEnabled(true);
				}
				DialogHelper.showError(fragment.getActivity(), ex.getMessage());
			}
		}
	}

	/**
	 * Opens a separate confirmation dialog. Nothing is locked and no request is sent until OK is
	 * pressed, and Cancel leaves the form untouched.
	 */
	private void confirmDeleteLinode() {
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.confirm_delete)
				.setMessage(R.string.confirm_delete_linode)
				.setNegativeButton(R.string.dialog_btn_cancel, null)
				.setPositiveButton(R.string.dialog_btn_ok,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mPositiveButton != null) {
							setDialogButtonsEnabled(false);
						}
						AnimationHelper.fadeIn(mLoadingOverlay);
						mTaskRunning = true;
						new DeleteTask(LinodeEditFragment.this,
								mLinodeId).run();
					}
				})
				.show();
	}

	@Override
	protected void setDialogButtonsEnabled(boolean enabled) {
		super.setDialogButtonsEnabled(enabled);
		// Extends the base behaviour to the neutral Done button. That button is found only in
		// onStart, so this relies on onStart having run.
		mNeutralButton.setEnabled(enabled);
	}
}
