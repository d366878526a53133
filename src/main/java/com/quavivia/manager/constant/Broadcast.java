/*
 * Holds the action and extra names for broadcasts sent within the app when linodes, DNS zones,
 * NodeBalancers, configs and nodes change, are deleted or are added. A sender and its receivers
 * match only when they use these same strings.
 */
package com.quavivia.manager.constant;

import android.content.IntentFilter;

public class Broadcast {

	// App-internal broadcasts
	public static final String ACTION_LINODE_CHANGED = "Linode.Broadcast.Action.LinodeChanged";
	/**
	 * Extra keys sit beside the action they are declared with, and a receiver reads them from the
	 * intent by these exact names.
	 */
	public static final String EXTRA_LINODE_ID = "Linode.Broadcast.Extra.LinodeId";

	public static final String ACTION_LINODE_DELETED = "Linode.Broadcast.Action.LinodeDeleted";

	// App-internal broadcasts
	public static final String ACTION_DNS_CHANGED = "Linode.Broadcast.Action.DnsChanged";
	public static final String EXTRA_DNS_ID = "Linode.Broadcast.Extra.DnsId";

	public static final String ACTION_DNS_DELETED = "Linode.Broadcast.Action.DnsDeleted";

	public static final String ACTION_DNS_RESOURCE_ADDED = "Linode.Broadcast.Action.DnsResourceAdded";

	// App-internal broadcasts
	public static final String ACTION_NODEBALANCER_CHANGED = "Linode.Broadcast.Action.NodeBalancerChanged";
	public static final String EXTRA_NODEBALANCER_ID = "Linode.Broadcast.Extra.NodeBalancerId";

	// App-internal broadcast
	public static final String ACTION_NODEBALANCER_DELETED = "iLnode.Broadcast.Action.NodeBalancerDeleted";

	// App-internal broadcasts
	public static final String ACTION_CONFIG_CHANGED = "Linode.Broadcast.Action.ConfigChanged";
	public static final String EXTRA_CONFIG_ID = "Linode.Broadcast.Extra.ConfigId";

	// App-internal broadcast
	public static final String ACTION_CONFIG_DELETED = "Linode.Broadcast.Action.ConfigDeleted";

	// App-internal broadcast
	public static final String ACTION_CONFIG_ADDED = "Linode.Broadcast.Action.ConfigAdded";

	// App-internal broadcast
	public static final String ACTION_NODE_CHANGED = "Linode.Broadcast.Action.NodeChanged";
	/**
	 * Each node attribute has its own extra key, so a receiver reads the values one by one from
	 * the intent.
	 */
	public static final String EXTRA_NODE_ID = "Linode.Broadcast.Extra.NodeId";
	public static final String EXTRA_NODE_LABEL = "Linode.Broadcast.Extra.NodeLabel";
	public static final String EXTRA_NODE_ADDRESS = "Linode.Broadcast.Extra.NodeAddress";
	public static final String EXTRA_NODE_MODE = "Linode.Broadcast.Extra.NodeMode";
	public static final String EXTRA_NODE_WEIGHT = "Linode.Broadcast.Extra.NodeWeight";

	// App-internal broadcast
	public static final String ACTION_NODE_DELETED = "Linode.Broadcast.Action.NodeDeleted";

	public static final String ACTION_NODE_ADDED = "Linode.Broadcast.Action.NodeAdded";

	// App-internal broadcast filters
	public static final IntentFilter FILTER_NODEBALANCER_DELETED = new IntentFilter(ACTION_NODEBALANCER_DELETED);

	// Disallow instantiation
	private Broadcast() {
	}
}
