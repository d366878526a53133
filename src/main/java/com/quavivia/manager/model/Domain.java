package com.quavivia.manager.model;

import java.util.List;

import oak.Sectionable;

/**
 * Domains order by display group, then by domain name; both must be non-null or compareTo throws.
 */
public class Domain implements Sectionable, Comparable<Domain> {
	/**
	 * The primary domain identifier
	 */
	public int DOMAINID;
	/**
	 * The domain that will be the subject of the request
	 */
	public String DOMAIN;
	/**
	 * The type of domain to create. Either master or slave
	 */
	public String TYPE;
	/**
	 * The default TTL (in seconds) that resources will use if none is specified
	 */
	public int TTL_SEC;
	/**
	 * Description of the domain
	 */
	public String DESCRIPTION;
	/**
	 * The email address that will be published in your domain's SOA zone record
	 * (master domains only)
	 */
	public String SOA_EMAIL;
	/**
	 * The refresh rate (in seconds) that will be published in your domain's SOA
	 * zone record (master domains only)
	 */
	public int REFRESH_SEC;
	/**
	 * The retry rate (in seconds) that will be published in your domain's SOA
	 * zone record (master domains only)
	 */
	public int RETRY_SEC;
	/**
	 * The expire rate (in seconds) that will be published in your domain's SOA
	 * zone record (master domains only)
	 */
	public int EXPIRE_SEC;
	/**
	 * A semicolon (;) separated list of IP addresses that will allow AXFR
	 * zone transfers (slave domains only)
	 */
	public String AXFR_IPS;
	/**
	 * The IP addresses that will be polled for zone data (slave domains only)
	 */
	public String MASTER_IPS;
	/**
	 * The domain's status.  Possible values are:
	 * (0: Disabled, 1: Active, 2: Edit Mode, 3: Has Errors)
	 */
	public int STATUS;
	/**
	 * Group to which the domain should belong
	 */
	public String LPM_DISPLAYGROUP;

	/**
	 * List of Domain Resources contained in this domain
	 */
	public transient List<DomainResource> mResources;

	public String toString() {
		return DOMAIN;
	}

	/**
	 * The display group doubles as the list section heading.
	 */
	public String getSection() {
		return LPM_DISPLAYGROUP;
	}

	public boolean isMaster() {
		// Matching is case-sensitive, so a TYPE of "Master" counts as not master.
		return "master".equals(TYPE);
	}

	@Override
	public int compareTo(Domain another) {
		// A null LPM_DISPLAYGROUP on either side throws NullPointerException here.
		int groupCompare = getSection().compareTo(another.getSection());
		if (groupCompare == 0) {
			groupCompare = DOMAIN.compareTo(another.DOMAIN);
		}
		return groupCompare;
	}
}
