/*
 * Shows one node balancer: its addresses, data center location, two graph thumbnails and a list of
 * its configs, plus buttons to add or edit. Loading starts with GetNodeBalancerTask, which fetches
 * the node balancer through the API client. On success it fills the header and list through
 * setNodeBalancer, then starts two GraphTask instances that fetch thumbnail bitmaps. A load starts
 * from onViewCreated, pull-to-refresh, setNodeBalancerId or a local broadcast, and an id of -1
 * means nothing is selected. On tablets the config and edit screens open as dialogs; elsewhere
 * they open as activities.
 */
package com.quavivia.manager.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.quavivia.manager.ApiClient;
import com.quavivia.manager.BaseTask;
import com.quavivia.manager.Datastore;
import com.quavivia.manager.R;
import com.quavivia.manager.activity.GraphActivity;
import com.quavivia.manager.activity.NodeBalancerConfigDetailActivity;
import com.quavivia.manager.activity.NodeBalancerEditActivity;
import com.quavivia.manager.animation.AnimationHelper;
import com.quavivia.manager.constant.Broadcast;
import com.quavivia.manager.model.DataCenter;
import com.quavivia.manager.model.NodeBalancer;
import com.quavivia.manager.model.NodeBalancerConfig;
import com.quavivia.manager.util.DialogHelper;
import com.quavivia.manager.widget.NodeBalancerConfigView;
import com.obvorix.linode.LinodeException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Holds the current id, the last loaded node balancer and the running tasks, which the nested
 * static task classes reach through the caller passed to them.
 */
