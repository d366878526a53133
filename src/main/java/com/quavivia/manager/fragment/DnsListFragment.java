/*
 * Shows the user's DNS domains in a sectioned list with a pinned header, loading them through
 * GetDomainsTask and refreshing them on pull-to-refresh, after a delete, or when a local broadcast
 * reports a change or deletion. Master items are reported to a DnsListener, which is the
 * DnsFragment found in the host's fragment_frame. Other items open DnsEditFragment as a dialog on
 * tablets or DnsEditActivity on phones. A long press confirms, then runs DeleteDnsTask, which
 * reloads the list when it succeeds. After each load, requestSelectItem moves the check to a
 * master item and passes the mForceRefresh flag set by pull-to-refresh on to the listener.
 */
package com.quavivia.manager.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.quavivia.manager.BaseTask;
import com.quavivia.manager.Datastore;
import com.quavivia.manager.R;
import com.quavivia.manager.activity.AddDomainActivity;
import com.quavivia.manager.activity.DnsEditActivity;
import com.quavivia.manager.animation.AnimationHelper;
import com.quavivia.manager.constant.Broadcast;
import com.quavivia.manager.model.Domain;
import com.quavivia.manager.util.DialogHelper;
import com.obvorix.linode.LinodeException;

import java.util.ArrayList;
import java.util.List;

