/*
 * Node balancer pricing plan; toString shows HOURLY formatted as dollars per hour, followed by
 * MONTHLY in whole dollars per month.
 */
package com.quavivia.manager.model;

import com.quavivia.manager.util.TextFormatHelper;

public class NodeBalancerPlan {
	public int CONNECTIONS;
	public int MONTHLY;
	public float HOURLY;
	public boolean metered = false;

	public String toString() {
		return TextFormatHelper.formatToDollarString(HOURLY) + "/hr ($" + Integer.toString(MONTHLY) + "/mo)";
	}
}
