/*
 * Node record carrying its own id and the ids of its config and node balancer.
 */
package com.quavivia.manager.model;

public class Node {
	public int NODEID;
	public int CONFIGID;
	public int NODEBALANCERID;
	public String LABEL;
	public String STATUS;
	public String ADDRESS;
	public int WEIGHT;
	public String MODE;
}