import oak.SectionAdapter;
import oak.widget.SectionListView;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class DnsListFragment extends RoboFragment implements OnRefreshListener {
    @Inject private Datastore mDatastore;
    @InjectView(R.id.loading_overlay) private View mLoadingOverlay;
    @InjectView(R.id.pull_to_refresh_layout) private PullToRefreshLayout mPtrLayout;
    @InjectView(R.id.empty_wrapper) private View mEmptyWrapper;
    @InjectView(android.R.id.empty) private TextView mEmptyView;
    @InjectView(android.R.id.list) private SectionListView mListView;

    /**
     * Created in onViewCreated; the tasks and the receiver reach it, so it must exist before
     * either of them runs.
     */
    private DnsAdapter mAdapter;
    /**
     * The last master position reported to the listener; requestSelectItem may set it to
     * ListView.INVALID_POSITION (-1) when no master is found.
     */
    private int mSelectedPosition;
    /**
     * Set only by pull-to-refresh, passed to the listener by the next requestSelectItem in
     * single-choice mode, then cleared there.
     */
    private boolean mForceRefresh = false;
    /**
     * Stays null when no DnsFragment sits in fragment_frame; taps and selections then only change
     * the checked item and notify nobody.
     */
    private DnsListener mDnsListener;

    public interface DnsListener {
        public void onDomainClick(Domain domain, boolean forceRefresh);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dns_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both the list and the empty wrapper are pullable, so a refresh is still possible when
        // there are no domains to show.
        ActionBarPullToRefresh.from(getActivity())
            .theseChildrenArePullable(android.R.id.list, R.id.empty_wrapper)
            .listener(this)
            .setup(mPtrLayout);

        String feature = getString(R.string.feature_domain);
        // The feature name fills both placeholders of the empty-text format.
        mEmptyView.setText(getString(R.string.empty_text, feature, feature));
        mListView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.dns_list_header, mListView, false));
        // The adapter is built before the first GetDomainsTask runs, because that task's
        // onComplete writes into caller.mAdapter.
        mListView.setAdapter(mAdapter = new DnsAdapter(getActivity()));

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // The domain is read at the long press, so a reload while the dialog is open
                // cannot change which domain OK deletes.
                final int dnsId = mAdapter.getItem(position).DOMAINID;
                // Cancel has no listener and only dismisses; OK shows the overlay, which stays up
                // until the delete fails or the reload after it finishes.
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.confirm_delete)
                    .setMessage(R.string.confirm_delete_domain)
                    .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mLoadingOverlay.setVisibility(View.VISIBLE);
                            new DeleteDnsTask(DnsListFragment.this, dnsId).run();
                        }
                    })
                    .setNegativeButton(R.string.dialog_btn_cancel, null);
                dialog.show();
                // Returning true consumes the long press so it is not also handled as a click.
                return true;
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Domain domain = mAdapter.getItem(position);
                // Only master items count as a selection; any other item opens the editor and
                // leaves the master selection unchanged.
                if (domain.isMaster()) {
                    // master list item handled by DnsFragment
                    mSelectedPosition = position;
                    if (mDnsListener != null) {
                        // A tap never forces a refresh; only pull-to-refresh sets that flag.
                        mDnsListener.onDomainClick(mAdapter.getItem(position), false);
                    }
                } else {
                    // handle child list item here, don't change selected item
                    mListView.setItemChecked(position, false);
                    // In single-choice mode the tap has just checked the child, so the check is
                    // put back on the previous master, or removed when there was none (-1).
                    if (mSelectedPosition >= 0) {
                        mListView.setItemChecked(mSelectedPosition, true);
                    }

                    Bundle args = DnsEditFragment.createArgs(mAdapter.getItem(position));
                    // The same args go to the dialog or the activity; only the host differs
                    // between tablet and phone.
                    if (getResources().getBoolean(R.bool.is_tablet)) {
                        DialogFragment dialog = new DnsEditFragment();
                        dialog.setArguments(args);
                        dialog.show(getFragmentManager(), "dialog");
                    } else {
                        startActivity(new Intent(getActivity(), DnsEditActivity.class).putExtras(args));
                    }
                }
            }
        });

        // The overlay stays up until GetDomainsTask fades it out, whether the load succeeds or
        // fails.
        mLoadingOverlay.setVisibility(View.VISIBLE);
        new GetDomainsTask(this).run();
    }

    @Override
    public void onRefreshStarted(View view) {
        // The flag is read when the load completes and requestSelectItem reports the selection.
        mForceRefresh = true;
        new GetDomainsTask(this).run();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.dns_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the add-domain item is handled here; any other item goes to the superclass, which
        // decides the result.
        boolean handled = true;
        if (item.getItemId() == R.id.menu_add_domain) {
            if (getResources().getBoolean(R.bool.is_tablet)) {
                DialogFragment dialog = new AddDomainFragment();
                dialog.show(getFragmentManager(), "dialog");
            } else {
                startActivity(new Intent(getActivity(), AddDomainActivity.class));
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Registered in onAttach and removed in onDetach, so broadcasts reach the list only while
        // the fragment is attached.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Broadcast.ACTION_DNS_DELETED);
        filter.addAction(Broadcast.ACTION_DNS_CHANGED);
        LocalBroadcastManager.getInstance(activity).registerReceiver(mReceiver, filter);

        // The host must be an ActionBarActivity, and whatever sits in fragment_frame must be a
        // DnsFragment, or these casts throw.
        DnsFragment dnsFragment = (DnsFragment)((ActionBarActivity)activity).
            getSupportFragmentManager().
            findFragmentById(R.id.fragment_frame);
        if (dnsFragment != null) {
            mDnsListener = dnsFragment;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }

    //request to select an item
    private void requestSelectItem(int position) {
        // In any other choice mode nothing happens, and mForceRefresh is not cleared either.
        if (mListView.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
            // Clamping example with 5 items: -1 becomes 0 and 7 becomes 4; with 0 items, 0 becomes
            // -1.
            if (position < 0 && mAdapter.getCount() > 0) {
                // -1 is the first selection after listview created
                position = 0;
            } else if (position >= mAdapter.getCount()) {
                // check if out of bounds
                position = mAdapter.getCount() - 1;
            }

            // if selection isn't a domain, try backing up until we find one or reach
            // beginning of list
            for ( ; position >= 0 && !mAdapter.getItem(position).isMaster(); position--);

            // Example: items [master A, child, child] and position 2 back up to 0, so A is
            // checked; with no master, position ends at -1.
            mListView.setItemChecked(position, true);
            // the mListView position might be -1 even if there are items in the list, so force
            position = mListView.getCheckedItemPosition();
            // The value read back can be INVALID_POSITION, which the child-click handler checks
            // for before restoring a check.
            mSelectedPosition = position;
            if (mDnsListener != null) {
                if (position != ListView.INVALID_POSITION) {
                    mDnsListener.onDomainClick(mAdapter.getItem(position), mForceRefresh);
                } else {
                    // we have no DNS domains in the list
                    mDnsListener.onDomainClick(null, false);
                }
            }
            // Cleared here so later selections, such as one after a delete, do not force a refresh
            // again.
            mForceRefresh = false;
        }
    }

    /**
     * Loads all domains and, when its caller is still valid, fills the adapter, restores the
     * selection and hides both loading indicators.
     */
    private static class GetDomainsTask extends BaseTask<DnsListFragment,List<Domain>> {
        public GetDomainsTask(DnsListFragment caller) {
            super(caller, caller.getActivity());
        }

        @Override
        protected List<Domain> exceptionalLabor() throws LinodeException {
            // mApiClient comes from BaseTask; a LinodeException thrown here reaches onComplete
            // with a null result.
            return mApiClient.getDomains();
        }

        @Override
        protected void onComplete(DnsListFragment caller, List<Domain> result, LinodeException e) {
            if (isCallerValid(caller)) {
                // A null result with error code 5 is handled as an empty list; any other failure
                // shows the error and leaves the current list unchanged.
                if (result == null && e.getErrorCode() != 5) {
                    //result will be null on user with no dns
                    DialogHelper.showError(caller.getActivity(), e.getMessage());
                } else {
                    if (result == null) {
                        //dummy value to force UI to draw empty view
                        result = new ArrayList<Domain>();
                    }
                    // The empty view is attached only once a load has gone through, so the list
                    // shows the empty wrapper only after a result has arrived.
                    caller.mListView.setEmptyView(caller.mEmptyWrapper);
                    caller.mAdapter.setData(result);
                    // The checked position from before the reload is passed on, so the selection
                    // survives a refresh; requestSelectItem clamps it if the list got shorter.
                    int position = caller.mListView.getCheckedItemPosition();
                    caller.requestSelectItem(position);
                }

                // Both indicators are cleared after success and after an error, so neither the
                // overlay nor the pull spinner is left showing.
                AnimationHelper.fadeOut(caller.mLoadingOverlay);
                caller.mPtrLayout.setRefreshComplete();
            }
        }
    }

    /**
     * Deletes one domain by id, then reloads the whole list rather than removing the row locally.
     */
    private static class DeleteDnsTask extends BaseTask<DnsListFragment,Boolean> {
        private int mDnsId;

        public DeleteDnsTask(DnsListFragment caller, int dnsId) {
            super(caller, caller.getActivity());
            mDnsId = dnsId;
        }

        @Override
        protected Boolean exceptionalLabor() throws LinodeException {
            mApiClient.deleteDomain(mDnsId);
            // The constant true is what onComplete tests: a non-null result means deleteDomain
            // returned without throwing.
            return true;
        }

        @Override
        protected void onComplete(DnsListFragment caller, Boolean result, LinodeException e) {
            if (isCallerValid(caller)) {
                if (result != null) {
                    // The overlay stays visible here; the reload's own onComplete fades it out.
                    new GetDomainsTask(caller).run();
                } else {
                    caller.mLoadingOverlay.setVisibility(View.INVISIBLE);
                    DialogHelper.showError(caller.getActivity(), e.getMessage());
                }
            }
        }
    }

    /**
     * Groups domains into sections by their getSection value and keeps its own reference to the
     * list so rows can be removed without a reload.
     */
    private static class DnsAdapter extends SectionAdapter<Domain> {
        private LayoutInflater mInflater;
        private List<Domain> mData;

        public DnsAdapter(Context ctx) {
            mInflater = LayoutInflater.from(ctx);
        }

        @Override
        protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
            TextView headerView = (TextView)view.findViewById(R.id.list_header);
            String sectionTitle = getSectionsWithFullName()[getSectionForPosition(position)];
            // An empty section title hides the header even where a section boundary would show
            // one.
            if (displaySectionHeader && !sectionTitle.equals("")) {
                headerView.setVisibility(View.VISIBLE);
                headerView.setText(sectionTitle);
            } else {
                headerView.setVisibility(View.GONE);
            }
        }

        @Override
        public View getAmazingView(int position, View convertView, ViewGroup parent) {
            DnsViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.dns_list_item, parent, false);
                holder = new DnsViewHolder();
                holder.label = (TextView)convertView.findViewById(android.R.id.text1);
                convertView.setTag(holder);
            } else {
                holder = (DnsViewHolder)convertView.getTag();
            }

            Domain domain = getItem(position);
            // Rows show Domain.toString(); only master rows get the disclosure arrow, and other
            // rows clear it, because recycled views may still carry it.
            holder.label.setText(domain.toString());
            if (domain.isMaster()) {
                holder.label.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_disclosure_arrow, 0);
            } else {
                holder.label.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            return convertView;
        }

        @Override
        public void configurePinnedHeader(View header, int position, int alpha) {
            TextView lSectionHeader = (TextView) header;
            lSectionHeader.setText(getSectionsWithFullName()[getSectionForPosition(position)]);
        }

        @Override
        public int getPinnedHeaderState(int position) {
            // Besides the checks on position and count, an item with an empty section never shows
            // a pinned header.
            if (position < 0 || getCount() == 0 || getItem(position).getSection().equals("")) {
                // Don't show header for positions off of the top
                return PINNED_HEADER_GONE;
            } else {
                // Otherwise, we'll return either PINNED_HEADER_PUSHED_UP or
                // PINNED_HEADER_VISIBLE depending on section changes.
                return super.getPinnedHeaderState(position);
            }
        }

        @Override
        public void setData(List<Domain> unSectionedList) {
            super.setData(unSectionedList);
            // mData is the same list object that was passed in, so removeWithId also modifies the
            // list the caller handed over.
            mData = unSectionedList;
        }

        public void removeWithId(int id) {
            // Only the first domain with a matching id is removed; with no match, the adapter is
            // left unchanged. setData must have run first, or mData is null.
            for (int i = 0; i < mData.size(); i++) {
                if (mData.get(i).DOMAINID == id) {
                    mData.remove(i);
                    //call the SectionAdapter setData method, not the overridden version
                    super.setData(mData);
                    break;
                }
            }
        }

        private static class DnsViewHolder {
            TextView label;
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Broadcast.ACTION_DNS_DELETED.equals(intent.getAction())) {
                // remove the deleted DNS domain from the list view
                int dnsId = intent.getIntExtra(Broadcast.EXTRA_DNS_ID, -1);
                mAdapter.removeWithId(dnsId);

                // The check moves off the removed row only when a listener exists to show the new
                // selection.
                if (mDnsListener != null) {
                    // run a selection check on the master
                    requestSelectItem(mListView.getCheckedItemPosition());
                }
            } else if (Broadcast.ACTION_DNS_CHANGED.equals(intent.getAction())) {
                // The pull indicator is cleared at once instead of waiting for the reload.
                mPtrLayout.setRefreshComplete();
                // A change is handled by a full reload, unlike a deletion, which removes the row
                // locally.
                new GetDomainsTask(DnsListFragment.this).run();
            }
        }
    };
}
