/*
 * Data center record; toString returns LOCATION, so string conversion shows the location text
 * instead of the id.
 */
package com.quavivia.manager.model;

public class DataCenter {
	public int DATACENTERID;
	public String LOCATION;
	public String ABBR;

	public String toString() {
		return LOCATION;
	}
}
