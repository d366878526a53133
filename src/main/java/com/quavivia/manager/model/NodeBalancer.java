/*
 * Node balancer record; mConfigs is transient, so serialization skips it, and toString returns
 * LABEL.
 */
package com.quavivia.manager.model;

import java.util.List;

public class NodeBalancer {
	public int NODEBALANCERID;
	public String LABEL;
	public String HOSTNAME;
	public String ADDRESS4;
	public String ADDRESS6;
	public String STATUS;
	public int DATACENTERID;
	public int CLIENTCONNTHROTTLE;

	/**
	 * List that gets generated
	 */
	public transient List<NodeBalancerConfig> mConfigs;

	public String toString() {
		return LABEL;
	}
}
