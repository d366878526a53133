/*
 * Plan record whose toString chooses a price format from the metered flag.
 */
package com.quavivia.manager.model;

import com.quavivia.manager.util.TextFormatHelper;

public class LinodePlan {
	public int PLANID;
	public String LABEL;
	public int DISK;
	public int RAM;
	public int XFER;
	public int PRICE;
	public float HOURLY;
	public boolean metered = false;
	
	public String toString() {
		// Metered plans show the hourly rate and the monthly PRICE, as LABEL - <hourly>/hr
		// ($10/mo) for PRICE 10; other plans show only the formatted monthly PRICE.
		if (metered) {
			return LABEL + " - " + TextFormatHelper.formatToDollarString(HOURLY) + "/hr ($" + Integer.toString(PRICE) + "/mo)";
		} else {
			return LABEL + " (" + TextFormatHelper.formatToDollarString(PRICE) + " / Month)";
		}
	}
}
