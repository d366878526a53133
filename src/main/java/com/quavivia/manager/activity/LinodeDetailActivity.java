/*
 * Shows one linode and its actions. onCreate registers a receiver for change and delete
 * broadcasts, then loadLinode runs GetLinodeTask, whose result setLinode writes into the views;
 * the first success also turns the menu on. Menu actions open edit, resize or SSH as a dialog or a
 * page, start GraphActivity, or run PowerTask. PowerTask reports success only by broadcasting a
 * change, which the receiver turns into another load, so every refresh goes through the same path.
 * Menu handlers read mLinode, so they rely on a load having finished.
 */
package com.quavivia.manager.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.inject.Inject;
import com.quavivia.manager.BaseTask;
import com.quavivia.manager.Datastore;
import com.quavivia.manager.R;
import com.quavivia.manager.animation.AnimationHelper;
import com.quavivia.manager.constant.Broadcast;
import com.quavivia.manager.fragment.LinodeEditFragment;
import com.quavivia.manager.fragment.LinodeResizeFragment;
import com.quavivia.manager.fragment.SshFragment;
import com.quavivia.manager.model.DataCenter;
import com.quavivia.manager.model.Linode;
import com.quavivia.manager.model.LinodeConfig;
import com.quavivia.manager.model.LinodeIp;
import com.quavivia.manager.model.LinodeJob;
import com.quavivia.manager.model.LinodePlan;
import com.quavivia.manager.util.DialogHelper;
import com.obvorix.linode.API_ACTION;
import com.obvorix.linode.LinodeException;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * Shows one linode (status, plan, location, public IPs, configs, pending jobs) and offers its
 * actions: edit, resize, SSH, graphs and power. It reloads when the linode changes and closes when
 * it is deleted.
 */
public class LinodeDetailActivity extends RoboActionBarActivity {

    /**
     * Intent extras. The label titles the screen before the first load finishes; the id selects
     * the linode and filters broadcasts.
     */
    public static final String EXTRA_LABEL = "LinodeDetailActivity_Label";
    public static final String EXTRA_ID = "LinodeDetailActivity_Id";

    /**
     * One tag is shared by every dialog showResponsive shows, so the receiver can find an open
     * edit dialog by it.
     */
    private static final String DIALOG_TAG = "dialog";

    @InjectView(R.id.linode_detail_content) private View mContent;
    @InjectView(R.id.loading_overlay) private View mLoadingOverlay;
    @InjectView(R.id.linode_status) private TextView mStatusView;
    @InjectView(R.id.linode_plan) private TextView mPlanView;
    @InjectView(R.id.linode_location) private TextView mLocationView;
    @InjectView(R.id.linode_ips) private TextView mIpsView;
    @InjectView(R.id.linode_configs) private TextView mConfigsView;
    @InjectView(R.id.linode_jobs) private TextView mJobsView;

    @Inject private Datastore mDatastore;

    /**
     * Read from EXTRA_ID, or -1 when absent. It keys the load, the power calls, the graphs and
     * broadcast filtering.
     */
    private int mLinodeId;
    /**
     * Null until the first load succeeds; the options menu is only shown once it is set.
     */
    private Linode mLinode;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for other linodes are ignored. One without the id extra reads as -1, so
            // it is ignored too unless mLinodeId is also -1.
            if (intent.getIntExtra(Broadcast.EXTRA_LINODE_ID, -1) != mLinodeId) {
                return;
            }

            // On tablets the edit form is a dialog over this screen; it never closes itself.
            Fragment dialog = getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
            if (dialog instanceof LinodeEditFragment) {
                ((DialogFragment) dialog).dismiss();
            }

