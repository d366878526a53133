/*
 * Library sitemap kept as a tree: the sitemap list is the top level, and each Entry nests further
 * entries in children.
 */
package com.quavivia.manager.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import oak.Sectionable;

public class LinodeLibrary {
	public static class Entry implements Sectionable {
		public String title;
		public String type;
		@SerializedName(value = "relative_path")
		public String relativePath;
		public List<Entry> children;
		/**
		 * Starts as a single space, so getSection never returns null unless it is reassigned;
		 * transient keeps Gson from mapping it.
		 */
		public transient String section = " ";

		public String getSection() {
			return section;
		}
	}
	public List<Entry> sitemap;
	@SerializedName(value = "last_modified")
	public long lastModified;
}
