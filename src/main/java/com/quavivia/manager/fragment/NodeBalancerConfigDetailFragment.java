/*
 * Shows and edits one load-balancer configuration, either in a dialog or as a full page, as a list
 * of its back-end nodes between a header holding an add-node control and a footer form of port,
 * protocol, algorithm, stickiness, SSL and health-check settings. The mode is held in
 * mNodeBalancerId: -1 means the existing config in mConfig is edited, and any other value means a
 * new config will be created under that balancer. A successful create switches the fragment to
 * edit mode by storing the new config and setting the id to -1. Saving validates the form, maps
 * spinner positions to API strings and runs a create or update task, and delete runs after a
 * confirm dialog. Each task broadcasts its result and, if the fragment is still valid, either
 * unlocks the form or closes it, while node broadcasts from the node editor update the adapter,
 * whose list is the config's own node list.
 */
package com.quavivia.manager.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.quavivia.manager.BaseTask;
import com.quavivia.manager.R;
import com.quavivia.manager.activity.NodeEditActivity;
import com.quavivia.manager.animation.AnimationHelper;
import com.quavivia.manager.constant.Broadcast;
import com.quavivia.manager.model.Node;
import com.quavivia.manager.model.NodeBalancerConfig;
import com.quavivia.manager.util.DialogHelper;
import com.quavivia.manager.util.TextFormatHelper;
import com.quavivia.manager.widget.NodeView;
import com.quavivia.manager.widget.SimpleSpinnerAdapter;
import com.obvorix.linode.LinodeException;

import java.util.ArrayList;
import java.util.List;

public class NodeBalancerConfigDetailFragment extends BaseResponsiveDialogFragment {

  /**
   * Bundle keys for the config, stored as Gson JSON, and for the owning balancer id; the same keys
   * serve for both arguments and saved state.
   */
  public static final String EXTRA_CONFIG = "NodeBalancerConfigDetailFragment.Config";
  public static final String EXTRA_NODEBALANCER_ID = "NodeBalancerConfigDetailFragment.NodeBalancerId";
  /**
   * Turns the config into and out of bundle strings, and turns each clicked node into JSON for the
   * node editor's arguments.
   */
  private Gson mGson = new Gson();

  private TextView mPortField;
  private Spinner mProtocolSpinner, mAlgorithmSpinner, mStickinessSpinner;
  private View mCertificateLabel, mPrivateKeyLabel;
  private TextView mCertificateField, mPrivateKeyField;
  private Spinner mCheckTypeSpinner;
  private TextView mCheckIntervalField, mCheckTimeoutField, mCheckAttemptsField, mCheckPathField, mCheckBodyField;
  private TextView mCheckPathLabel, mCheckBodyLabel;
  private View mDeleteBtn;
  private View mLoadingOverlay;
  private View mHeaderContent;

  /**
   * The config being edited; it is null while a new config has not yet been created, and in that
   * case the header holding the add-node control is hidden.
   */
  private NodeBalancerConfig mConfig;
  /**
   * Holds -1 in edit mode; any other value is the balancer a new config will be created under. It
   * decides the title, whether the delete controls are shown and which task a save runs.
   */
  private int mNodeBalancerId;

  /**
   * These flags are set only when the text is replaced through its entry dialog; an unchanged
   * certificate or key is sent as null rather than resending the displayed text.
   */
  private boolean mCertificateChanged = false;
  private boolean mPrivateKeyChanged = false;
  private Button mNeutralButton;
  private NodeAdapter mAdapter;