            // A deletion closes the screen, since nothing is left to reload. The only other
            // registered action is a change, which reloads.
            if (Broadcast.ACTION_LINODE_DELETED.equals(intent.getAction())) {
                finish();
            } else {
                loadLinode();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.linode_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mLinodeId = getIntent().getIntExtra(EXTRA_ID, -1);
        setTitle(getIntent().getStringExtra(EXTRA_LABEL));

        IntentFilter filter = new IntentFilter();
        filter.addAction(Broadcast.ACTION_LINODE_CHANGED);
        filter.addAction(Broadcast.ACTION_LINODE_DELETED);
        // Registered before the first load, so a change broadcast during that load starts another
        // reload.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

        loadLinode();
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate, so the broadcast manager stops delivering to this
        // destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu stays empty until a load succeeds, because its handlers dereference mLinode.
        if (mLinode != null) {
            getMenuInflater().inflate(R.menu.linode_detail_menu, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every handled item returns true; only unknown ids fall through to the superclass.
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }
            case R.id.menu_edit: {
                Bundle args = new Bundle();
                args.putInt(LinodeEditFragment.EXTRA_LINODE_ID, mLinodeId);
                // Label and group come from the last loaded linode, so the form starts from what
                // the screen shows.
                args.putString(LinodeEditFragment.EXTRA_LABEL, mLinode.LABEL);
                args.putString(LinodeEditFragment.EXTRA_GROUP, mLinode.LPM_DISPLAYGROUP);
                showResponsive(new LinodeEditFragment(), LinodeEditActivity.class, args);
                break;
            }
            case R.id.menu_resize: {
                Bundle args = new Bundle();
                args.putInt(LinodeResizeFragment.EXTRA_LINODE_ID, mLinodeId);
                args.putInt(LinodeResizeFragment.EXTRA_PLAN_ID, mLinode.getPlanId());
                showResponsive(new LinodeResizeFragment(), LinodeResizeActivity.class, args);
                break;
            }
            case R.id.menu_ssh: {
                ArrayList<String> addresses = new ArrayList<String>();
                // Every loaded address is offered to SshFragment, in the order the linode holds
                // them.
                for (LinodeIp ip : mLinode.mIps) {
                    addresses.add(ip.IPADDRESS);
                }
                Bundle args = new Bundle();
                args.putStringArrayList(SshFragment.EXTRA_ADDRESSES, addresses);
                showResponsive(new SshFragment(), SshActivity.class, args);
                break;
            }
            case R.id.menu_graph_cpu: {
                // Types 1 to 3 are the ones GraphActivity titles as CPU, network and I/O and gives
                // a fourteen days long span.
                showGraph(1);
                break;
            }
            case R.id.menu_graph_network: {
                showGraph(2);
                break;
            }
            case R.id.menu_graph_io: {
                showGraph(3);
                break;
            }
            case R.id.menu_boot: {
                changePowerState(API_ACTION.LINODE_BOOT);
                break;
            }
            case R.id.menu_reboot: {
                changePowerState(API_ACTION.LINODE_REBOOT);
                break;
            }
            case R.id.menu_shutdown: {
                changePowerState(API_ACTION.LINODE_SHUTDOWN);
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
            }
        }

        return result;
    }

    private void loadLinode() {
        // The overlay covers the content while loading. GetLinodeTask fades it out when it
        // completes for a still valid activity, after success or failure.
        AnimationHelper.fadeInFast(mLoadingOverlay);
        new GetLinodeTask(this, mLinodeId).run();
    }

