package com.quavivia.manager.model;

import com.google.gson.annotations.SerializedName;

public class DomainResource implements Comparable<DomainResource> {
	/**
	 * The primary identification field
	 */
	public int RESOURCEID;
	/**
	 * The domains internal identifier (matches DOMAINID in Domain objects).
	 */
	public int DOMAINID;
	/**
	 * The resources name
	 */
	public String NAME;
	/**
	 * The domain record to affect. Valid types: SOA, NS, MX, A, AAAA, CNAME, TXT, SRV
	 */
	public String TYPE;
	/**
	 * Priority of the record for MX and SRV records only
	 */
	private Integer mPriorityInt;
	@SerializedName("PRIORITY")
	private String mPriorityString;
	/**
	 * Weight of the record for SRV records only
	 */
	private Integer mWeightInt;
	@SerializedName("WEIGHT")
	private String mWeightString;
	/**
	 * Port to use for SRV records only
	 */
	private Integer mPortInt;
	@SerializedName("PORT")
	private String mPortString;
	/**
	 * Protocol to use for SRV Records only
	 */
	public String PROTOCOL;
	/**
	 * TTL (in seconds) for the record (overrides Domain record TTL)
	 */
	public int TTL_SEC;
	/**
	 * For A, AAAA, NS, MX, CNAME, and SRV records, this value points to the name (i.e.: Domain record) or
	 * IP address of the item being associated with the zone record. For TXT records, this value becomes
	 * the actual text document reflected by the DNS zone record
	 */
	public String TARGET;

	/**
	 * NS and MX rows show their target and other types show their name; an empty or null result
	 * becomes "<None>".
	 */
	public String getListDisplayString() {
		String displayString;
		if ("ns".equalsIgnoreCase(TYPE) || "mx".equalsIgnoreCase(TYPE)) {
			displayString = TARGET;
		} else {
			displayString = NAME;

		}
		if (displayString == null || displayString.equals("")) {
			displayString = "<None>";
		}
		return displayString;
	}

	/**
	 * Parses the PRIORITY text on first call and caches it; null or unparsable input yields null,
	 * and since a null cache is retried, every later call parses again.
	 */
	public Integer getPriority() {
		if (mPriorityInt == null) {
			try {
				mPriorityInt = Integer.parseInt(mPriorityString);
			} catch (NumberFormatException e) {
				mPriorityInt = null;
			}
		}
		return mPriorityInt;
	}

	public Integer getWeight() {
		if (mWeightInt == null) {
			try {
				mWeightInt = Integer.parseInt(mWeightString);
			} catch (NumberFormatException e) {
				mWeightInt = null;
			}
		}
		return mWeightInt;
	}

	public Integer getPort() {
		if (mPortInt == null) {
			try {
				mPortInt = Integer.parseInt(mPortString);
			} catch (NumberFormatException e) {
				mPortInt = null;
			}
		}
		return mPortInt;
	}

	/**
	 * Orders by type group, then display string, then RESOURCEID, so distinct resources never
	 * compare equal.
	 */
	@Override
	public int compareTo(DomainResource another) {
		int typeCompare = getTypeOrder(TYPE) - getTypeOrder(another.TYPE);
		if (typeCompare == 0) {
			int nameCompare = getListDisplayString().compareTo(another.getListDisplayString());
			if (nameCompare != 0) {
				typeCompare = nameCompare;
			} else {
				// Subtracting ids can overflow only for ids of opposite sign far apart.
				typeCompare = RESOURCEID - another.RESOURCEID;
			}
		}
		return typeCompare;
	}

	/**
	 * Type match is case-sensitive: "ns" falls into the last group, 6, while getListDisplayString
	 * matches ignoring case.
	 */
	public static int getTypeOrder(String type) {
		int typeCompare;
		if ("NS".equals(type)) {
			typeCompare = 0;
		} else if ("MX".equals(type)) {
			typeCompare = 1;
		} else if ("A".equals(type) || "AAAA".equals(type)) {
			typeCompare = 2;
		} else if ("TXT".equals(type)) {
			typeCompare = 3;
		} else if ("CNAME".equals(type)) {
			typeCompare = 4;
		} else if ("SRV".equals(type)) {
			typeCompare = 5;
		} else {
			typeCompare = 6;
		}
		return typeCompare;
	}
}