  /**
   * Keeps the node list in step with the node editor. Nodes are matched by NODEID, and a missing
   * id extra reads as -1.
   */
  private BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (Broadcast.ACTION_NODE_DELETED.equals(intent.getAction())) {
        mAdapter.removeWithId(intent.getIntExtra(Broadcast.EXTRA_NODE_ID, -1));
      } else if (Broadcast.ACTION_NODE_CHANGED.equals(intent.getAction())) {
        int nodeId = intent.getIntExtra(Broadcast.EXTRA_NODE_ID, -1);
        String label = intent.getStringExtra(Broadcast.EXTRA_NODE_LABEL);
        String address = intent.getStringExtra(Broadcast.EXTRA_NODE_ADDRESS);
        int weight = intent.getIntExtra(Broadcast.EXTRA_NODE_WEIGHT, 0);
        String mode = intent.getStringExtra(Broadcast.EXTRA_NODE_MODE);
        // The changed fields are written into the matching Node in place, so the change also lands
        // in mConfig's node list.
        mAdapter.updateWithId(nodeId, label, address, weight, mode);
      } else if (Broadcast.ACTION_NODE_ADDED.equals(intent.getAction())) {
        Node node = new Node();
        node.CONFIGID = intent.getIntExtra(Broadcast.EXTRA_CONFIG_ID, -1);
        node.NODEID = intent.getIntExtra(Broadcast.EXTRA_NODE_ID, -1);
        node.LABEL = intent.getStringExtra(Broadcast.EXTRA_NODE_LABEL);
        node.ADDRESS = intent.getStringExtra(Broadcast.EXTRA_NODE_ADDRESS);
        node.WEIGHT = intent.getIntExtra(Broadcast.EXTRA_NODE_WEIGHT, 0);
        node.MODE = intent.getStringExtra(Broadcast.EXTRA_NODE_MODE);
        // Only nodes added to this config are shown; broadcasts for other configs are dropped.
        if (mConfig.CONFIGID == node.CONFIGID) {
          mAdapter.addItem(node);
        }
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Saved state takes priority over the arguments. After a create followed by recreation, the
    // fragment therefore comes back with the new config and the -1 id instead of returning to
    // create mode.
    Bundle args = savedInstanceState;
    if (savedInstanceState == null) {
      args = getArguments();
    }
    // With no config JSON, mConfig stays null and setUpView fills the form with defaults.
    String json = args.getString(EXTRA_CONFIG);
    if (json != null) {
      mConfig = mGson.fromJson(args.getString(EXTRA_CONFIG), NodeBalancerConfig.class);
    }
    mNodeBalancerId = args.getInt(EXTRA_NODEBALANCER_ID, -1);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    if (mConfig != null) {
      outState.putString(EXTRA_CONFIG, mGson.toJson(mConfig));
    }
    outState.putInt(EXTRA_NODEBALANCER_ID, mNodeBalancerId);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The receiver is registered for as long as the fragment is attached, and onDetach removes it.
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(Broadcast.ACTION_NODE_DELETED);
    intentFilter.addAction(Broadcast.ACTION_NODE_CHANGED);
    intentFilter.addAction(Broadcast.ACTION_NODE_ADDED);
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, intentFilter);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
  }

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    // The neutral Done button gets a null listener here; its real handler is set in onStart, once
    // the button exists.
    AlertDialog d = (AlertDialog) super.onCreateDialog(savedInstanceState);
    d.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.dialog_btn_done), (DialogInterface.OnClickListener) null);
    return d;
  }

  @Override
  public void onStart() {
    super.onStart();
    AlertDialog d = (AlertDialog) getDialog();
    if (d != null) {
      // Let the dialog take focus and show the soft keyboard for its fields
      d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
          | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
      // A view click listener set on the shown button replaces the dialog's own handler, so
      // pressing Done does not dismiss the dialog. It stays open while validation fails or the
      // save task runs.
      mNeutralButton = d.getButton(AlertDialog.BUTTON_NEUTRAL);
      if (mNeutralButton != null) {
        mNeutralButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            saveConfig();
          }
        });
      }
      // In create mode there is nothing to delete yet, so the delete button is hidden; a
      // successful create shows it again.
      if (mPositiveButton != null && mNodeBalancerId != -1) {
        mPositiveButton.setVisibility(View.GONE);
      }
    } else {
      // As a page, the title follows the mode, which a create may have changed before a recreation.
      getActivity().setTitle(getDialogTitle());
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.edit_confirm_menu, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  protected int getPositiveButtonResId() {
    return R.string.dialog_btn_delete;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // On a page, the Done menu item plays the role of the dialog's neutral button.
    if (item.getItemId() == R.id.menu_done) {
      saveConfig();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void setUpView(ViewGroup container) {
    // Builds the list with a header for the add-node control and a footer holding the settings
    // form, wires the form, and then fills it from mConfig or with defaults.
    mLoadingOverlay = container.findViewById(R.id.loading_overlay);

    ListView list = (ListView) container.findViewById(android.R.id.list);

    LayoutInflater inflater = getActivity().getLayoutInflater();
    View listHeader = inflater.inflate(R.layout.nb_config_detail_header, list, false);
    // New nodes are created for mConfig.CONFIGID; this control can be reached only once a config
    // exists, because the header content is hidden otherwise. Tablets open the editor as a stacked
    // dialog, and other devices open it as its own activity.
    listHeader.findViewById(R.id.add_node).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Bundle args = new Bundle();
        args.putInt(NodeEditFragment.EXTRA_CONFIG_ID, mConfig.CONFIGID);
        if (getResources().getBoolean(R.bool.is_tablet)) {
          NodeEditFragment subDialog = new NodeEditFragment();
          subDialog.setArguments(args);
          subDialog.show(getFragmentManager(), "sub-dialog");
        } else {
          startActivity(new Intent(getActivity(), NodeEditActivity.class).putExtras(args));
        }
      }
    });
    mHeaderContent = listHeader.findViewById(R.id.config_detail_header_content);
    // The header and footer are added as not selectable, so item clicks reach the adapter only for
    // node rows, whose positions are offset by the one header.
    list.addHeaderView(listHeader, null, false);

    View listFooter = inflater.inflate(R.layout.nb_config_detail_footer, list, false);

    mPortField = (TextView) listFooter.findViewById(R.id.config_port_field);
    mProtocolSpinner = (Spinner) listFooter.findViewById(R.id.protocol_spinner);
    mAlgorithmSpinner = (Spinner) listFooter.findViewById(R.id.algorithm_spinner);
    mStickinessSpinner = (Spinner) listFooter.findViewById(R.id.stickiness_spinner);
    mCertificateLabel = listFooter.findViewById(R.id.config_cert_label);
    mCertificateField = (TextView) listFooter.findViewById(R.id.config_cert_field);
    mPrivateKeyLabel = listFooter.findViewById(R.id.config_private_key_label);
    mPrivateKeyField = (TextView) listFooter.findViewById(R.id.config_private_key_field);
    mCheckTypeSpinner = (Spinner) listFooter.findViewById(R.id.health_check_type_spinner);
    mCheckIntervalField = (TextView) listFooter.findViewById(R.id.config_check_interval_field);
    mCheckTimeoutField = (TextView) listFooter.findViewById(R.id.config_check_timeout_field);
    mCheckAttemptsField = (TextView) listFooter.findViewById(R.id.config_check_attempts_field);
    mCheckPathLabel = (TextView) listFooter.findViewById(R.id.config_check_path_label);
    mCheckPathField = (TextView) listFooter.findViewById(R.id.config_check_path_field);
    mCheckBodyLabel = (TextView) listFooter.findViewById(R.id.config_check_body_label);
    mCheckBodyField = (TextView) listFooter.findViewById(R.id.config_check_body_field);
    mDeleteBtn = listFooter.findViewById(R.id.delete_config_btn);

    mProtocolSpinner.setAdapter(makeSpinnerAdapter(R.array.config_protocols));
    mProtocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 2 is where populateData puts "https", and only that protocol shows the
        // certificate and key fields.
        int certVis = position == 2 ? View.VISIBLE : View.GONE;
        mCertificateLabel.setVisibility(certVis);
        mCertificateField.setVisibility(certVis);
        mPrivateKeyLabel.setVisibility(certVis);
        mPrivateKeyField.setVisibility(certVis);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    mAlgorithmSpinner.setAdapter(makeSpinnerAdapter(R.array.config_algorithms));
    mStickinessSpinner.setAdapter(makeSpinnerAdapter(R.array.config_stickiness_values));
    // The certificate and key are entered through a multi-line dialog. Cancel leaves both the
    // field and the changed flag as they were.
    mCertificateField.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final EditText field = new EditText(getActivity());
        field.setMinLines(4);
        field.setMaxLines(10);
        field.setGravity(Gravity.TOP);
        field.setHint(R.string.cert_prompt);
        // Suggestions are turned off so pasted certificate text is not altered by the keyboard.
        field.setInputType(field.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        new AlertDialog.Builder(getActivity())
            .setTitle(R.string.cert_dialog_title)
            .setView(field)
            .setPositiveButton(R.string.dialog_btn_done, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                mCertificateField.setText(field.getText().toString());
                mCertificateChanged = true;
              }
            })
            .setNegativeButton(R.string.dialog_btn_cancel, null)
            .show();
      }
    });
    mPrivateKeyField.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final EditText field = new EditText(getActivity());
        field.setMinLines(4);
        field.setMaxLines(10);
        field.setGravity(Gravity.TOP);
        field.setHint(R.string.private_key_prompt);
        field.setInputType(field.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        new AlertDialog.Builder(getActivity())
            .setTitle(R.string.private_key_dialog_title)
            .setView(field)
            .setPositiveButton(R.string.dialog_btn_done, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                mPrivateKeyField.setText(field.getText().toString());
                mPrivateKeyChanged = true;
              }
            })
            .setNegativeButton(R.string.dialog_btn_cancel, null)
            .show();
      }
    });
    mCheckTypeSpinner.setAdapter(makeSpinnerAdapter(R.array.health_check_types));
    mCheckTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 1, the "http" check, needs a path, and position 2, "http_body", needs both a
        // path and a body; position 0 needs neither. validateFormData and saveConfig use the same
        // thresholds.
        mCheckPathLabel.setVisibility(position >= 1 ? View.VISIBLE : View.GONE);
        mCheckPathField.setVisibility(position >= 1 ? View.VISIBLE : View.GONE);
        mCheckBodyLabel.setVisibility(position >= 2 ? View.VISIBLE : View.GONE);
        mCheckBodyField.setVisibility(position >= 2 ? View.VISIBLE : View.GONE);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    // The footer delete button may be absent from a layout, hence the null check; it is hidden in
    // create mode.
    if (mDeleteBtn != null) {
      mDeleteBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          confirmDeleteConfig();
        }
      });
      if (mNodeBalancerId != -1) {
        mDeleteBtn.setVisibility(View.GONE);
      }
    }

    list.addFooterView(listFooter, null, false);

    mAdapter = new NodeAdapter();
    list.setAdapter(mAdapter);
    list.setOnItemClickListener(mAdapter);
    list.setVisibility(View.VISIBLE);

    if (mConfig != null) {
      populateData();
    } else {
      populateDefaults();
      mHeaderContent.setVisibility(View.GONE);
    }
  }

  /**
   * Maps API strings to spinner positions, and any value not listed, including null, falls to the
   * branch's last case. For example, stickiness "none" gives 0, "http_cookie" gives 2 and anything
   * else gives 1, while an unknown algorithm gives 0.
   */
  private void populateData() {
    // The adapter now holds mConfig's own node list, so node broadcasts change that list and
    // onSaveInstanceState saves the changes with the config.
    mAdapter.setData(mConfig.mNodes);
    mPortField.setText(Integer.toString(mConfig.PORT));
    if ("http".equals(mConfig.PROTOCOL)) {
      mProtocolSpinner.setSelection(1);
    } else if ("https".equals(mConfig.PROTOCOL)) {
      mProtocolSpinner.setSelection(2);
    } else {
      mProtocolSpinner.setSelection(0);
    }
    if ("leastconn".equals(mConfig.ALGORITHM)) {
      mAlgorithmSpinner.setSelection(1);
    } else if ("source".equals(mConfig.ALGORITHM)) {
      mAlgorithmSpinner.setSelection(2);
    } else {
      mAlgorithmSpinner.setSelection(0);
    }
    if ("none".equals(mConfig.STICKINESS)) {
      mStickinessSpinner.setSelection(0);
    } else if ("http_cookie".equals(mConfig.STICKINESS)) {
      mStickinessSpinner.setSelection(2);
    } else {
      mStickinessSpinner.setSelection(1);
    }
    // The certificate and key fields show SSL_COMMONNAME and SSL_FINGERPRINT. These count as
    // filled in for the https check in saveConfig, but they are not sent unless replaced.
    mCertificateField.setText(mConfig.SSL_COMMONNAME);
    mPrivateKeyField.setText(mConfig.SSL_FINGERPRINT);
    if ("http".equals(mConfig.CHECK)) {
      mCheckTypeSpinner.setSelection(1);
    } else if ("http_body".equals(mConfig.CHECK)) {
      mCheckTypeSpinner.setSelection(2);
    } else {
      mCheckTypeSpinner.setSelection(0);
    }
    mCheckIntervalField.setText(Integer.toString(mConfig.CHECK_INTERVAL));
    mCheckTimeoutField.setText(Integer.toString(mConfig.CHECK_TIMEOUT));
    mCheckAttemptsField.setText(Integer.toString(mConfig.CHECK_ATTEMPTS));
    mCheckPathField.setText(mConfig.CHECK_PATH);
    mCheckBodyField.setText(mConfig.CHECK_BODY);
  }

  /**
   * The algorithm and check-type spinners keep their first positions, which saveConfig turns into
   * "roundrobin" and "connection".
   */
  private void populateDefaults() {
    mPortField.setText(Integer.toString(80));
    // Position 1 is the one populateData uses for "http".
    mProtocolSpinner.setSelection(1);
    mStickinessSpinner.setSelection(1);
    mCheckIntervalField.setText(Integer.toString(5));
    mCheckTimeoutField.setText(Integer.toString(3));
    mCheckAttemptsField.setText(Integer.toString(2));
    mCheckPathField.setText("/");
  }

  @Override
  protected int getLayoutId() {
    return R.layout.basic_list;
  }

  @Override
  protected String getDialogTitle() {
    // -1 marks edit mode, so the -1 id gives the edit title and any other id gives the add title.
    return getString(mNodeBalancerId == -1 ? R.string.edit_config : R.string.add_config);
  }

  @Override
  protected void onPositiveClick() {
    confirmDeleteConfig();
  }

  /**
   * A validation error is shown on the offending field and stops the save. Otherwise the form is
   * turned into request values and the create or update task runs; while it runs, the loading
   * overlay covers the form and, in dialog mode, all three buttons are disabled.
   */
  private void saveConfig() {
    try {
      validateFormData();
    } catch (InvalidFormDataException e) {
      e.getTarget().setError(e.getMessage());
      e.getTarget().requestFocus();
      return;
    }

    // validateFormData has already checked that this field is non-empty and in range.
    int port = Integer.parseInt(mPortField.getText().toString());
    // The protocol sent is the selected label lowercased, and the https check below compares
    // against that.
    String protocol = ((String) mProtocolSpinner.getSelectedItem()).toLowerCase();
    String cert = null;
    String privKey = null;
    // For https both fields must be non-empty, but only text entered through the dialogs is sent;
    // otherwise cert and privKey stay null.
    if ("https".equals(protocol)) {
      if (mCertificateField.length() == 0) {
        Toast.makeText(getActivity(), "Please supply an SSL Certificate", Toast.LENGTH_LONG).show();
        return;
      } else {
        if (mCertificateChanged) {
          cert = mCertificateField.getText().toString();
        }
      }
      if (mPrivateKeyField.length() == 0) {
        Toast.makeText(getActivity(), "Please supply an SSL Private Key", Toast.LENGTH_LONG).show();
        return;
      } else {
        if (mPrivateKeyChanged) {
          privKey = mPrivateKeyField.getText().toString();
        }
      }
    }
    String algorithm;
    switch (mAlgorithmSpinner.getSelectedItemPosition()) {
      case 1:
        algorithm = "leastconn";
        break;
      case 2:
        algorithm = "source";
        break;
      default:
        algorithm = "roundrobin";
    }
    // Stickiness is derived from its label, lowercased with spaces turned into underscores, so a
    // label such as "HTTP Cookie" becomes "http_cookie".
    String stickiness = ((String) mStickinessSpinner.getSelectedItem()).toLowerCase().replace(' ', '_');
    String checkType;
    switch (mCheckTypeSpinner.getSelectedItemPosition()) {
      case 1:
        checkType = "http";
        break;
      case 2:
        checkType = "http_body";
        break;
      default:
        checkType = "connection";
    }
    int checkInterval = Integer.parseInt(mCheckIntervalField.getText().toString());
    int checkTimeout = Integer.parseInt(mCheckTimeoutField.getText().toString());
    int checkAttempts = Integer.parseInt(mCheckAttemptsField.getText().toString());
    // The path and body are sent only when the check type uses them, following the same position
    // thresholds as their visibility; otherwise they are null.
    String checkPath = mCheckTypeSpinner.getSelectedItemPosition() >= 1 ? mCheckPathField.getText().toString() : null;
    String checkBody = mCheckTypeSpinner.getSelectedItemPosition() >= 2 ? mCheckBodyField.getText().toString() : null;

    AnimationHelper.hideKeyboard(getActivity(), mCheckAttemptsField);
    AnimationHelper.fadeInFast(mLoadingOverlay);
    // mPositiveButton is non-null in dialog mode, and the neutral and negative buttons are
    // disabled along with it.
    if (mPositiveButton != null) {
      mPositiveButton.setEnabled(false);
      mNeutralButton.setEnabled(false);
      mNegativeButton.setEnabled(false);
    }
    // An existing config is updated by its CONFIGID; otherwise a new one is created under
    // mNodeBalancerId.
    if (mConfig != null) {
      new UpdateConfigTask(NodeBalancerConfigDetailFragment.this, mConfig.CONFIGID, port, protocol, algorithm,
          stickiness, cert, privKey, checkType, checkInterval, checkTimeout, checkAttempts, checkPath, checkBody).run();
    } else {
      new CreateConfigTask(NodeBalancerConfigDetailFragment.this, mNodeBalancerId, port, protocol, algorithm,
          stickiness, cert, privKey, checkType, checkInterval, checkTimeout, checkAttempts, checkPath, checkBody).run();
    }
  }

  /**
   * Clears earlier errors, then checks the fields in form order and throws for the first failure,
   * so only one field shows an error at a time. The ranges are port 1 to 65534, interval 2 to
   * 3600, and timeout and attempts 1 to 30.
   */
  private void validateFormData() throws InvalidFormDataException {
    mPortField.setError(null);
    mCheckIntervalField.setError(null);
    mCheckTimeoutField.setError(null);
    mCheckAttemptsField.setError(null);
    mCheckPathField.setError(null);
    mCheckBodyField.setError(null);

    if (mPortField.length() == 0) {
      throw new InvalidFormDataException(mPortField, "Please enter a port.");
    }
    int port = TextFormatHelper.parseDigits(mPortField.getText().toString());
    if (port < 1 || port > 65534) {
      throw new InvalidFormDataException(mPortField, "Port must be a value between 1 and 65534.");
    }

    if (mCheckIntervalField.length() == 0) {
      throw new InvalidFormDataException(mCheckIntervalField, "Please enter a value for Check Interval.");
    }
    int checkInterval = TextFormatHelper.parseDigits(mCheckIntervalField.getText().toString());
    if (checkInterval < 2 || checkInterval > 3600) {
      throw new InvalidFormDataException(mCheckIntervalField, "Check Interval must be a value between 2 and 3600.");
    }
    if (mCheckTimeoutField.length() == 0) {
      throw new InvalidFormDataException(mCheckTimeoutField, "Please enter a value for Check Timeout.");
    }
    int checkTimeout = TextFormatHelper.parseDigits(mCheckTimeoutField.getText().toString());
    if (checkTimeout < 1 || checkTimeout > 30) {
      throw new InvalidFormDataException(mCheckTimeoutField, "Check Timeout must be a value between 1 and 30.");
    }
    if (mCheckAttemptsField.length() == 0) {
      throw new InvalidFormDataException(mCheckAttemptsField, "Please enter a value for Check Attempts.");
    }
    int checkAttempts = TextFormatHelper.parseDigits(mCheckAttemptsField.getText().toString());
    if (checkAttempts < 1 || checkAttempts > 30) {
      throw new InvalidFormDataException(mCheckAttemptsField, "Check Attempts must be a value between 1 and 30.");
    }
    if (mCheckTypeSpinner.getSelectedItemPosition() >= 1 && mCheckPathField.length() == 0) {
      throw new InvalidFormDataException(mCheckPathField, "Please enter a Check Path.");
    }
    if (mCheckTypeSpinner.getSelectedItemPosition() >= 2 && mCheckBodyField.length() == 0) {
      throw new InvalidFormDataException(mCheckBodyField, "Please enter a Check Body.");
    }
  }

  /**
   * Delete acts on mConfig.CONFIGID, and the controls are locked as for a save until the task
   * reports back.
   */
  private void confirmDeleteConfig() {
    new AlertDialog.Builder(getActivity())
        .setTitle(R.string.confirm_delete)
        .setMessage(R.string.confirm_delete_config)
        .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            mLoadingOverlay.setVisibility(View.VISIBLE);
            if (mPositiveButton != null) {
              mPositiveButton.setEnabled(false);
              mNeutralButton.setEnabled(false);
              mNegativeButton.setEnabled(false);
            }
            new DeleteConfigTask(NodeBalancerConfigDetailFragment.this, mConfig.CONFIGID).run();
          }
        })
        .setNegativeButton(R.string.dialog_btn_cancel, null)
        .show();
  }

  private ArrayAdapter<String> makeSpinnerAdapter(int stringsResId) {
    return new SimpleSpinnerAdapter<>(getActivity(), getResources().getStringArray(stringsResId));
  }

  private static class CreateConfigTask
      extends BaseConfigTask<Integer> {

    public CreateConfigTask(NodeBalancerConfigDetailFragment caller, int nodeBalancerId, int port, String protocol,
        String algorithm, String stickiness, String certificate, String privateKey, String checkType, int checkInterval,
        int checkTimeout, int checkAttempts, String checkPath, String checkBody) {
      super(caller, nodeBalancerId, port, protocol, algorithm, stickiness, certificate, privateKey, checkType,
          checkInterval, checkTimeout, checkAttempts, checkPath, checkBody);
    }

    @Override
    protected Integer exceptionalLabor() throws LinodeException {
      // Returns the new config's id from the API.
      return mApiClient.createConfiguration(mId, mPort, mProtocol, mAlgorithm, mStickiness, mCertificate, mPrivateKey,
          mCheckType, mCheckInterval, mCheckTimeout, mCheckAttempts, mCheckPath, mCheckBody);
    }

    @Override
    protected void onComplete(NodeBalancerConfigDetailFragment caller, Integer result, LinodeException error) {
      // A null result counts as failure, with error holding the reason. The broadcast goes out
      // whether or not the fragment is still there; the UI work below runs only if the caller is
      // still valid.
      if (result != null) {
        mBroadcastManager.sendBroadcast(new Intent(Broadcast.ACTION_CONFIG_ADDED));
      }
      if (isCallerValid(caller)) {
        AnimationHelper.fadeOutFast(caller.mLoadingOverlay);
        if (caller.mPositiveButton != null) {
          caller.mPositiveButton.setEnabled(true);
          caller.mNeutralButton.setEnabled(true);
          caller.mNegativeButton.setEnabled(true);
        }
        if (result != null) {
          AnimationHelper.fadeInFast(caller.mHeaderContent);
          Toast.makeText(caller.getActivity(), "Configuration successfully created.", Toast.LENGTH_SHORT).show();
          // In dialog mode the delete control is the dialog's positive button, and on a page it is
          // the footer button.
          if (caller.getDialog() != null) {
            caller.getDialog().setTitle(R.string.edit_config);
            caller.mPositiveButton.setVisibility(View.VISIBLE);
          } else {
            caller.getActivity().setTitle(R.string.edit_config);
            caller.mDeleteBtn.setVisibility(View.VISIBLE);
          }
          // The local config is rebuilt from the values that were sent, with an empty node list,
          // so later saves update it and the add-node control targets its id.
          NodeBalancerConfig config = new NodeBalancerConfig();
          config.CONFIGID = result;
          config.NODEBALANCERID = mId;
          config.PORT = mPort;
          config.PROTOCOL = mProtocol;
          config.ALGORITHM = mAlgorithm;
          config.STICKINESS = mStickiness;
          config.SSL_COMMONNAME = mCertificate;
          config.SSL_FINGERPRINT = mPrivateKey;
          config.CHECK = mCheckType;
          config.CHECK_INTERVAL = mCheckInterval;
          config.CHECK_TIMEOUT = mCheckTimeout;
          config.CHECK_ATTEMPTS = mCheckAttempts;
          config.CHECK_PATH = mCheckPath;
          config.CHECK_BODY = mCheckBody;
          config.mNodes = new ArrayList<Node>();
          // The adapter is backed by the new config's list, so added nodes are saved with it.
          caller.mAdapter.setData(config.mNodes);
          caller.mConfig = config;
          // Setting -1 switches the fragment to edit mode, which changes the title, the delete
          // controls and what the next save does.
          caller.mNodeBalancerId = -1;
        } else {
          DialogHelper.showError(caller.getActivity(), error.getMessage());
        }
      }
    }
  }

  private static class UpdateConfigTask
      extends BaseConfigTask<Boolean> {

    public UpdateConfigTask(NodeBalancerConfigDetailFragment caller, int configId, int port, String protocol,
        String algorithm, String stickiness, String certificate, String privateKey, String checkType, int checkInterval,
        int checkTimeout, int checkAttempts, String checkPath, String checkBody) {
      super(caller, configId, port, protocol, algorithm, stickiness, certificate, privateKey, checkType, checkInterval,
          checkTimeout, checkAttempts, checkPath, checkBody);
    }

    @Override
    protected Boolean exceptionalLabor() throws LinodeException {
      // The API call's return value is not used; if the call throws, true is never returned.
      mApiClient.updateConfiguration(mId, mPort, mProtocol, mAlgorithm, mStickiness, mCertificate, mPrivateKey,
          mCheckType, mCheckInterval, mCheckTimeout, mCheckAttempts, mCheckPath, mCheckBody);
      return true;
    }

    @Override
    protected void onComplete(NodeBalancerConfigDetailFragment caller, Boolean result, LinodeException error) {
      // On success the dialog is dismissed or the hosting activity finishes; on failure the form
      // is unlocked and the error is shown.
      if (result != null) {
        mBroadcastManager.sendBroadcast(
            new Intent(Broadcast.ACTION_CONFIG_CHANGED).putExtra(Broadcast.EXTRA_CONFIG_ID, mId));
      }
      if (isCallerValid(caller)) {
        if (result != null) {
          if (caller.getDialog() != null) {
            caller.dismiss();
          } else {
            caller.getActivity().finish();
          }
        } else {
          AnimationHelper.fadeOutFast(caller.mLoadingOverlay);
          if (caller.mPositiveButton != null) {
            caller.mPositiveButton.setEnabled(true);
            caller.mNeutralButton.setEnabled(true);
            caller.mNegativeButton.setEnabled(true);
          }
          DialogHelper.showError(caller.getActivity(), error.getMessage());
        }
      }
    }
  }

  /**
   * Holds the request values for create and update; mId is the balancer id for a create and the
   * config id for an update.
   */
  private static abstract class BaseConfigTask<T>
      extends BaseTask<NodeBalancerConfigDetailFragment, T> {

    protected int mId;
    protected int mPort;
    protected String mProtocol;
    protected String mAlgorithm;
    protected String mStickiness;
    protected String mCertificate;
    protected String mPrivateKey;
    protected String mCheckType;
    protected int mCheckInterval;
    protected int mCheckTimeout;
    protected int mCheckAttempts;
    protected String mCheckPath;
    protected String mCheckBody;

    public BaseConfigTask(NodeBalancerConfigDetailFragment caller, int id, int port, String protocol,
        String algorithm, String stickiness, String certificate, String privateKey, String checkType, int checkInterval,
        int checkTimeout, int checkAttempts, String checkPath, String checkBody) {
      super(caller, caller.getActivity());
      mId = id;
      mPort = port;
      mProtocol = protocol;
      mAlgorithm = algorithm;
      mStickiness = stickiness;
      mCertificate = certificate;
      mPrivateKey = privateKey;
      mCheckType = checkType;
      mCheckInterval = checkInterval;
      mCheckTimeout = checkTimeout;
      mCheckAttempts = checkAttempts;
      mCheckPath = checkPath;
      mCheckBody = checkBody;
    }
  }

  /**
   * Deletes one config by id, broadcasts that id on success and then closes the dialog or page.
   */
  private static class DeleteConfigTask
      extends BaseTask<NodeBalancerConfigDetailFragment, Boolean> {

    private int mConfigId;

    public DeleteConfigTask(NodeBalancerConfigDetailFragment caller, int configId) {
      super(caller, caller.getActivity());
      mConfigId = configId;
    }

    @Override
    protected Boolean exceptionalLabor() throws LinodeException {
      mApiClient.deleteConfiguration(mConfigId);
      return true;
    }

    @Override
    protected void onComplete(NodeBalancerConfigDetailFragment caller, Boolean result, LinodeException error) {
      // Listeners get the deleted id even if this fragment is already gone.
      if (result != null) {
        Intent intent = new Intent(Broadcast.ACTION_CONFIG_DELETED).putExtra(
            Broadcast.EXTRA_CONFIG_ID, mConfigId);
        mBroadcastManager.sendBroadcast(intent);
      }
      // On failure the controls are re-enabled and the error is shown, as in the create and update
      // tasks.
      if (isCallerValid(caller)) {
        if (result != null) {
          if (caller.getDialog() != null) {
            caller.dismiss();
          } else {
            caller.getActivity().finish();
          }
        } else {
          AnimationHelper.fadeOutFast(caller.mLoadingOverlay);
          if (caller.mPositiveButton != null) {
            caller.mPositiveButton.setEnabled(true);
            caller.mNeutralButton.setEnabled(true);
            caller.mNegativeButton.setEnabled(true);
          }
          DialogHelper.showError(caller.getActivity(), error.getMessage());
        }
      }
    }
  }

  /**
   * Lists the nodes and opens the node editor for a clicked row. setData swaps in the given list
   * rather than copying it, and the update methods change Node objects in place.
   */
  private class NodeAdapter
      extends BaseAdapter
      implements AdapterView.OnItemClickListener {

    private List<Node> mData = new ArrayList<>();

    /**
     * The given list is used as is, so later changes made through this adapter also show in any
     * other holder of that list.
     */
    public void setData(List<Node> data) {
      mData = data;
      notifyDataSetChanged();
    }

    @Override
    public int getCount() {
      return mData.size();
    }

    @Override
    public Node getItem(int position) {
      return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Row ids are the nodes' NODEIDs.
      return mData.get(position).NODEID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Recycled rows are reused as NodeView, and a new one is created only when none is given.
      if (convertView == null) {
        convertView = new NodeView(getActivity());
      }

      NodeView view = (NodeView) convertView;
      Node node = getItem(position);
      view.setData(node);

      return convertView;
    }

    /**
     * Removes at most the first node with this id; if none matches, the list is left unchanged.
     */
    public void removeWithId(int nodeId) {
      for (int i = 0; i < mData.size(); ++i) {
        if (mData.get(i).NODEID == nodeId) {
          mData.remove(i);
          notifyDataSetChanged();
          break;
        }
      }
    }

    /**
     * Only the first matching node is updated, and the list order does not change.
     */
    public void updateWithId(int nodeId, String label, String address, int weight, String mode) {
      for (Node node : mData) {
        if (node.NODEID == nodeId) {
          node.LABEL = label;
          node.ADDRESS = address;
          node.WEIGHT = weight;
          node.MODE = mode;
          notifyDataSetChanged();
          break;
        }
      }
    }

    public void addItem(Node node) {
      mData.add(node);
      notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // The clicked node goes to the editor as JSON; tablets get a stacked dialog, and other
      // devices get a separate activity.
      Bundle args = new Bundle();
      // Positions are offset by one for the list header
      args.putString(NodeEditFragment.EXTRA_NODE, mGson.toJson(mData.get(position - 1)));
      if (getResources().getBoolean(R.bool.is_tablet)) {
        NodeEditFragment subDialog = new NodeEditFragment();
        subDialog.setArguments(args);
        subDialog.show(getFragmentManager(), "sub-dialog");
      } else {
        startActivity(new Intent(getActivity(), NodeEditActivity.class).putExtras(args));
      }
    }
  }

  /**
   * An unchecked exception that carries the field that failed validation, so saveConfig can set
   * the message on that field and focus it.
   */
  private static class InvalidFormDataException
      extends IllegalArgumentException {

    private TextView mTarget;

    public InvalidFormDataException(TextView target, String reason) {
      super(reason);
      mTarget = target;
    }

    public TextView getTarget() {
      return mTarget;
    }
  }
}
