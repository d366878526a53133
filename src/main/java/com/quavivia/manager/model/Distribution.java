/*
 * Distribution record; toString returns LABEL, so string conversion shows the label and gives null
 * while LABEL is unset.
 */
package com.quavivia.manager.model;

public class Distribution {
	public int DISTRIBUTIONID;
	public String LABEL;
	public int MINIMAGESIZE;
	public String CREATE_DT;
	public int REQUIRESPVOPSKERNEL;
	public int IS64BIT;
	public String toString() {
		return LABEL;
	}
}
