/*
 * IP address record; toString returns IPADDRESS, and ISPUBLIC is an int rather than a boolean.
 */
package com.quavivia.manager.model;

public class LinodeIp {
	public int IPADDRESSID;
	public int LINODEID;
	public int ISPUBLIC;
	public String IPADDRESS;
	public String RDNS_NAME;
	public String toString() {
		return IPADDRESS;
	}
}
