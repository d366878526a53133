/*
 * Plain data holder for an account's managed flag, balance, transfer counts and start date, all
 * kept as public fields.
 */
package com.quavivia.manager.model;

public class Account {
	public boolean MANAGED;
	public double BALANCE;
	public int TRANSFER_BILLABLE;
	public int TRANSFER_POOL;
	public int TRANSFER_USED;
	public String ACTIVE_SINCE;
}
