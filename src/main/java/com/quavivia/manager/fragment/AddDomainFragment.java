/*
 * Collects a new DNS domain's name, type, and either an SOA email or master IP addresses, then
 * creates the domain through the API in a background task. The form works as a dialog or as a full
 * screen. Saving can start from the options menu's done item or from the dialog's positive button,
 * and both paths go through saveDomain. saveDomain validates the fields, shows the loading overlay
 * and locks the buttons before starting CreateDomainTask. On success the task broadcasts a DNS
 * change and closes the form; on failure it restores the form and shows the error.
 */
package com.quavivia.manager.fragment;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavivia.manager.BaseTask;
import com.quavivia.manager.R;
import com.quavivia.manager.animation.AnimationHelper;
import com.quavivia.manager.constant.Broadcast;
import com.quavivia.manager.util.DialogHelper;
import com.quavivia.manager.widget.SimpleSpinnerAdapter;
import com.obvorix.linode.LinodeException;

public class AddDomainFragment extends BaseResponsiveDialogFragment {

    private TextView mDomainField;
    private Spinner mDomainTypeSpinner;
    private TextView mSoaField;
    private TextView mMastersField;
    private View mLoadingOverlay;
    private TextView mSoaLabel;
    private TextView mMastersLabel;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit_confirm_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menu_done) {
            saveDomain();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.add_domain;
    }

    @Override
    protected void setUpView(ViewGroup view) {
        mLoadingOverlay = view.findViewById(R.id.loading_overlay);
        mDomainField = (TextView) view.findViewById(R.id.domain_field);
        mSoaLabel = (TextView) view.findViewById(R.id.soa_label);
        mSoaField = (TextView) view.findViewById(R.id.soa_field);
        mMastersLabel = (TextView) view.findViewById(R.id.masters_label);
        mMastersField = (TextView) view.findViewById(R.id.masters_field);
        mDomainTypeSpinner = (Spinner) view.findViewById(R.id.domain_type_spinner);

        // The adapter is filled from the domain_types array, so spinner positions follow that
        // array's order, and position 0 and position 1 drive the field visibility and type mapping
        // below.
        mDomainTypeSpinner.setAdapter(new SimpleSpinnerAdapter(getActivity(), getResources().getStringArray(
                R.array.domain_types)));
        mDomainTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 shows only the SOA email row and position 1 shows only the masters
                // row; any other position hides both.
                mSoaLabel.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                mSoaField.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                mMastersLabel.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
                mMastersField.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    protected String getDialogTitle() {
        return getString(R.string.add_domain);
    }

    @Override
    protected void onPositiveClick() {
        saveDomain();
    }

    /**
     * Runs the checks in order and stops at the first failing field, so only one error and one
     * focus request happen per attempt. Only when every check passes does it start
     * CreateDomainTask.
     */
    private void saveDomain() {
        // Errors left from an earlier attempt are cleared first, so a field that is now valid does
        // not keep its old message.
        mDomainField.setError(null);
        mSoaField.setError(null);
        mMastersField.setError(null);

        if (mDomainField.length() == 0) {
            mDomainField.setError("Please enter a domain.");
            mDomainField.requestFocus();
        } else if (mDomainTypeSpinner.getSelectedItemPosition() == 0 && mSoaField.length() == 0) {
            mSoaField.setError("Please enter an email address.");
            mSoaField.requestFocus();
        } else if (mDomainTypeSpinner.getSelectedItemPosition() == 1 && mMastersField.length() == 0) {
            mMastersField.setError("Please enter at least one IP address.");
            mMastersField.requestFocus();
        } else {
            String domain = mDomainField.getText().toString();
            String soaEmail = mSoaField.getText().toString();
            String masterIps = mMastersField.getText().toString().replace('\n', ';');
            // Any position other than 0 is sent as "slave", matching the rule that position 1
            // requires masters.
            String type = mDomainTypeSpinner.getSelectedItemPosition() == 0 ? "master" : "slave";
            AnimationHelper.fadeIn(mLoadingOverlay);
            AnimationHelper.hideKeyboard(getActivity(), mDomainField);
            // The negative button is enabled and disabled together with the positive one, so only
            // the positive is checked for null; the task turns both back on after a failure.
            if (mPositiveButton != null) {
                mPositiveButton.setEnabled(false);
                mNegativeButton.setEnabled(false);
            }
            new CreateDomainTask(this, domain, soaEmail, masterIps, type).run();
        }
    }

    /**
     * Holds the form values copied at submit time, so edits made while the request runs do not
     * change what is sent.
     */
    private static class CreateDomainTask extends BaseTask<AddDomainFragment, Boolean> {
        private String mDomain;
        private String mSoaEmail;
        private String mMasterIps;
        private String mType;

        public CreateDomainTask(AddDomainFragment fragment, String domain, String soaEmail, String masterIps,
                                String type) {
            super(fragment, fragment.getActivity());
            this.mDomain = domain;
            this.mSoaEmail = soaEmail;
            this.mMasterIps = masterIps;
            this.mType = type;
        }

        @Override
        protected Boolean exceptionalLabor() throws LinodeException {
            // Returns true once the call finishes, so a non-null result in onComplete means the
            // domain was created.
            mApiClient.createDomain(mDomain, mSoaEmail, mMasterIps, mType);
            return true;
        }

        @Override
        protected void onComplete(AddDomainFragment fragment, Boolean result, LinodeException e) {
            // The broadcast is sent before the caller check, so listeners learn of the new domain
            // even if this fragment is no longer valid.
            if (result != null) {
                mBroadcastManager.sendBroadcast(new Intent(Broadcast.ACTION_DNS_CHANGED));
            }

            if (isCallerValid(fragment)) {
                if (result != null) {
                    // When no dialog exists, the fragment fills its own activity, so that activity
                    // is finished instead.
                    if (fragment.getDialog() != null) {
                        fragment.getDialog().dismiss();
                    } else {
                        fragment.getActivity().finish();
                    }
                } else {
                    // A null result is a failure: the overlay is hidden and the buttons are
                    // re-enabled so the user can correct the input and retry, and the exception's
                    // message is then shown.
                    fragment.mLoadingOverlay.setVisibility(View.INVISIBLE);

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
