/*
 * Shows a form for a node's label, address, weight and mode, either to create a node under a
 * config id or to edit and delete an existing node passed in as JSON. onCreate picks the mode: a
 * parsed Node argument means update or delete, and no Node means create under mConfigId. saveNode
 * validates the fields, locks the form behind a loading overlay and starts CreateNodeTask or
 * UpdateNodeTask, while confirmDeleteNode starts DeleteNodeTask after a confirmation. On success
 * each task sends its broadcasts whether or not the fragment is still valid, then closes the
 * dialog or activity; on failure it unlocks the form and shows the error.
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
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.quavivia.manager.BaseTask;
import com.quavivia.manager.R;
import com.quavivia.manager.animation.AnimationHelper;
import com.quavivia.manager.constant.Broadcast;
import com.quavivia.manager.model.Node;
import com.quavivia.manager.util.DialogHelper;
import com.quavivia.manager.util.TextFormatHelper;
import com.quavivia.manager.widget.SimpleSpinnerAdapter;
import com.obvorix.linode.LinodeException;

import java.util.regex.Pattern;

public class NodeEditFragment extends BaseResponsiveDialogFragment {
    public static final String EXTRA_CONFIG_ID = "NodeEditFragment.ConfigId";
    public static final String EXTRA_NODE = "NodeEditFragment.Node";

    private static final Pattern ADDRESS_PATTERN = Pattern.compile("^(\\d+\\.){3}\\d+$");

    private final Gson mGson = new Gson();

    private int mConfigId;
    private Node mNode;
    private View mLoadingOverlay;
    private TextView mLabelField;
    private TextView mAddressField;
    private TextView mWeightField;
    private Spinner mModeSpinner;
    private Button mNeutralButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The node arrives as a JSON string, and Gson yields null when EXTRA_NODE is absent. A
        // null mNode switches the whole fragment to create mode.
        mNode = mGson.fromJson(getArguments().getString(EXTRA_NODE), Node.class);
        // -1 is the value when no config id was passed, and both onCreateDialog and getDialogTitle
        // branch on it.
        mConfigId = getArguments().getInt(EXTRA_CONFIG_ID, -1);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = (AlertDialog) super.onCreateDialog(savedInstanceState);
        // The neutral Done button is created here with no listener. Its handler is attached in
        // onStart, so a failed validation does not close the dialog.
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.dialog_btn_done), (DialogInterface.OnClickListener) null);
        // A new node has nothing to delete, so the delete button is removed
        if (mConfigId != -1)
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, null, (DialogInterface.OnClickListener) null);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            // getButton only returns a button once the dialog is shown, which is why this runs in
            // onStart. A listener set directly on the Button replaces the dialog's own click
            // handling, which would otherwise dismiss the dialog.
            mNeutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            if (mNeutralButton != null) {
                mNeutralButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveNode();
                    }
                });
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Save menu item follows the same saveNode path as the Done button.
        if (item.getItemId() == R.id.menu_save)
            saveNode();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getPositiveButtonResId() {
        return R.string.dialog_btn_delete;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.node_edit;
    }

    @Override
    protected void setUpView(ViewGroup view) {
        mLoadingOverlay = view.findViewById(R.id.loading_overlay);
        mLabelField = (TextView) view.findViewById(R.id.node_label_field);
        mAddressField = (TextView) view.findViewById(R.id.node_address_field);
        mWeightField = (TextView) view.findViewById(R.id.node_weight_field);

        mModeSpinner = (Spinner) view.findViewById(R.id.node_mode_spinner);
        // The entry order of R.array.node_modes must match the positions that populateData selects
        // and the lowercased names that saveNode sends.
        mModeSpinner.setAdapter(new SimpleSpinnerAdapter(getActivity(), getResources().getStringArray(R.array.node_modes)));

        View deleteButton = view.findViewById(R.id.delete_node_button);
        // The in-layout delete button is hidden on tablets, where the dialog's positive button
        // carries the delete label. It is also hidden when there is no existing node to delete.
        if (getResources().getBoolean(R.bool.is_tablet) || mNode == null) {
            deleteButton.setVisibility(View.GONE);
        } else {
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmDeleteNode();
                }
            });
        }

        if (mNode != null)
            populateData();
        else
            mWeightField.setText(Integer.toString(100));
    }

    private void populateData() {
        mLabelField.setText(mNode.LABEL);
        mAddressField.setText(mNode.ADDRESS);
        mWeightField.setText(Integer.toString(mNode.WEIGHT));

        // Maps the stored mode to a spinner position: "reject" to 1, "drain" to 2, and anything
        // else, including null, to 0. equals is called on the literal, so a null MODE does not
        // throw.
        if ("reject".equals(mNode.MODE)) {
            mModeSpinner.setSelection(1);
        } else if ("drain".equals(mNode.MODE)) {
            mModeSpinner.setSelection(2);
        } else {
            mModeSpinner.setSelection(0);
        }
    }

    @Override
    protected String getDialogTitle() {
        return getString(mConfigId == -1 ? R.string.edit_node : R.string.add_node);
    }

    @Override
    protected void onPositiveClick() {
        // getPositiveButtonResId labels the positive button as delete, so a click asks for
        // confirmation before anything is deleted.
        confirmDeleteNode();
    }

    /**
     * Validates the fields in order and stops at the first error, focusing that field. The
     * address is only checked for being non-empty.
     */
    private void saveNode() {
        if (mLabelField.length() == 0) {
            mLabelField.setError("Please enter a label.");
            mLabelField.requestFocus();
            return;
        }
        mLabelField.setError(null);

        if (mAddressField.length() == 0) {
            mAddressField.setError("Please enter an address.");
            mAddressField.requestFocus();
            return;
        }

        if (mWeightField.length() == 0) {
            mWeightField.setError("Please enter a weight.");
            mWeightField.requestFocus();
            return;
        }
        // Example: "300" parses to 300 and is rejected with the range error, while "100" passes
        // and clears the weight error.
        int weight = TextFormatHelper.parseDigits(mWeightField.getText().toString());
        if (weight < 1 || weight > 255) {
            mWeightField.setError("Weight must be a value between 1 and 255.");
            mWeightField.requestFocus();
            return;
        }
        mWeightField.setError(null);

        // From here the form is locked: the keyboard is hidden, the overlay fades in and the
        // dialog buttons are disabled. It stays locked until the task's onComplete either closes
        // the screen or re-enables them.
        AnimationHelper.hideKeyboard(getActivity(), mWeightField);
        AnimationHelper.fadeInFast(mLoadingOverlay);

        if (mPositiveButton != null) {
            mPositiveButton.setEnabled(false);
            mNeutralButton.setEnabled(false);
            mNegativeButton.setEnabled(false);
        }

        String label = mLabelField.getText().toString();
        // The mode sent to the API is the displayed spinner text lowercased, so an entry shown as
        // "Drain" would be sent as "drain".
        String mode = ((String) mModeSpinner.getSelectedItem()).toLowerCase();
        String address = mAddressField.getText().toString();
        // An existing node is updated by its NODEID; otherwise a new node is created under
        // mConfigId.
        if (mNode != null)
            new UpdateNodeTask(this, mNode.NODEID, label, address, weight, mode).run();
        else
            new CreateNodeTask(this, mConfigId, label, address, weight, mode).run();
    }

    private boolean isIpValid(String[] octets) {
        for (String octetString : octets) {
            int octet = Integer.parseInt(octetString);
            if (octet < 0 || octet > 255)
                return false;
        }
        return true;
    }

    private void confirmDeleteNode() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.confirm_delete)
                .setMessage(R.string.confirm_delete_node)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        mLoadingOverlay.setVisibility(View.VISIBLE);
                        // Deletion runs on the node the fragment was opened with, identified by
                        // its NODEID.
                        new DeleteNodeTask(NodeEditFragment.this, mNode).run();
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
    }

    /**
     * Creates a node under a config and returns the new node's id, which onComplete puts in the
     * ACTION_NODE_ADDED broadcast.
     */
    private static class CreateNodeTask extends BaseTask<NodeEditFragment, Integer> {
        private int mConfigId;
        private String mLabel;
        private String mAddress;
        private int mWeight;
        private String mMode;

        public CreateNodeTask(NodeEditFragment fragment, int configId, String label, String address, int weight, String mode) {
            super(fragment, fragment.getActivity());
            mConfigId = configId;
            mLabel = label;
            mAddress = address;
            mWeight = weight;
            mMode = mode;
        }

        @Override
        protected Integer exceptionalLabor() throws LinodeException {
            return mApiClient.createNode(mConfigId, mLabel, mAddress, mWeight, mMode);
        }

        @Override
        protected void onComplete(NodeEditFragment fragment, Integer result, LinodeException e) {
            // A null result means the API call failed. On success the node-added event and a
            // config-changed event are both broadcast before the fragment check below, so they go
            // out even if the fragment is gone.
            if (result != null) {
                Intent event = new Intent(Broadcast.ACTION_NODE_ADDED)
                        .putExtra(Broadcast.EXTRA_CONFIG_ID, mConfigId)
                        .putExtra(Broadcast.EXTRA_NODE_ID, result)
                        .putExtra(Broadcast.EXTRA_NODE_LABEL, mLabel)
                        .putExtra(Broadcast.EXTRA_NODE_ADDRESS, mAddress)
                        .putExtra(Broadcast.EXTRA_NODE_WEIGHT, mWeight)
                        .putExtra(Broadcast.EXTRA_NODE_MODE, mMode);
                mBroadcastManager.sendBroadcast(event);

                event = new Intent(Broadcast.ACTION_CONFIG_CHANGED)
                        .putExtra(Broadcast.EXTRA_CONFIG_ID, mConfigId);
                mBroadcastManager.sendBroadcast(event);
            }

            // isCallerValid guards the UI work, since the fragment may be gone by the time the
            // call returns. On success a shown dialog is dismissed; without one, the host activity
            // is finished.
            if (isCallerValid(fragment)) {
                if (result != null) {
                    if (fragment.getDialog() != null)
                        fragment.dismiss();
                    else
                        fragment.getActivity().finish();
                } else {
                    // Failure undoes the lock from saveNode: the overlay fades out, the buttons
                    // are re-enabled and the API error message is shown.
                    AnimationHelper.fadeOutFast(fragment.mLoadingOverlay);
                    if (fragment.mPositiveButton != null) {
                        fragment.mPositiveButton.setEnabled(true);
                        fragment.mNeutralButton.setEnabled(true);
                        fragment.mNegativeButton.setEnabled(true);
                    }
                    DialogHelper.showError(fragment.getActivity(), e.getMessage());
                }
            }
        }
    }

    /**
     * Sends the edited fields for an existing node. The API call returns nothing, so true just
     * marks success, and a thrown LinodeException leaves the result null.
     */
    private static class UpdateNodeTask extends BaseTask<NodeEditFragment, Boolean> {
        private int mNodeId;
        private String mLabel;
        private String mAddress;
        private int mWeight;
        private String mMode;

        public UpdateNodeTask(NodeEditFragment fragment, int nodeId, String label, String address, int weight, String mode) {
            super(fragment, fragment.getActivity());
            mNodeId = nodeId;
            mLabel = label;
            mAddress = address;
            mWeight = weight;
            mMode = mode;
        }

        @Override
        protected Boolean exceptionalLabor() throws LinodeException {
            mApiClient.updateNode(mNodeId, mLabel, mAddress, mWeight, mMode);
            return true;
        }

        @Override
        protected void onComplete(NodeEditFragment fragment, Boolean result, LinodeException e) {
            if (result != null) {
                // Only ACTION_NODE_CHANGED is sent. Unlike the create event it carries the node id
                // and no config id, and no config-level event follows.
                Intent event = new Intent(Broadcast.ACTION_NODE_CHANGED)
                        .putExtra(Broadcast.EXTRA_NODE_ID, mNodeId)
                        .putExtra(Broadcast.EXTRA_NODE_LABEL, mLabel)
                        .putExtra(Broadcast.EXTRA_NODE_ADDRESS, mAddress)
                        .putExtra(Broadcast.EXTRA_NODE_WEIGHT, mWeight)
                        .putExtra(Broadcast.EXTRA_NODE_MODE, mMode);
                mBroadcastManager.sendBroadcast(event);
            }

            if (isCallerValid(fragment)) {
                if (result != null) {
                    if (fragment.getDialog() != null)
                        fragment.dismiss();
                    else
                        fragment.getActivity().finish();
                } else {
                    AnimationHelper.fadeOutFast(fragment.mLoadingOverlay);
                    if (fragment.mPositiveButton != null) {
                        fragment.mPositiveButton.setEnabled(true);
                        fragment.mNeutralButton.setEnabled(true);
                        fragment.mNegativeButton.setEnabled(true);
                    }
                    DialogHelper.showError(fragment.getActivity(), e.getMessage());
                }
            }
        }
    }

    /**
     * Deletes by NODEID. On success it announces both the deletion and a change to the
     * NodeBalancer that held the node.
     */
    private static class DeleteNodeTask extends BaseTask<NodeEditFragment, Boolean> {
        private Node mNode;

        public DeleteNodeTask(NodeEditFragment fragment, Node node) {
            super(fragment, fragment.getActivity());
            mNode = node;
        }

        @Override
        protected Boolean exceptionalLabor() throws LinodeException {
            mApiClient.deleteNode(mNode.NODEID);
            return true;
        }

        @Override
        protected void onComplete(NodeEditFragment fragment, Boolean result, LinodeException e) {
            if (result != null) {
                Intent event = new Intent(Broadcast.ACTION_NODE_DELETED)
                        .putExtra(Broadcast.EXTRA_NODE_ID, mNode.NODEID);
                mBroadcastManager.sendBroadcast(event);

                // NODEBALANCERID from the stored node tells listeners which balancer changed.
                event = new Intent(Broadcast.ACTION_NODEBALANCER_CHANGED)
                        .putExtra(Broadcast.EXTRA_NODEBALANCER_ID, mNode.NODEBALANCERID);
                mBroadcastManager.sendBroadcast(event);
            }

            if (isCallerValid(fragment)) {
                if (result != null) {
                    if (fragment.getDialog() != null)
                        fragment.dismiss();
                    else
                        fragment.getActivity().finish();
                } else {
                    // On failure the overlay and buttons are restored and the error is shown, as in
                    // the create and update tasks.
                    AnimationHelper.fadeOutFast(fragment.mLoadingOverlay);
                    if (fragment.mPositiveButton != null) {
                        fragment.mPositiveButton.setEnabled(true);
                        fragment.mNeutralButton.setEnabled(true);
                        fragment.mNegativeButton.setEnabled(true);
                    }
                    DialogHelper.showError(fragment.getActivity(), e.getMessage());
                }
            }
        }
    }
}