    /**
     * Tablets show the fragment as a dialog over this screen; phones open it full screen in its
     * host activity, which passes the extras on as the fragment's arguments.
     */
    private void showResponsive(DialogFragment fragment, Class<?> hostActivity, Bundle args) {
        // is_tablet is a resource flag, so the choice follows the device's configuration and not
        // the action.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            fragment.setArguments(args);
            fragment.show(getSupportFragmentManager(), DIALOG_TAG);
        } else {
            // putExtras copies the bundle's entries into the intent, so the host activity gets the
            // same keys the dialog would get as arguments.
            startActivity(new Intent(this, hostActivity).putExtras(args));
        }
    }

    private void showGraph(int type) {
        startActivity(new Intent(this, GraphActivity.class)
                .putExtra("GraphActivity.Id", mLinodeId)
                .putExtra("GraphActivity.Type", type));
    }

    /**
     * Boot and reboot need a config when the linode has several, so the user picks one first;
     * with one config or none, or for a shut down, the server chooses.
     */
    private void changePowerState(final API_ACTION action) {
        final List<LinodeConfig> configs = mLinode.mConfigs;

        // For example, a reboot on a linode with two configs opens a chooser. A single config, no
        // configs, or a shutdown with several configs goes straight to runPowerTask with null.
        if (action != API_ACTION.LINODE_SHUTDOWN && configs.size() > 1) {
            String[] labels = new String[configs.size()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = configs.get(i).Label;
            }

            new AlertDialog.Builder(this)
                    .setTitle(R.string.linode_detail_choose_config)
                    .setItems(labels, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the tapped row's index, and labels were built in the same
                            // order, so it indexes configs directly.
                            runPowerTask(action, configs.get(which).ConfigID);
                        }
                    })
                    .setNegativeButton(R.string.dialog_btn_cancel, null)
                    .show();
        } else {
            runPowerTask(action, null);
        }
    }

    private void runPowerTask(API_ACTION action, Integer configId) {
        AnimationHelper.fadeInFast(mLoadingOverlay);
        new PowerTask(this, mLinodeId, action, configId).run();
    }

    private void setLinode(Linode linode) {
        // Checked before the assignment, so only the first successful load redraws the menu;
        // reloads leave it as it is.
        boolean firstLoad = mLinode == null;
        mLinode = linode;

        setTitle(linode.LABEL);

        mStatusView.setText(getStatusText(linode.STATUS));

        String plan = "";
        // Plan and location names come from the lists preloaded at sign-in, parsed again on each
        // call. An id not found in them leaves the field empty.
        for (LinodePlan linodePlan : mDatastore.getLinodePlans()) {
            if (linodePlan.PLANID == linode.getPlanId()) {
                plan = linodePlan.LABEL;
                break;
            }
        }
        mPlanView.setText(plan);

        String location = "";
        for (DataCenter dataCenter : mDatastore.getDataCenters()) {
            if (dataCenter.DATACENTERID == linode.DATACENTERID) {
                location = dataCenter.LOCATION;
                break;
            }
        }
        mLocationView.setText(location);

        // One list is reused for IPs, configs and jobs; it is cleared before each refill so
        // entries do not carry over.
        List<String> lines = new ArrayList<String>();
        for (LinodeIp ip : linode.mIps) {
            lines.add(ip.IPADDRESS);
        }
        mIpsView.setText(joinLines(lines));

        lines.clear();
        for (LinodeConfig config : linode.mConfigs) {
            lines.add(config.Label);
        }
        mConfigsView.setText(joinLines(lines));

        lines.clear();
        for (LinodeJob job : linode.mJobs) {
            lines.add(job.LABEL);
        }
        mJobsView.setText(joinLines(lines));

        if (firstLoad) {
            // Redraws the menu now that mLinode is set, so onCreateOptionsMenu inflates it this
            // time.
            supportInvalidateOptionsMenu();
        }
    }

    private String getStatusText(int status) {
        switch (status) {
            case -1:
                return getString(R.string.linode_detail_status_being_created);
            case 0:
                return getString(R.string.linode_detail_status_brand_new);
            case 1:
                return getString(R.string.linode_detail_status_running);
            case 2:
                return getString(R.string.linode_detail_status_powered_off);
            default:
                // A status code with no text is shown as its number; for example, 3 shows as "3".
                return Integer.toString(status);
        }
    }

    private String joinLines(List<String> lines) {
        // An empty list shows the none string instead of a blank field; otherwise each entry goes
        // on its own line.
        return lines.isEmpty() ? getString(R.string.linode_detail_none) : TextUtils.join("\n", lines);
    }


    /**
     * Static, so the task holds no hidden reference to the activity; BaseTask keeps only a weak
     * one.
     */
    private static class GetLinodeTask extends BaseTask<LinodeDetailActivity, Linode> {

        private final int mLinodeId;

        public GetLinodeTask(LinodeDetailActivity activity, int linodeId) {
            super(activity, activity);
            mLinodeId = linodeId;
        }

        @Override
        protected Linode exceptionalLabor() throws LinodeException {
            return mApiClient.getLinode(mLinodeId);
        }

        @Override
        protected void onComplete(LinodeDetailActivity activity, Linode result, LinodeException ex) {
            // A finishing or collected activity gets nothing, not even the overlay fade, since its
            // views are no longer shown.
            if (isCallerValid(activity)) {
                if (result != null) {
                    activity.setLinode(result);
                    AnimationHelper.fadeIn(activity.mContent);
                } else {
                    // On failure BaseTask passes a null result together with the caught exception,
                    // so ex is set in this branch.
                    DialogHelper.showError(activity, ex.getMessage());
                }
                AnimationHelper.fadeOut(activity.mLoadingOverlay);
            }
        }
    }

    /**
     * Boots, reboots or shuts down the linode. Success is broadcast as a change, which makes this
     * screen (and the linodes grid) reload, so the status shown follows the server.
     */
    private static class PowerTask extends BaseTask<LinodeDetailActivity, Boolean> {

        private final int mLinodeId;
        private final API_ACTION mAction;
        private final Integer mConfigId;

        public PowerTask(LinodeDetailActivity activity, int linodeId, API_ACTION action,
                         Integer configId) {
            super(activity, activity);
            mLinodeId = linodeId;
            mAction = action;
            mConfigId = configId;
        }

        @Override
        protected Boolean exceptionalLabor() throws LinodeException {
            mApiClient.setLinodePowerState(mLinodeId, mAction, mConfigId);
            // The call's result is not used. Returning true only marks success, since a failed
            // call throws and BaseTask turns that into a null result.
            return true;
        }

        @Override
        protected void onComplete(LinodeDetailActivity activity, Boolean result, LinodeException ex) {
            // Success is broadcast even when the activity is gone, so other screens still hear of
            // the change. The overlay stays up until the reload that the broadcast starts
            // finishes.
            if (result != null) {
                mBroadcastManager.sendBroadcast(new Intent(Broadcast.ACTION_LINODE_CHANGED)
                        .putExtra(Broadcast.EXTRA_LINODE_ID, mLinodeId));
            } else if (isCallerValid(activity)) {
                // On failure the overlay is lowered and the error shown, but only when the
                // activity can still take them.
                AnimationHelper.fadeOut(activity.mLoadingOverlay);
                DialogHelper.showError(activity, ex.getMessage());
            }
        }
    }
}
