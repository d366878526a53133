/*
 * Lets the user submit a new card number and expiry month and year through the API. setUpView
 * fills the month spinner from a resource array and the year spinner with fifteen years starting
 * at the current one. saveChanges runs from either the Done menu item or the positive button. It
 * checks only that a number was entered, locks the form and runs UpdateCardTask, whose onComplete
 * closes the dialog or activity on success, or unlocks the form and shows the error.
 */
package com.quavivia.manager.fragment;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavivia.manager.BaseTask;
import com.quavivia.manager.R;
import com.quavivia.manager.animation.AnimationHelper;
import com.quavivia.manager.util.DialogHelper;
import com.quavivia.manager.widget.SimpleSpinnerAdapter;
import com.obvorix.linode.LinodeException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class UpdateCardFragment extends BaseResponsiveDialogFragment {
    private View mLoadingOverlay;
    private TextView mNumberField;
    private Spinner mMonthSpinner;
    private Spinner mYearSpinner;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit_confirm_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks the Done item as handled; other items go to the superclass.
        if (item.getItemId() == R.id.menu_done) {
            saveChanges();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.update_credit_card;
    }

    @Override
    protected void setUpView(ViewGroup view) {
        mLoadingOverlay = view.findViewById(R.id.loading_overlay);
        mNumberField = (TextView) view.findViewById(R.id.cc_number_field);
        mMonthSpinner = (Spinner) view.findViewById(R.id.month_spinner);
        mYearSpinner = (Spinner) view.findViewById(R.id.year_spinner);

        mMonthSpinner.setAdapter(new SimpleSpinnerAdapter(getActivity(), getResources().getStringArray(R.array.months)));

        List<Integer> years = new ArrayList<>();
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        // These are fifteen consecutive years from the current one, so spinner position i always
        // means current year plus i, which saveChanges relies on.
        for (int i = 0; i < 15; i++)
            years.add(currentYear + i);
        mYearSpinner.setAdapter(new SimpleSpinnerAdapter(getActivity(), years));
    }

    @Override
    protected String getDialogTitle() {
        return getString(R.string.update_card_title);
    }

    @Override
    protected void onPositiveClick() {
        saveChanges();
    }

    private void saveChanges() {
        if (mNumberField.length() == 0) {
            mNumberField.setError("Please enter a card number.");
            mNumberField.requestFocus();
            return;
        }
        mNumberField.setError(null);

        AnimationHelper.fadeInFast(mLoadingOverlay);
        AnimationHelper.hideKeyboard(getActivity(), mNumberField);

        // The buttons are disabled only when both exist, and onComplete re-enables them on
        // failure.
        if (mPositiveButton != null && mNegativeButton != null) {
            mPositiveButton.setEnabled(false);
            mNegativeButton.setEnabled(false);
        }

        String ccNumber = mNumberField.getText().toString();
        // Spinner positions are zero-based, so the first month (position 0) is sent as 1.
        int month = mMonthSpinner.getSelectedItemPosition() + 1;
        // Two-digit year; the spinner starts at the current year
        int year = Calendar.getInstance().get(Calendar.YEAR) % 100 + mYearSpinner.getSelectedItemPosition();
        // Example: if the current year ends in 30 and the third entry (position 2) is chosen, the
        // year sent is 32.
        new UpdateCardTask(this, ccNumber, month, year).run();
    }

    /**
     * Sends the card details. The API call returns nothing, so true marks success, and a thrown
     * LinodeException leaves the result null.
     */
    private static class UpdateCardTask extends BaseTask<UpdateCardFragment, Boolean> {
        private final String mNumber;
        private final int mMonth;
        private final int mYear;

        public UpdateCardTask(UpdateCardFragment fragment, String number, int month, int year) {
            super(fragment, fragment.getActivity());
            mNumber = number;
            mMonth = month;
            mYear = year;
        }

        @Override
        protected Boolean exceptionalLabor() throws LinodeException {
            mApiClient.updateCreditCard(mNumber, mMonth, mYear);
            return true;
        }

        @Override
        protected void onComplete(UpdateCardFragment fragment, Boolean result, LinodeException e) {
            // No broadcast is sent, and all completion work is UI that is skipped when the
            // fragment is no longer valid.
            if (isCallerValid(fragment)) {
                if (result != null) {
                    if (fragment.getDialog() != null) {
                        fragment.getDialog().dismiss();
                    } else {
                        fragment.getActivity().finish();
                    }
                } else {
                    // Failure reverses the lock from saveChanges and shows the API error message.
                    // The entered values stay in place for another try.
                    AnimationHelper.fadeOutFast(fragment.mLoadingOverlay);
                    if (fragment.mPositiveButton != null) {
                        fragment.mPositiveButton.setEnabled(true);
                        fragment.mNegativeButton.setEnabled(true);
                    }
                    DialogHelper.showError(fragment.getActivity(), e.getMessage());
                }
            }
        }
    }
}
