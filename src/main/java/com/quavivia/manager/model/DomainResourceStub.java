package com.quavivia.manager.model;

/**
 * Stub Domain Resource to create section headers in Domain Resources list
 */
public class DomainResourceStub extends DomainResource {
	/**
	 * Header text for a section row; with the type set, the stub sorts at the front of that type's
	 * group because its display string is empty.
	 */
	public final String mHeader;

	public DomainResourceStub(String header, String type) {
		mHeader = header;
		TYPE = type;
	}

	@Override
	public String getListDisplayString() {
		// Empty string sorts before every real display string of the same type.
		return "";
	}
}