public class NodeBalancerDetailFragment extends RoboFragment
	implements OnRefreshListener {
	 /**
	  * Static so that it keeps no implicit reference to the fragment; it gets the fragment back
	  * only through the caller passed to onComplete.
	  */
	 private static class GetNodeBalancerTask extends BaseTask<NodeBalancerDetailFragment, NodeBalancer> {
		private int mNodeBalancerId;

		public GetNodeBalancerTask(NodeBalancerDetailFragment detailFragment, int nodeBalancerId) {
			super(detailFragment, detailFragment.getActivity());
			// Setting the busy flag in the constructor blocks the edit menu from the moment a load
			// is queued, not just once it runs; onComplete clears it.
			detailFragment.mTaskRunning = true;
			mNodeBalancerId = nodeBalancerId;
		}

		/**
		 * Runs off the UI thread through BaseTask and returns the node balancer, or throws the API
		 * error that onComplete receives as ex.
		 */
		@Override
		protected NodeBalancer exceptionalLabor() throws LinodeException {
			return mApiClient.getNodeBalancer(mNodeBalancerId);
		}

		/**
		 * Does nothing when isCallerValid rejects the fragment, so a detached fragment's views are
		 * left alone.
		 */
		@Override
		protected void onComplete(NodeBalancerDetailFragment caller, NodeBalancer result, LinodeException ex) {
			if (isCallerValid(caller)) {
				caller.mTaskRunning = false;
				if (result != null) {
					caller.setNodeBalancer(result);

					// Hides both thumbnails and shows their spinners before the graph tasks start,
					// so old images are not shown during the reload.
					caller.mConnGraphThumb.setVisibility(View.INVISIBLE);
					caller.mTrafficGraphThumb.setVisibility(View.INVISIBLE);
					caller.mConnGraphProgress.setVisibility(View.VISIBLE);
					caller.mTrafficGraphProgress.setVisibility(View.VISIBLE);

					// Graphs start only after a successful load and use the id from the result,
					// not the fragment's current id.
					caller.mGraphTaskConn = new GraphTask(caller, caller.mConnGraphThumb, caller.mConnGraphProgress,
							caller.mConnGraphWrapper, result.NODEBALANCERID, ApiClient.GRAPH_TYPE_CONN, ApiClient.SPAN_8H).run();

					caller.mGraphTaskTraffic = new GraphTask(caller, caller.mTrafficGraphThumb, caller.mTrafficGraphProgress,
							caller.mTrafficGraphWrapper, result.NODEBALANCERID, ApiClient.GRAPH_TYPE_TRAFFIC, ApiClient.SPAN_8H).run();

					AnimationHelper.fadeInFast(caller.mListView);
				} else {
					final String errorMsg;
					// Error code 5 gets the object-deleted message naming the node balancer
					// feature; any other error shows the API's own message.
					if (ex.getErrorCode() == 5) {
						errorMsg = caller.getString(R.string.object_deleted_message,
								caller.getString(R.string.feature_nodebalancer));
					} else {
						errorMsg = ex.getMessage();
					}

					DialogHelper.showError(caller.getActivity(), errorMsg);
				}

				// Runs on success and on failure, so the overlay and the pull-to-refresh spinner
				// are always cleared once a valid caller gets the result.
				AnimationHelper.fadeOutFast(caller.mLoadingOverlay);
				caller.mPtrLayout.setRefreshComplete();
			}
		}
	}

	/**
	 * Fetches one graph image sized to its thumbnail, then shows it or a placeholder.
	 */
	private static class GraphTask extends BaseTask<NodeBalancerDetailFragment, Bitmap> {
		/**
		 * Weak references keep the task from holding views alive after the fragment's layout is
		 * gone.
		 */
		private WeakReference<ImageView> mTargetRef;
		private WeakReference<View> mLoadingViewRef;
		private WeakReference<View> mTargetWrapperRef;
		private int mNbId;
		/**
		 * Pixel size requested from the API, worked out once in the constructor from the
		 * thumbnail's layout.
		 */
		private int mWidth;
		private int mHeight;
		private String mType;
		private String mSpan;

		public GraphTask(NodeBalancerDetailFragment caller, ImageView target, View loadingView,
				View targetWrapper, int nbId, String type, String span) {
			// Must be built on the UI thread after layout, because it changes view visibility and
			// reads the measured size.
			super(caller, caller.getActivity());

			target.setVisibility(View.INVISIBLE);
			mTargetRef = new WeakReference<ImageView>(target);

			loadingView.setVisibility(View.VISIBLE);
			mLoadingViewRef = new WeakReference<View>(loadingView);

			// The wrapper stays unclickable until a bitmap arrives, so a tap cannot open the full
			// graph while nothing is shown.
			targetWrapper.setClickable(false);
			mTargetWrapperRef = new WeakReference<View>(targetWrapper);

			mNbId = nbId;

			final float density = caller.getResources().getDisplayMetrics().density;

			// Requested size is twice the thumbnail's size in dp
			mWidth = target.getMeasuredWidth() - target.getPaddingLeft() - target.getPaddingRight();
			// For example, a measured width of 330 px with 15 px padding on each side at density
			// 1.5 gives 300 px, 200 dp, and a request of 400.
			mWidth = Math.round(mWidth / density) * 2;

			// Height uses getHeight rather than the measured height; a thumbnail 180 px high with
			// no padding at density 1.5 requests 240.
			mHeight = target.getHeight() - target.getPaddingTop() - target.getPaddingBottom();
			mHeight = Math.round(mHeight / density) * 2;

			mType = type;
			mSpan = span;
		}

		@Override
		protected Bitmap exceptionalLabor() throws LinodeException {
			return mApiClient.getNbGraph(mNbId, mWidth, mHeight, mType, mSpan);
		}

		@Override
		protected void onComplete(NodeBalancerDetailFragment caller, Bitmap result,
				LinodeException ex) {
			final ImageView target = mTargetRef.get();
			final View loadingView = mLoadingViewRef.get();
			final View targetWrapper = mTargetWrapperRef.get();

			// If the fragment or any of its views is gone, the bitmap is recycled right away,
			// since nothing will display it.
			if (!isCallerValid(caller) || target == null || loadingView == null || targetWrapper == null) {
				if (result != null) {
					result.recycle();
				}
				return;
			}

			// Only a real bitmap makes the wrapper clickable again, so a failed graph cannot be
			// opened.
			if (result != null) {
				target.setScaleType(ImageView.ScaleType.CENTER_CROP);
				target.setImageBitmap(result);
				targetWrapper.setClickable(true);
			} else {
				// CENTER_INSIDE keeps the placeholder drawable unscaled-up inside the thumbnail,
				// unlike the cropped real graph.
				target.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				target.setImageResource(R.drawable.graph_unavailable);
			}

			AnimationHelper.fadeInFast(target);
			AnimationHelper.fadeOutFast(loadingView);
		}
	}

	/**
	 * Argument keys read in onCreate: the node balancer id and the title shown before the load
	 * finishes.
	 */
	public static final String EXTRA_ID = "NodeBalancerDetailFragment.Id";

	public static final String EXTRA_LABEL = "NodeBalancerDetailFragment.Label";
	/*
	 * Static Classes
	 */
	private static class NodeBalancerConfigAdapter extends BaseAdapter {
		/**
		 * Starts empty so getCount works before any load, and later points at the list handed to
		 * setData.
		 */
		private List<NodeBalancerConfig> mData = new ArrayList<NodeBalancerConfig>();
		private Context mContext;

		public NodeBalancerConfigAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public NodeBalancerConfig getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the config's CONFIGID as the stable item id.
			return mData.get(position).CONFIGID;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled NodeBalancerConfigView when the list offers one, otherwise creates
			// a new one.
			if (convertView == null) {
				convertView = new NodeBalancerConfigView(mContext);
			}

			final NodeBalancerConfigView configView = (NodeBalancerConfigView) convertView;
			configView.setData(getItem(position));

			return convertView;
		}

		/**
		 * Keeps the caller's list itself rather than a copy, so removeWithId changes that same
		 * list.
		 */
		public void setData(List<NodeBalancerConfig> data) {
			mData = data;
			notifyDataSetChanged();
		}

		/**
		 * Removes only the first config with a matching CONFIGID and refreshes the list; an
		 * unknown id, such as -1, changes nothing.
		 */
		public void removeWithId(int id) {
			for (int i = 0; i < mData.size(); i++) {
				NodeBalancerConfig config = mData.get(i);
				if (config.CONFIGID == id) {
					mData.remove(i);
					notifyDataSetChanged();
					break;
				}
			}
		}

	}

	/*
	 * Members
	 */
	@Inject private Datastore mDatastore;
	/**
	 * These views are injected from the layout and are available from onViewCreated on.
	 */
	@InjectView(android.R.id.list) private ListView mListView;
	@InjectView(R.id.loading_overlay) private View mLoadingOverlay;
	@InjectView(R.id.pull_to_refresh_layout) private PullToRefreshLayout mPtrLayout;
	private TextView mIpView4;
	private TextView mIpView6;
	private TextView mLocationView;
	private ImageView mConnGraphThumb;
	private ImageView mTrafficGraphThumb;
	private View mConnGraphProgress;
	private View mTrafficGraphProgress;
	private View mConnGraphWrapper;
	private View mTrafficGraphWrapper;

	private NodeBalancerConfigAdapter mAdapter;

	/**
	 * Turns a clicked config into JSON for the config screen's argument.
	 */
	private Gson mGson = new Gson();

	/**
	 * -1 means no node balancer is selected; loading, the receiver and the options menu all check
	 * it.
	 */
	private int mNodeBalancerId = -1;

	private BaseTask mNodeBalancerTask;

	private BaseTask mGraphTaskConn;

	private BaseTask mGraphTaskTraffic;

	/**
	 * True from the start of a node balancer load until a valid onComplete; while true the edit
	 * item does nothing.
	 */
	private boolean mTaskRunning = false;
	private NodeBalancer mNodeBalancer;

	/**
	 * Reloads for changed node balancers and for changed or added configs, but only when an id is
	 * set; a deleted config is removed from the list in place without a reload.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((mNodeBalancerId != -1) &&
					(Broadcast.ACTION_NODEBALANCER_CHANGED.equals(intent.getAction()) || Broadcast.ACTION_CONFIG_CHANGED
							.equals(intent.getAction()) || Broadcast.ACTION_CONFIG_ADDED.equals(intent.getAction()))) {
				mLoadingOverlay.setVisibility(View.VISIBLE);
				mNodeBalancerTask = new GetNodeBalancerTask(NodeBalancerDetailFragment.this, mNodeBalancerId).run();
			} else if (Broadcast.ACTION_CONFIG_DELETED.equals(intent.getAction())) {
				mAdapter.removeWithId(intent.getIntExtra(Broadcast.EXTRA_CONFIG_ID, -1));
			}

		}
	};

	/*
	 * Public Methods
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments may be absent, in which case the id stays -1 until setNodeBalancerId sets it.
		final Bundle args = getArguments();
		if (args != null) {
			mNodeBalancerId = args.getInt(EXTRA_ID, -1);
			getActivity().setTitle(args.getString(EXTRA_LABEL));
		}

		// Needed so onCreateOptionsMenu is called and the edit item can appear.
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The same four actions that onReceive handles.
		IntentFilter filter = new IntentFilter();

		filter.addAction(Broadcast.ACTION_NODEBALANCER_CHANGED);
		filter.addAction(Broadcast.ACTION_CONFIG_DELETED);
		filter.addAction(Broadcast.ACTION_CONFIG_CHANGED);
		filter.addAction(Broadcast.ACTION_CONFIG_ADDED);

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Unregisters in onDetach to match the registration in onAttach.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.basic_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Only the list is pullable; a pull calls onRefreshStarted.
		ActionBarPullToRefresh.from(getActivity())
			.theseChildrenArePullable(android.R.id.list)
			.listener(this)
			.setup(mPtrLayout);

		final LayoutInflater inflater = getActivity().getLayoutInflater();

		// Inflated with the list as parent but not attached, so that addHeaderView can add it with
		// the right layout parameters.
		final ViewGroup header = (ViewGroup) inflater.inflate(R.layout.nb_detail_header, mListView, false);

		mIpView4 = (TextView) header.findViewById(R.id.nodebalancer_address4);
		mIpView6 = (TextView) header.findViewById(R.id.nodebalancer_address6);
		mLocationView = (TextView) header.findViewById(R.id.nodebalancer_location);

		mConnGraphThumb = (ImageView) header.findViewById(R.id.connections_graph_thumb);
		mTrafficGraphThumb = (ImageView) header.findViewById(R.id.traffic_graph_thumb);

		mConnGraphProgress = header.findViewById(R.id.connections_graph_progress);
		mTrafficGraphProgress = header.findViewById(R.id.traffic_graph_progress);

		mConnGraphWrapper = header.findViewById(R.id.connections_graph_wrapper);
		mTrafficGraphWrapper = header.findViewById(R.id.traffic_graph_wrapper);

		final View.OnClickListener graphClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				graphClicked(v);
			}
		};

		mConnGraphWrapper.setOnClickListener(graphClick);
		mTrafficGraphWrapper.setOnClickListener(graphClick);

		// Added as not selectable, and it shifts adapter positions by one, which the item click
		// handler takes into account.
		mListView.addHeaderView(header, null, false);

		final ViewGroup footer = (ViewGroup) inflater.inflate(R.layout.nb_detail_footer, mListView, false);

		footer.findViewById(R.id.create_config_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createConfigClicked();
			}
		});

		mListView.addFooterView(footer, null, false);

		mAdapter = new NodeBalancerConfigAdapter(getActivity());
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Bundle args = new Bundle();

				// The list reports positions that include the one header row, so the adapter index
				// is one lower.
				final NodeBalancerConfig config = mAdapter.getItem(position - 1); // Header.
				args.putString(NodeBalancerConfigDetailFragment.EXTRA_CONFIG, mGson.toJson(config));

				// The same config arguments go either to a dialog fragment or to an activity,
				// depending on the tablet flag.
				if (getResources().getBoolean(R.bool.is_tablet)) {
					final DialogFragment fragment = new NodeBalancerConfigDetailFragment();
					fragment.setArguments(args);
					fragment.show(getFragmentManager(), "dialog");
				} else {
					startActivity(new Intent(getActivity(), NodeBalancerConfigDetailActivity.class)
						.putExtras(args));
				}
			}
		});

		// The first load waits until here because the task constructors touch the header views
		// created above.
		if (mNodeBalancerId != -1) {
			mLoadingOverlay.setVisibility(View.VISIBLE);
			mNodeBalancerTask = new GetNodeBalancerTask(NodeBalancerDetailFragment.this, mNodeBalancerId).run();
		}
	}

	@Override
	public void onRefreshStarted(View view) {
		if (mNodeBalancerId != -1) {
			// Cancels the old load and both graph tasks before starting a new load, so late
			// results from an earlier load are less likely to overwrite the new ones.
			if (mNodeBalancerTask != null) {
				mNodeBalancerTask.cancel(true);
			}

			if (mGraphTaskConn != null) {
				mGraphTaskConn.cancel(true);
			}

			if (mGraphTaskTraffic != null) {
				mGraphTaskTraffic.cancel(true);
			}

			mConnGraphThumb.setVisibility(View.INVISIBLE);
			mConnGraphProgress.setVisibility(View.VISIBLE);

			mTrafficGraphThumb.setVisibility(View.INVISIBLE);
			mTrafficGraphProgress.setVisibility(View.VISIBLE);

			mNodeBalancerTask = new GetNodeBalancerTask(NodeBalancerDetailFragment.this, mNodeBalancerId).run();
		} else {
			// With no node balancer selected there is nothing to load, so the refresh spinner is
			// stopped right away.
			mPtrLayout.setRefreshComplete();
		}
	}

	private void graphClicked(View v) {
		// Graph type ids passed on to GraphActivity
		int graphType = -1;
		// Any other view id leaves graphType at -1, which is still sent to GraphActivity.
		switch (v.getId()) {
		case R.id.connections_graph_wrapper:
			graphType = 4;
			break;

		case R.id.traffic_graph_wrapper:
			graphType = 5;
			break;
		}

		startActivity(new Intent(getActivity(), GraphActivity.class)
			.putExtra("GraphActivity.Id", mNodeBalancerId)
			.putExtra("GraphActivity.Type", graphType));
	}

	/**
	 * Selects a node balancer; -1 clears the view, and force reloads even when the id is
	 * unchanged.
	 */
	public void setNodeBalancerId(int nodeBalancerId, boolean force) {
		// Clearing only fades the list and overlay out; it does not cancel running tasks.
		if (nodeBalancerId == -1) {
			mNodeBalancerId = nodeBalancerId;

			AnimationHelper.fadeOutFast(mListView);
			AnimationHelper.fadeOutFast(mLoadingOverlay);
		} else if ((mNodeBalancerId != nodeBalancerId) || force) {
			mNodeBalancerId = nodeBalancerId;

			if (mNodeBalancerTask != null) {
				mNodeBalancerTask.cancel(true);
			}

			if (mGraphTaskConn != null) {
				mGraphTaskConn.cancel(true);
			}

			if (mGraphTaskTraffic != null) {
				mGraphTaskTraffic.cancel(true);
			}

			AnimationHelper.fadeInFast(mLoadingOverlay);
			mConnGraphThumb.setVisibility(View.INVISIBLE);
			mConnGraphProgress.setVisibility(View.VISIBLE);
			mTrafficGraphThumb.setVisibility(View.INVISIBLE);
			mTrafficGraphProgress.setVisibility(View.VISIBLE);

			mNodeBalancerTask = new GetNodeBalancerTask(NodeBalancerDetailFragment.this, mNodeBalancerId).run();
		}

		// Rebuilds the menu so the edit item appears or disappears with the id.
		getActivity().supportInvalidateOptionsMenu();
	}

	/*
	 * Private Methods
	 */
	private void setNodeBalancer(NodeBalancer nodeBalancer) {
		// On tablets the title is left unchanged; elsewhere it becomes the node balancer's label.
		if (!getResources().getBoolean(R.bool.is_tablet)) {
			getActivity().setTitle(nodeBalancer.LABEL);
		}

		mNodeBalancer = nodeBalancer;

		mIpView4.setText(nodeBalancer.ADDRESS4);
		mIpView6.setText(nodeBalancer.ADDRESS6);

		// Looks up the location by matching DATACENTERID among the cached data centers; with no
		// match the location is an empty string.
		String dataCenterLoc = "";
		for (DataCenter dataCenter : mDatastore.getDataCenters()) {
			if (dataCenter.DATACENTERID == nodeBalancer.DATACENTERID) {
				dataCenterLoc = dataCenter.LOCATION;
				break;
			}
		}

		mLocationView.setText(dataCenterLoc);

		// The adapter keeps this list itself, so later deletes through removeWithId change the
		// loaded node balancer's config list too.
		mAdapter.setData(nodeBalancer.mConfigs);
	}

	private void createConfigClicked() {
		final Bundle args = new Bundle();
		// Only the node balancer id is passed, with no config, so the config screen is opened to
		// create a new config.
		args.putInt(NodeBalancerConfigDetailFragment.EXTRA_NODEBALANCER_ID,
				mNodeBalancerId);

		if (getResources().getBoolean(R.bool.is_tablet)) {
			final DialogFragment fragment = new NodeBalancerConfigDetailFragment();
			fragment.setArguments(args);
			fragment.show(getFragmentManager(), "dialog");
		} else {
			startActivity(new Intent(getActivity(), NodeBalancerConfigDetailActivity.class)
				.putExtras(args));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The edit menu is shown only when a node balancer is selected.
		if (mNodeBalancerId != -1) {
			inflater.inflate(R.menu.nodebalancer_detail_menu, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.menu_edit:
			// Edit opens only after a load has finished and produced a node balancer, and passes
			// its id, label and connection throttle.
			if (!mTaskRunning && (mNodeBalancer != null)) {
				final Bundle args = new Bundle();
				args.putInt(NodeBalancerEditFragment.EXTRA_ID, mNodeBalancerId);
				args.putString(NodeBalancerEditFragment.EXTRA_LABEL, mNodeBalancer.LABEL);
				args.putInt(NodeBalancerEditFragment.EXTRA_CONN_THROTTLE, mNodeBalancer.CLIENTCONNTHROTTLE);

				if (getResources().getBoolean(R.bool.is_tablet)) {
					final DialogFragment fragment = new NodeBalancerEditFragment();
					fragment.setArguments(args);
					fragment.show(getFragmentManager(), "dialog");
				} else {
					startActivity(new Intent(getActivity(), NodeBalancerEditActivity.class)
						.putExtras(args));
				}
			}
			break;

		// Items this fragment does not know go to the superclass, which decides whether they were
		// handled.
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}
}
