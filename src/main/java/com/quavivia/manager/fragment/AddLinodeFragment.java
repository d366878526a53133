/*
 * Builds a purchase form for a new Linode, made of data center, distribution, plan, payment term
 * and root password, and creates the server through the API. Plans, data centers, distributions
 * and the billing method come from the injected Datastore in onCreate, before setUpView fills the
 * spinners. Changing the plan or payment term runs GetTotalTask for a price estimate. On metered
 * accounts, the payment controls and total are hidden instead. Buying goes through
 * confirmLinodeCreation: it checks the password rules and asks for confirmation, then createLinode
 * locks the form and runs CreateLinodeTask. That task closes the form on success or restores it
 * with an error.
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
import com.quavivia.manager.model.Distribution;
import com.quavivia.manager.model.LinodePlan;
import com.quavivia.manager.util.DialogHelper;
import com.quavivia.manager.widget.SimpleSpinnerAdapter;
import com.obvorix.linode.LinodeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class AddLinodeFragment extends BaseResponsiveDialogFragment
        implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * Billing method value that marks the account as metered; it is compared against the value
     * read from the Datastore.
     */
    private static final String METERED = "metered";

    // Linode root password regex patterns.
    private static final Pattern PASSWORD_PATTERN = Pattern.compile(
            "^[a-zA-Z0-9\\[\\]!\"#\\$%&'\\(\\)\\*\\+,\\./:;\\?@\\\\\\^_`\\{\\|\\}~\\-]+$");
    private static final Pattern CLASS_UPPERCASE = Pattern.compile("[A-Z]");
    private static final Pattern CLASS_LOWERCASE = Pattern.compile("[a-z]");
    private static final Pattern CLASS_NUMERIC = Pattern.compile("\\d");
    /**
     * Same character set as the bracket expression in PASSWORD_PATTERN, so a password that passes
     * the full match can only contain letters, digits or these punctuation marks.
     */
    private static final Pattern CLASS_PUNCTUATION = Pattern.compile(
            "[\\[\\]!\"#\\$%&'\\(\\)\\*\\+,\\./:;\\?@\\\\\\^_`\\{\\|\\}~\\-]");

    private Spinner mDataCenterSpinner;
    private Spinner mDistributionSpinner;
    private Spinner mPlanSpinner;
    private Spinner mPaymentSpinner;
    private TextView mPaymentTv;
    private TextView mLinodeTotalTv;
    private TextView mRootPassField;
    private TextView mTotalView;
    private View mLoadingOverlay;
    private View mCostProgress;
    private FrameLayout mTotalCostFl;
    /**
     * Labels from the payment_options array; their positions are turned into term values by
     * getPaymentTerm.
     */
    private List<String> mPaymentOptions;
    private List<LinodePlan> mLinodePlans;

    @Inject
    private Datastore mDatastore;

    /**
     * Read once in onCreate; accountIsMetered depends on it, so it must be set before setUpView
     * runs.
     */
    private String billingMethod;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On phones the options menu carries the buy action; on tablets the dialog's positive
        // button does.
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            setHasOptionsMenu(true);
        }

        billingMethod = mDatastore.getBillingMethod();
        mLinodePlans = mDatastore.getLinodePlans();
        mPaymentOptions = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.payment_options)));
        // On a metered account every loaded plan gets its metered flag set before the plan spinner
        // adapter is built from the same list.
        if (accountIsMetered()) {
            for (LinodePlan linodePlan : mLinodePlans) {
                linodePlan.metered = true;
            }
        }
    }

    @Override
    protected void setUpView(ViewGroup view) {
        mPlanSpinner = (Spinner) view.findViewById(R.id.plan_spinner);
        mPaymentSpinner = (Spinner) view.findViewById(R.id.payment_spinner);
        mDataCenterSpinner = (Spinner) view.findViewById(R.id.data_center_spinner);
        mDistributionSpinner = (Spinner) view.findViewById(R.id.distribution_spinner);
        mPaymentTv = (TextView) view.findViewById(R.id.payment_tv);
        mLinodeTotalTv = (TextView) view.findViewById(R.id.linode_total_tv);
        mRootPassField = (TextView) view.findViewById(R.id.root_password_field);
        mTotalView = (TextView) view.findViewById(R.id.total_cost_label);
        mLoadingOverlay = view.findViewById(R.id.loading_overlay);
        mCostProgress = view.findViewById(R.id.cost_progress);
        mTotalCostFl = (FrameLayout) view.findViewById(R.id.total_cost_fl);

        // Both the plan spinner and the payment spinner use this fragment as listener, so a change
        // in either one runs onItemSelected.
        mPlanSpinner.setAdapter(new SimpleSpinnerAdapter(getActivity(), mLinodePlans, 2));
        mPlanSpinner.setOnItemSelectedListener(this);

        mDataCenterSpinner.setAdapter(new SimpleSpinnerAdapter(getActivity(), mDatastore.getDataCenters()));
        mDistributionSpinner.setAdapter(new SimpleSpinnerAdapter(getActivity(), mDatastore.getDistributions()));

        // Metered accounts never get a payment adapter, so the payment spinner keeps
        // INVALID_POSITION; the estimate is then skipped, and getPaymentTerm falls through to 0 at
        // purchase time.
        if (accountIsMetered()) {
            mPaymentTv.setVisibility(View.GONE);
            mPaymentSpinner.setVisibility(View.GONE);
            mLinodeTotalTv.setVisibility(View.GONE);
            mTotalCostFl.setVisibility(View.GONE);
        } else {
            mPaymentSpinner.setAdapter(new SimpleSpinnerAdapter(getActivity(), mPaymentOptions));
            mPaymentSpinner.setOnItemSelectedListener(this);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.add_linode;
    }

    @Override
    protected String getDialogTitle() {
        return getString(R.string.add_linode);
    }

    @Override
    protected void onPositiveClick() {
        confirmLinodeCreation();
    }

    /**
     * Reads both spinners' current values, whichever one fired, and asks for a new estimate only
     * when a plan and a payment position both exist. The total is hidden and the progress
     * indicator shown until GetTotalTask finishes.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int paymentPos = mPaymentSpinner.getSelectedItemPosition();
        LinodePlan plan = (LinodePlan) mPlanSpinner.getSelectedItem();
        if (plan != null && paymentPos != AdapterView.INVALID_POSITION) {
            mTotalView.setVisibility(View.INVISIBLE);
            mCostProgress.setVisibility(View.VISIBLE);
            new GetTotalTask(this, getPaymentTerm(paymentPos), plan).run();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /* ---- Menu and dialog callbacks ---- */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.purchase_confirm_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_buy) {
            confirmLinodeCreation();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getPositiveButtonResId() {
        return R.string.dialog_btn_buy;
    }

    /* ---- High-level helpers ---- */

    private boolean accountIsMetered() {
        return billingMethod.equals(METERED);
    }

    /**
     * Validates the root password and asks the user to confirm before creating a Linode.
     */
    private void confirmLinodeCreation() {
        // Checks run in order: an empty field gets an inline error, a rule-breaking password gets
        // an explanatory dialog, and only a valid one reaches the purchase confirmation. The
        // confirmation text names hourly billing on metered accounts.
        mRootPassField.setError(null);

        if (mRootPassField.getText().length() == 0) {
            mRootPassField.setError(getString(R.string.password_error));
            mRootPassField.requestFocus();
        } else if (!isRootPasswordValid(mRootPassField.getText().toString())) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.invalid_root_password)
                    .setMessage(R.string.root_password_description)
                    .setPositiveButton(R.string.dialog_btn_ok, null)
                    .show();
        } else {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.confirm_purchase_title)
                    .setMessage(accountIsMetered() ? R.string.confirm_linode_purchase_hourly : R.string.confirm_linode_purchase)
                    .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            createLinode();
                        }
                    })
                    .setNegativeButton(R.string.dialog_btn_cancel, null)
                    .show();
        }
    }

    /**
     * Copies the current spinner selections and password into the task at call time. The buttons
     * are disabled and the overlay faded in first, so a second purchase cannot start while one is
     * pending.
     */
    private void createLinode() {
        AnimationHelper.hideKeyboard(getActivity(), mRootPassField);
        if (mPositiveButton != null && mNegativeButton != null) {
            mPositiveButton.setEnabled(false);
            mNegativeButton.setEnabled(false);
        }
        AnimationHelper.fadeInFast(mLoadingOverlay);
        new CreateLinodeTask(this,
                (DataCenter) mDataCenterSpinner.getSelectedItem(),
                (LinodePlan) mPlanSpinner.getSelectedItem(),
                getPaymentTerm(mPaymentSpinner.getSelectedItemPosition()),
                (Distribution) mDistributionSpinner.getSelectedItem(),
                mRootPassField.getText().toString()).run();
    }

    /**
     * The length and character-set check runs first, so the class counts only ever see allowed
     * characters.
     */
    private boolean isRootPasswordValid(String password) {
        // Verify that the password is not too short, nor too long, and that all characters are valid.
        if (password.length() < 6 || password.length() > 255 || !PASSWORD_PATTERN.matcher(password).matches()) {
            return false;
        }

        // Verify that the password meets the "at least 2 character classes" requirement.
        int classesRepresented = 0;
        if (CLASS_LOWERCASE.matcher(password).find()) classesRepresented++;
        if (CLASS_UPPERCASE.matcher(password).find()) classesRepresented++;
        if (CLASS_NUMERIC.matcher(password).find()) classesRepresented++;
        if (CLASS_PUNCTUATION.matcher(password).find()) classesRepresented++;
        // Each class counts once, however many characters of it appear: "abcdefg" scores 1 and is
        // rejected, while "abcdef7" scores 2 and passes.
        if (classesRepresented < 2) {
            return false;
        }

        return true;
    }

    /**
     * Maps payment spinner positions to the term sent to the API: position 0 gives 1, position 1
     * gives 12 and position 2 gives 24. Any other position, including INVALID_POSITION on metered
     * accounts, gives 0.
     */
    private int getPaymentTerm(int positionId) {
        switch (positionId) {
            case 0:
                return 1;
            case 1:
                return 12;
            case 2:
                return 24;
            default:
                return 0;
        }
    }

    /* ---- Tasks ---- */

    private static class GetTotalTask extends BaseTask<AddLinodeFragment, String> {
        private int mPaymentTerm;
        private int mPlanId;

        public GetTotalTask(AddLinodeFragment fragment, int paymentTerm, LinodePlan plan) {
            super(fragment, fragment.getActivity());
            this.mPaymentTerm = paymentTerm;
            this.mPlanId = plan.PLANID;
        }

        @Override
        protected String exceptionalLabor() throws LinodeException {
            return mApiClient.getNewLinodeEstimate(mPaymentTerm, mPlanId);
        }

        @Override
        protected void onComplete(AddLinodeFragment fragment, String result, LinodeException e) {
            // On a null result the total stays hidden from onItemSelected, but the progress
            // indicator is faded out either way, so it never spins forever.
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
     * Carries the chosen data center, plan, term, distribution and password to the API call off
     * the UI thread.
     */
    private static class CreateLinodeTask extends BaseTask<AddLinodeFragment, Boolean> {
        private DataCenter mDataCenter;
        private LinodePlan mLinodePlan;
        private int mPaymentTerm;
        private Distribution mDistribution;
        private String mRootPass;

        public CreateLinodeTask(
                AddLinodeFragment fragment, DataCenter dataCenter, LinodePlan plan, int paymentTerm, Distribution distribution, String rootPass) {
            super(fragment, fragment.getActivity());
            this.mDataCenter = dataCenter;
            this.mLinodePlan = plan;
            this.mPaymentTerm = paymentTerm;
            this.mDistribution = distribution;
            this.mRootPass = rootPass;
        }

        @Override
        protected Boolean exceptionalLabor() throws LinodeException {
            // Returns true once the call finishes, so a non-null result in onComplete means the
            // Linode was created.
            mApiClient.createLinode(mDataCenter, mLinodePlan, mPaymentTerm, mDistribution, mRootPass);
            return true;
        }

        @Override
        protected void onComplete(AddLinodeFragment fragment, Boolean result, LinodeException e) {
            if (isCallerValid(fragment)) {
                if (result != null) {
                    if (fragment.getDialog() != null) {
                        fragment.getDialog().dismiss();
                    } else {
                        fragment.getActivity().finish();
                    }
                } else {
                    // A null result means failure: the form is unlocked and the exception's
                    // message shown, leaving the entered values in place for a retry.
                    if (fragment.mPositiveButton != null && fragment.mNegativeButton != null) {
                        fragment.mPositiveButton.setEnabled(true);
                        fragment.mNegativeButton.setEnabled(true);
                    }
                    AnimationHelper.fadeOutFast(fragment.mLoadingOverlay);
                    DialogHelper.showError(fragment.getActivity(), e.getMessage());
                }
            }

            // Sent after the UI handling but outside the caller check, so listeners hear about the
            // new Linode even when this fragment is gone.
            if (result != null) {
                mBroadcastManager.sendBroadcast(new Intent(Broadcast.ACTION_LINODE_CHANGED));
            }
        }
    }
}
