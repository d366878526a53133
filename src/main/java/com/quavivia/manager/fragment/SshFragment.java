package com.quavivia.manager.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavivia.manager.R;
import com.quavivia.manager.animation.AnimationHelper;
import com.quavivia.manager.util.TextFormatHelper;
import com.quavivia.manager.widget.SimpleSpinnerAdapter;

import java.util.ArrayList;

public class SshFragment extends BaseResponsiveDialogFragment {
    public static final String EXTRA_ADDRESSES = "SshFragment.Addresses";

    private ArrayList<String> mAddresses;
    private Spinner mAddressSpinner;
    private TextView mPortField;
    private TextView mUsernameField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAddresses = getArguments().getStringArrayList(EXTRA_ADDRESSES);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ssh;
    }

    @Override
    protected void setUpView(ViewGroup view) {
        mAddressSpinner = (Spinner) view.findViewById(R.id.ip_address_spinner);
        mPortField = (TextView) view.findViewById(R.id.port_field);
        mUsernameField = (TextView) view.findViewById(R.id.username_field);

        mAddressSpinner.setAdapter(new SimpleSpinnerAdapter(getActivity(), mAddresses));
        // With a single address there is nothing to choose, so the spinner is disabled but still
        // shows that address.
        if (mAddresses.size() == 1)
            mAddressSpinner.setEnabled(false);
        mPortField.setText("22");
        mUsernameField.setText("root");

        View connectButton = view.findViewById(R.id.connect_button);
        // Tablets hide the in-layout Connect button; there, the dialog's positive button, labelled
        // connect, calls the same method.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            connectButton.setVisibility(View.GONE);
        } else {
            connectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    connectClicked();
                }
            });
        }
    }

    @Override
    protected String getDialogTitle() {
        return getString(R.string.ssh);
    }

    @Override
    protected void onPositiveClick() {
        connectClicked();
    }

    @Override
    protected int getPositiveButtonResId() {
        return R.string.connect;
    }

    private void connectClicked() {
        // Errors from an earlier attempt are cleared first, so only the field that fails now is
        // marked.
        mPortField.setError(null);
        mUsernameField.setError(null);

        String port = mPortField.getText().toString();
        if (port.isEmpty()) {
            mPortField.setError("Please enter a port.");
            mPortField.requestFocus();
            return;
        }

        // The port must be 1..65535.
        int portInt = TextFormatHelper.parseDigits(port);
        if (portInt < 1 || portInt > 65535) {
            mPortField.setError("Port must be a value between 1 and 65535.");
            mPortField.requestFocus();
            return;
        }

        String username = mUsernameField.getText().toString();
        if (username.isEmpty()) {
            mUsernameField.setError("Please enter a username.");
            mUsernameField.requestFocus();
            return;
        }

        AnimationHelper.hideKeyboard(getActivity(), mUsernameField);

        String address = (String) mAddressSpinner.getSelectedItem();
        String baseUri = username + "@" + address + ":" + port;
        Uri uri = Uri.parse("ssh://" + baseUri + "/#" + Uri.encode(baseUri));
        try {
            // The screen closes only after startActivity returns, so a missing client leaves the
            // form open behind the alert below.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.dismiss();
            } else {
                getActivity().finish();
            }
        } catch (ActivityNotFoundException e) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.ssh_alert)
                    .setMessage(R.string.ssh_alert_message)
                    .setPositiveButton(R.string.dialog_btn_ok, null)
                    .show();
        }
    }
}
