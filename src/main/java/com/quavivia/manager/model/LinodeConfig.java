/*
 * Configuration record for one Linode, keyed by ConfigID and LinodeID; its field names are
 * mixed-case, unlike the upper-case fields of the other model classes.
 */
package com.quavivia.manager.model;

public class LinodeConfig {
	public int ConfigID;
	public int LinodeID;
	public int KernelID;
	public String Label;
	public String Comments;
	public int RAMLimit;
	public int RootDeviceNum;
	public boolean RootDeviceRO;
	public String RootDeviceCustom;
	public String RunLevel;
	public int helper_disableUpdateDB;
	public int helper_xen;
	public int helper_depmod;
	public int helper_libtls;
	public String DiskList;
	
	/**
	 * String conversion shows only the configuration label.
	 */
	public String toString() {
		return Label;
	}
}
