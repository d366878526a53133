package com.quavivia.manager.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quavivia.manager.R;

import roboguice.fragment.RoboDialogFragment;

/**
 * A form that is a dialog when shown with show() (tablets) and a page when added to an activity's
 * container (phones). As a dialog it has the title, the form, a positive button that runs
 * onPositiveClick() and a cancel button; as a page it has an options menu instead of buttons.
 */
public abstract class BaseResponsiveDialogFragment extends RoboDialogFragment
		implements View.OnClickListener {

	/**
	 * The dialog's buttons, set in onStart. Both stay null when the fragment is not a dialog.
	 */
	protected Button mPositiveButton;
	/**
	 * This field is set together with mPositiveButton in onStart.
	 */
	protected Button mNegativeButton;

	protected abstract int getLayoutId();

	/**
	 * Called once with the inflated form, whether it is shown as a dialog or as a page.
	 */
	protected abstract void setUpView(ViewGroup view);

	protected abstract String getDialogTitle();

	protected abstract void onPositiveClick();

	protected int getPositiveButtonResId() {
		// Forms that do not name their own action confirm with the same word as the page's
		// done menu item.
		return R.string.dialog_btn_done;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getShowsDialog() is settled by super.onCreate: false when added to a container.
		if (!getShowsDialog()) {
			// As a page, the options menu takes the place of the dialog's buttons.
			setHasOptionsMenu(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// As a dialog the form is the dialog's own view, built in onCreateDialog.
		if (getShowsDialog()) {
			return super.onCreateView(inflater, container, savedInstanceState);
		}
		ViewGroup view = (ViewGroup) inflater.inflate(getLayoutId(), container, false);
		setUpView(view);
		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Passing no parent is fine because the dialog supplies one. setUpView runs here rather
		// than in onCreateView, so it runs once in either mode.
		ViewGroup view = (ViewGroup) getActivity().getLayoutInflater().inflate(getLayoutId(), null);
		setUpView(view);
		// The positive listener is attached in onStart, so that its click does not dismiss the
		// dialog; cancel keeps the dismissing default.
		return new AlertDialog.Builder(getActivity())
				.setTitle(getDialogTitle())
				.setView(view)
				.setPositiveButton(getPositiveButtonResId(), null)
				.setNegativeButton(R.string.dialog_btn_cancel, null)
				.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The dialog is shown by super.onStart, so its buttons exist from here on.
		AlertDialog dialog = (AlertDialog) getDialog();
		// getDialog() is null when the fragment is shown as a page.
		if (dialog != null) {
			mPositiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			mNegativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			// This replaces the builder's handler. A positive click now leaves the dialog open,
			// and the subclass dismisses it when its work is done.
			mPositiveButton.setOnClickListener(this);
		}
	}

	/**
	 * The positive button's click.
	 */
	@Override
	public void onClick(View view) {
		// Only the positive button has this listener, so the view is never checked.
		onPositiveClick();
	}

	/**
	 * Only for the dialog form: callers check mPositiveButton for null first.
	 */
	protected void setDialogButtonsEnabled(boolean enabled) {
		// If the fragment is not a dialog, both buttons are null and this throws
		// NullPointerException.
		mPositiveButton.setEnabled(enabled);
		mNegativeButton.setEnabled(enabled);
	}
}
