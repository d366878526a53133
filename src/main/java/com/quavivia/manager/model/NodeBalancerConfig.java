/*
 * Port, protocol, balancing and health-check settings of one node balancer config, with its nodes
 * in mNodes.
 */
package com.quavivia.manager.model;

import java.util.List;

public class NodeBalancerConfig {
	public int CONFIGID;
	public int NODEBALANCERID;
	public int PORT;
	public String PROTOCOL;
	public String ALGORITHM;
	public String STICKINESS;
	public String CHECK;
	public String CHECK_PATH;
	public String CHECK_BODY;
	public int CHECK_INTERVAL;
	public int CHECK_ATTEMPTS;
	public int CHECK_TIMEOUT;
	public String SSL_FINGERPRINT;
	public String SSL_COMMONNAME;
	/**
	 * Unlike NodeBalancer.mConfigs, this list is not transient, so serialization includes it.
	 */
	public List<Node> mNodes;
}
