/*
 * Shows a form for adding or editing one DNS record of a domain, with fields chosen by record
 * type, and sends it to the API in the background. onCreate reads the type and either a
 * JSON-encoded existing record or a bare domain id. setUpView inflates the type's field layout,
 * and fields that layout lacks stay null; later methods test those nulls to know which values
 * apply. Saving runs isFormDataValid, then saveRecord, which reads the views into a ResourceTask.
 * The task's onComplete broadcasts the change and then either closes the form or restores it and
 * shows the error.
 */
package com.quavivia.manager.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.quavivia.manager.BaseTask;
import com.quavivia.manager.R;
import com.quavivia.manager.animation.AnimationHelper;
import com.quavivia.manager.constant.Broadcast;
import com.quavivia.manager.model.DomainResource;
import com.quavivia.manager.util.DialogHelper;
import com.quavivia.manager.util.TextFormatHelper;
import com.quavivia.manager.widget.SimpleSpinnerAdapter;
import com.obvorix.linode.LinodeException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DomainRecordFragment extends BaseResponsiveDialogFragment {

    public static final String EXTRA_RESOURCE = "DomainRecordFragment.Resource";
    public static final String EXTRA_TYPE = "DomainRecordFragment.Type";
    public static final String EXTRA_DOMAIN_ID = "DomainRecordFragment.DomainId";
    /**
     * Compiled once and shared by every instance; an address must be four dot-separated digit
     * groups, such as 10.0.0.1.
     */
    private static final Pattern ADDRESS_PATTERN = Pattern.compile("^(\\d+\\.){3}\\d+$");
    /**
     * Splits a trailing "._label" suffix from a record name; "_sip._tcp" gives group 1 "_sip", and
     * the reluctant quantifier does not change this because the match is anchored at the end.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("^(.*)\\._[a-zA-Z0-9]+?$");
    /**
     * Spinner position maps to TTL seconds, so this order must match the entries of
     * R.array.ttl_values; for example, position 2 is 3600.
     */
    private static final List<Integer> TTL_VALUES = new ArrayList<Integer>();

    static {
        // Position 0 also serves as the fallback for TTLs that are not in this list.
        TTL_VALUES.add(0);
        TTL_VALUES.add(300);
        TTL_VALUES.add(3600);
        TTL_VALUES.add(14400);
        TTL_VALUES.add(28800);
        TTL_VALUES.add(57600);
        TTL_VALUES.add(86400);
        TTL_VALUES.add(172800);
        TTL_VALUES.add(345600);
        TTL_VALUES.add(604800);
        TTL_VALUES.add(1209600);
        TTL_VALUES.add(2419200);
    }

    private Gson mGson = new Gson();
    private String mType;
    /**
     * Stays -1 only when neither a resource nor EXTRA_DOMAIN_ID is supplied.
     */
    private int mDomainId = -1;
    /**
     * Non-null means the form is editing this record; null means it is creating a new one.
     */
    private DomainResource mResource;

    private View mLoadingOverlay;
    private TextView mNameField;
    private TextView mTargetField;
    private Spinner mTtlSpinner;
    /**
     * The priority, port, weight and protocol views exist only for the types whose layouts contain
     * them, and stay null otherwise.
     */
    private TextView mPriorityField;
    private TextView mPortField;
    private TextView mWeightField;
    private Spinner mProtocolSpinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mType = args.getString(EXTRA_TYPE);
        // A JSON resource switches the form to edit mode, and the domain id is then taken from the
        // record itself rather than from the arguments.
        String json = args.getString(EXTRA_RESOURCE);
        if (json != null) {
            mResource = mGson.fromJson(json, DomainResource.class);
            mDomainId = mResource.DOMAINID;
        } else {
            mDomainId = args.getInt(EXTRA_DOMAIN_ID, -1);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit_confirm_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_done) {
            saveRecord();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.domain_record_edit;
    }

    @Override
    protected void setUpView(ViewGroup view) {
        mLoadingOverlay = view.findViewById(R.id.loading_overlay);
        ViewGroup fieldsWrapper = (ViewGroup) view.findViewById(R.id.record_fields_wrapper);
        // Each case below inflates into the same wrapper, so the record name, target and TTL views
        // found after the switch must exist in every type's layout.
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate the appropriate layout in to the fields wrapper and initialize
        // all views accordingly.
        switch (DomainResource.getTypeOrder(mType)) {
            case 2: // A/AAAA
                inflater.inflate(R.layout.domain_record_fields_aaaa, fieldsWrapper);
                break;
            case 0: // NS
                inflater.inflate(R.layout.domain_record_fields_ns, fieldsWrapper);
                break;
            case 1: // MX
                inflater.inflate(R.layout.domain_record_fields_mx, fieldsWrapper);
                mPriorityField = (TextView) fieldsWrapper.findViewById(R.id.priority_field);
                break;
            case 4: // CNAME
                inflater.inflate(R.layout.domain_record_fields_cname, fieldsWrapper);
                break;
            case 3: // TXT
                inflater.inflate(R.layout.domain_record_fields_txt, fieldsWrapper);
                break;
            case 5: // SRV
                inflater.inflate(R.layout.domain_record_fields_srv, fieldsWrapper);
                mProtocolSpinner = (Spinner) fieldsWrapper.findViewById(R.id.protocol_spinner);
                mPriorityField = (TextView) fieldsWrapper.findViewById(R.id.priority_field);
                mWeightField = (TextView) fieldsWrapper.findViewById(R.id.weight_field);
                mPortField = (TextView) fieldsWrapper.findViewById(R.id.port_field);
                mProtocolSpinner.setAdapter(new SimpleSpinnerAdapter(getActivity(),
                        getResources().getStringArray(R.array.srv_protocols)));
                break;
        }
        // Looked up after the switch so it resolves inside whichever type layout was just
        // inflated.
        mNameField = (TextView) fieldsWrapper.findViewById(R.id.record_name_field);
        mTargetField = (TextView) fieldsWrapper.findViewById(R.id.record_target_field);

        // Set up TTL spinner
        mTtlSpinner = (Spinner) fieldsWrapper.findViewById(R.id.ttl_spinner);
        mTtlSpinner.setAdapter(new SimpleSpinnerAdapter(getActivity(),
                getResources().getStringArray(R.array.ttl_values)));

        if (mResource != null) { // Editing an existing resource
            populateData();
        } else { // Creating a new resource
            populateDefaults();
        }
    }

    /**
     * Populate the existing resource data to the appropriate views and select the
     * right indexes in spinners
     */
    private void populateData() {
        mTargetField.setText(mResource.TARGET);
        if (mPriorityField != null) {
            mPriorityField.setText(Integer.toString(mResource.getPriority()));
        }
        // Only the SRV layout has all three of these views, so this branch handles SRV names,
        // whose stored NAME carries the protocol suffix that NAME_PATTERN removes for display.
        if (mProtocolSpinner != null && mWeightField != null && mPortField != null) {
            Matcher matcher = NAME_PATTERN.matcher(mResource.NAME);
            if (matcher.matches()) {
                mNameField.setText(matcher.group(1));
            } else {
                mNameField.setText(mResource.NAME);
            }
            mProtocolSpinner.setSelection(getProtocolPosition(mResource.PROTOCOL));
            mWeightField.setText(Integer.toString(mResource.getWeight()));
            mPortField.setText(Integer.toString(mResource.getPort()));
        } else {
            mNameField.setText(mResource.NAME);
        }
        // An unlisted TTL selects position 0 through getTtlPosition.
        mTtlSpinner.setSelection(getTtlPosition(mResource.TTL_SEC));
    }

    /**
     * Populate the views with default values determined by the type of resource
     * we're creating.
     */
    private void populateDefaults() {
        if (mPriorityField != null) {
            mPriorityField.setText(Integer.toString(10));
        }
        if (mProtocolSpinner != null && mWeightField != null && mPortField != null) {
            // Position 2 is also what getProtocolPosition returns for an unknown protocol.
            mProtocolSpinner.setSelection(2);
            mWeightField.setText(Integer.toString(5));
            mPortField.setText(Integer.toString(80));
        }
    }

    @Override
    protected String getDialogTitle() {
        // A and AAAA records share one combined title
        String type = mType;
        if ("A".equals(type) || "AAAA".equals(type)) {
            type = "A/AAAA";
        }
        return mResource == null ? getString(R.string.add_resource, type)
                : getString(R.string.edit_resource, type);
    }

    @Override
    protected void onPositiveClick() {
        saveRecord();
    }

    private void saveRecord() {
        if (!isFormDataValid()) {
            return;
        }
        // A null resource id tells the API call to create a record instead of updating one.
        Integer resourceId = mResource != null ? mResource.RESOURCEID : null;
        String name = mNameField.getText().toString();
        String target = mTargetField.getText().toString();
        // Converts the spinner position back to seconds through the same list that getTtlPosition
        // uses.
        int ttl = TTL_VALUES.get(mTtlSpinner.getSelectedItemPosition());
        Integer priority = null;
        Integer port = null;
        Integer weight = null;
        String protocol = null;
        // These values stay null for types whose layout lacks the field, so the API receives null
        // for them; for MX and SRV, isFormDataValid has already checked each field's range before
        // it is parsed here.
        if (mPriorityField != null) {
            priority = Integer.parseInt(mPriorityField.getText().toString());
        }
        if (mPortField != null) {
            port = Integer.parseInt(mPortField.getText().toString());
        }
        if (mWeightField != null) {
            weight = Integer.parseInt(mWeightField.getText().toString());
        }
        if (mProtocolSpinner != null) {
            // Lowercased to match the stored form, so "TCP" is sent as "tcp".
            protocol = ((String) mProtocolSpinner.getSelectedItem()).toLowerCase();
        }

        AnimationHelper.hideKeyboard(getActivity(), mTargetField);
        mLoadingOverlay.setVisibility(View.VISIBLE);
        // The dialog buttons may not exist when the form is not shown as a dialog; while they do,
        // they are disabled so no second save can start before the task completes.
        if (mPositiveButton != null) {
            mPositiveButton.setEnabled(false);
            mNegativeButton.setEnabled(false);
        }
        new ResourceTask(this, mDomainId, resourceId, mType, name, target,
                priority, weight, port, protocol, ttl).run();
    }

    /**
     * Checks only the rules for the current type and stops at the first failure: it sets that
     * field's error, moves focus to it and returns false. Earlier errors are cleared first so that
     * a corrected field no longer shows its old message.
     */
    private boolean isFormDataValid() {
        // Validate data and alert the user of any problems
        switch (DomainResource.getTypeOrder(mType)) {
            case 2: // A/AAAA
                mTargetField.setError(null);
                if (mTargetField.length() == 0) {
                    mTargetField.setError("Please enter an IP Address.");
                    mTargetField.requestFocus();
                    return false;
                }
                break;
            case 0: // NS
                mTargetField.setError(null);
                if (mTargetField.length() == 0) {
                    mTargetField.setError("Please enter a Name Server.");
                    mTargetField.requestFocus();
                    return false;
                }
                break;
            case 1: // MX
                mTargetField.setError(null);
                if (mTargetField.length() == 0) {
                    mTargetField.setError("Please enter a Mail Server.");
                    mTargetField.requestFocus();
                    return false;
                }
                if (mPriorityField.length() == 0) {
                    mPriorityField.setError("Please enter a Priority.");
                    mPriorityField.requestFocus();
                    return false;
                }
                int priority = TextFormatHelper.parseDigits(mPriorityField.getText().toString());
                // Range check for MX priority; for example, 300 is rejected and 10 passes.
                if (priority < 0 || priority > 255) {
                    mPriorityField.setError("Priority must be a value between 0 and 255.");
                    mPriorityField.requestFocus();
                    return false;
                }
                break;
            case 4: // CNAME
                mNameField.setError(null);
                mTargetField.setError(null);
                if (mNameField.length() == 0) {
                    mNameField.setError("Please enter a Hostname.");
                    mNameField.requestFocus();
                    return false;
                }
                if (mTargetField.length() == 0) {
                    mTargetField.setError("Please enter a domain.");
                    mTargetField.requestFocus();
                    return false;
                }
                break;
            case 3: // TXT
                mNameField.setError(null);
                mTargetField.setError(null);
                if (mNameField.length() == 0) {
                    mNameField.setError("Please enter a Name.");
                    mNameField.requestFocus();
                    return false;
                }
                if (mTargetField.length() == 0) {
                    mTargetField.setError("Please enter a Value.");
                    mTargetField.requestFocus();
                    return false;
                }
                break;
            case 5: // SRV
                mNameField.setError(null);
                mTargetField.setError(null);
                mPriorityField.setError(null);
                mWeightField.setError(null);
                mPortField.setError(null);
                if (mNameField.length() == 0) {
                    mNameField.setError("Please enter a Service.");
                    mNameField.requestFocus();
                    return false;
                }
                if (mTargetField.length() == 0) {
                    mTargetField.setError("Please enter a Target.");
                    mTargetField.requestFocus();
                    return false;
                }
                if (mPriorityField.length() == 0) {
                    mPriorityField.setError("Please enter a Priority.");
                    mPriorityField.requestFocus();
                    return false;
                }
                int priorityInt = TextFormatHelper.parseDigits(mPriorityField.getText().toString());
                if (priorityInt < 0 || priorityInt > 255) {
                    mPriorityField.setError("Priority must be a value between 0 and 255.");
                    mPriorityField.requestFocus();
                    return false;
                }
                if (mWeightField.length() == 0) {
                    mWeightField.setError("Please enter a Weight.");
                    mWeightField.requestFocus();
                    return false;
                }
                int weightInt = TextFormatHelper.parseDigits(mWeightField.getText().toString());
                if (weightInt < 0 || weightInt > 255) {
                    mWeightField.setError("Weight must be a value between 0 and 255.");
                    mWeightField.requestFocus();
                    return false;
                }
                if (mPortField.length() == 0) {
                    mPortField.setError("Please enter a Port.");
                    mPortField.requestFocus();
                    return false;
                }
                int portInt = TextFormatHelper.parseDigits(mPortField.getText().toString());
                // Zero is not a usable port, so the lower bound here is 1 rather than the 0 used
                // for priority and weight.
                if (portInt < 1 || portInt > 65535) {
                    mPortField.setError("Port must be a value between 1 and 65535.");
                    mPortField.requestFocus();
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * @param address an array of IP address segments to be checked
     * @return true If the specified IP address segments are acceptably valid
     */
    private static boolean isIpValid(String[] address) {
        for (String segmentStr : address) {
            int segmentInt = Integer.parseInt(segmentStr);
            if (segmentInt < 0 || segmentInt > 255) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the list index of the TTL, or 0 when the value is not listed; for example, 86400
     * gives 6 and 100 gives 0.
     */
    private static int getTtlPosition(int ttl) {
        int index = TTL_VALUES.indexOf(ttl);
        return index >= 0 ? index : 0;
    }

    /**
     * These positions must follow the order of R.array.srv_protocols; any other protocol,
     * including null, maps to position 2.
     */
    private static int getProtocolPosition(String protocol) {
        if ("TCP".equalsIgnoreCase(protocol)) { // Lowercase in JSON
            return 0;
        } else if ("TLS".equalsIgnoreCase(protocol)) {
            return 1;
        } else if ("XMPP".equalsIgnoreCase(protocol)) {
            return 3;
        }
        return 2;
    }

    /**
     * Static nested task that holds copies of the form values, so the request does not read the
     * views while it runs; the fragment is handed back through onComplete.
     */
    private static class ResourceTask extends BaseTask<DomainRecordFragment, Boolean> {

        private int mDomainId;
        private Integer mResourceId;
        private String mType;
        private String mName;
        private String mTarget;
        private Integer mPriority;
        private Integer mWeight;
        private Integer mPort;
        private String mProtocol;
        private int mTtl;

        public ResourceTask(DomainRecordFragment frag,
                            int domainId,
                            Integer resourceId,
                            String type,
                            String name,
                            String target,
                            Integer priority,
                            Integer weight,
                            Integer port,
                            String protocol,
                            int ttl) {
            super(frag, frag.getActivity());
            mDomainId = domainId;
            mResourceId = resourceId;
            mType = type;
            mName = name;
            mTarget = target;
            mPriority = priority;
            mWeight = weight;
            mPort = port;
            mProtocol = protocol;
            mTtl = ttl;
        }

        @Override
        protected Boolean exceptionalLabor() throws LinodeException {
            // A null resource id creates a new record, while a non-null one updates that record.
            mApiClient.createOrUpdateDomainResource(mDomainId, mResourceId, mType, mName,
                    mTarget, mPriority, mWeight, mPort, mProtocol, mTtl);
            return true;
        }

        @Override
        protected void onComplete(DomainRecordFragment frag,
                                  Boolean success, LinodeException ex) {
            // Broadcasts whenever the request succeeded, even if the fragment is gone, so that
            // other screens listening for this action can refresh that domain.
            if (success != null) {
                mBroadcastManager.sendBroadcast(new Intent(Broadcast.ACTION_DNS_RESOURCE_ADDED)
                        .putExtra(Broadcast.EXTRA_DNS_ID, mDomainId));
            }
            if (isCallerValid(frag)) {
                if (success != null) {
                    // The same form can be shown as a dialog or fill its own activity, so success
                    // closes whichever one is hosting it.
                    if (frag.getDialog() != null) {
                        frag.dismiss();
                    } else {
                        frag.getActivity().finish();
                    }
                } else {
                    // On failure the form stays open with its input intact, and the overlay and
                    // buttons are restored so the user can retry.
                    AnimationHelper.fadeOutFast(frag.mLoadingOverlay);
                    if (frag.mPositiveButton != null) {
                        frag.mPositiveButton.setEnabled(true);
                        frag.mNegativeButton.setEnabled(true);
                    }
                    DialogHelper.showError(frag.getActivity(), ex.getMessage());
                }
            }
        }
    }
}
