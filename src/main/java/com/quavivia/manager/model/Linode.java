package com.quavivia.manager.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Ungrouped linodes come first, then by group, then by label ignoring case.
 */
public class Linode implements Comparable<Linode> {
	public int LINODEID;
	/**
	 * The ID of the plan used for this Linode, as received.
	 */
	@SerializedName("PLANID")
	public String planIdString;
	/**
	 * Plan ID of this Linode
	 */
	private transient Integer mPlanId;
	/**
	 * The datacenter that the Linode is located in.
	 */
	public int DATACENTERID;
	/**
	 * The label or name of the Linode.
	 */
	public String LABEL;
	/**
	 * Group to which the linode should belong
	 */
	public String LPM_DISPLAYGROUP;
	/**
	 * The status of the Linode: -1 (Being Created), 0 (Brand New), 1 (Running), and 2 (Powered Off).
	 */
	public int STATUS;
	/**
	 * The amount of RAM that the Linode has, measured in megabytes.
	 */
	public int TOTALRAM;
	/**
	 * The total amount of hard disk drive space that the Linode has access to.
	 * This value is measured in megabytes.
	 */
	public int TOTALHD;
	/**
	 * The maximum amount of monthly network transfer that is associated with this Linode.
	 * This value is measured in gigabytes.
	 */
	public int TOTALXFER;
	/**
	 * Whether or not the Linode Disk Image backup system is enabled on this Linode.
	 * This value will be 1 if it is enabled, or 0 if it is disabled.
	 */
	public int BACKUPSENABLED;
	/**
	 * The total number of connections that will use the watchdog feature.
	 */
	public int WATCHDOG;
	/**
	 * The date and time that the Linode was added to the account.
	 */
	public String CREATE_DT;
	/**
	 * The name of the vendor that the distribution used by the Linode came from.
	 */
	public String DISTRIBUTIONVENDOR;


	/**
	 * Lists of configs, jobs, and ips
	 */
	public transient List<LinodeConfig> mConfigs;
	public transient List<LinodeIp> mIps;
	public transient List<LinodeJob> mJobs;

	// These are not currently being used
	public int BACKUPWINDOW;
	public int BACKUPWEEKLYDELAY;
	public int ALERT_CPU_ENABLED;
	public int ALERT_CPU_THRESHOLD;
	public int ALERT_BWIN_ENABLED;
	public int ALERT_BWIN_THRESHOLD;
	public int ALERT_BWOUT_ENABLED;
	public int ALERT_BWOUT_THRESHOLD;
	public int ALERT_BWQUOTA_ENABLED;
	public int ALERT_BWQUOTA_THRESHOLD;
	public int ALERT_DISKIO_ENABLED;
	public int ALERT_DISKIO_THRESHOLD;

	@Override
	public int compareTo(Linode another) {
		final int compare;
		// Both groups non-empty: differing groups decide the order, otherwise it falls through to
		// the label.
		if (StringUtils.isNoneEmpty(LPM_DISPLAYGROUP, another.LPM_DISPLAYGROUP)) {
			compare = this.LPM_DISPLAYGROUP.compareTo(another.LPM_DISPLAYGROUP);
			if (compare != 0) {
				return compare;
			}
		} else if (StringUtils.isEmpty(this.LPM_DISPLAYGROUP) && StringUtils.isNotEmpty(another.LPM_DISPLAYGROUP)) {
			// non-grouped linodes should be sorted first
			return -1;
		} else if (StringUtils.isEmpty(another.LPM_DISPLAYGROUP) && StringUtils.isNotEmpty(this.LPM_DISPLAYGROUP)) {
			// When both groups are empty, neither branch returns and the label decides.
			return 1;
		}
		// A null LABEL on either side throws here.
		return this.LABEL.compareToIgnoreCase(another.LABEL);
	}

	/**
	 * Parses PLANID once and caches it; unparsable text gives 0, which is then cached too.
	 */
	public int getPlanId() {
		if (mPlanId == null) {
			try {
				mPlanId = Integer.parseInt(planIdString);
			} catch (NumberFormatException e) {
				mPlanId = 0;
			}
		}
		return mPlanId;
	}
}
