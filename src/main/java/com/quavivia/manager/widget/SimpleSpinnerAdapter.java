/*
 * Spinner adapter that inflates both the closed view and the dropdown rows here, from fixed
 * layouts, and casts each to a TextView. An item that is a CharSequence is shown as is, keeping
 * any styling. Any other item is shown through toString, and when numBold is non-zero its first
 * numBold whitespace-separated words are made bold through HTML markup.
 */
package com.quavivia.manager.widget;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quavivia.manager.R;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Wrapper around the default ArrayAdapter that supports layouts for just a
 * text view. This class uses its own res files and does not support using
 * custom ones.
 * 
 * @param <T>
 *            the type of object that the adapter will hold.
 */
public class SimpleSpinnerAdapter<T> extends ArrayAdapter<T> {

	/**
	 * Dropdown rows use DROP_DOWN_RES and the closed spinner uses SELECTED_RES. The layout passed
	 * to super is not used by the two overridden view methods.
	 */
	private static final int DROP_DOWN_RES = R.layout.spinner_item_dropdown;
	private static final int SELECTED_RES = R.layout.spinner_item_selected;

	/**
	 * Number of leading words to bold. 0 disables bolding; it is the default and the value left by
	 * the two constructors that take no numBold.
	 */
	private int numBold = 0;
	private final LayoutInflater mInflater;

	public SimpleSpinnerAdapter(Context context, List<T> objects) {
		super(context, R.layout.spinner_item_dropdown, objects);
		mInflater = LayoutInflater.from(context);
	}

	public SimpleSpinnerAdapter(Context context, List<T> objects, int numBold) {
		super(context, R.layout.spinner_item_dropdown, objects);
		mInflater = LayoutInflater.from(context);
		this.numBold = numBold;
	}

	public SimpleSpinnerAdapter(Context context, T[] objects) {
		super(context, R.layout.spinner_item_dropdown, objects);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = mInflater.inflate(DROP_DOWN_RES, parent, false);

		T obj = getItem(position);
		if (obj instanceof CharSequence) {
			((TextView) convertView).setText((CharSequence) obj);
		}
		else if (numBold != 0) {
			// Bold the first numBold words
			String text = obj.toString();
			// "Linode 1024 Newark" with numBold 1 splits into three words and joins back as
			// "<b>Linode</b> 1024 Newark". Splitting on whitespace and joining with one space
			// collapses runs of spaces.
			String[] words = StringUtils.split(text);
			for (int i = 0; i < numBold; i++) {
				words[i] = "<b>" + words[i] + "</b>";
			}
			text = StringUtils.join(words, " ");
			((TextView) convertView).setText(Html.fromHtml(text));
		}
		else {
			((TextView) convertView).setText(obj.toString());
		}

		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = mInflater.inflate(SELECTED_RES, parent, false);

		// Applies the same text rules as getDropDownView to the collapsed view that shows the
		// selected item.
		T obj = getItem(position);
		if (obj instanceof CharSequence) {
			((TextView) convertView).setText((CharSequence) obj);
		}
		else if (numBold != 0) {
			// Bold the first numBold words
			String text = obj.toString();
			String[] words = StringUtils.split(text);
			for (int i = 0; i < numBold; i++) {
				words[i] = "<b>" + words[i] + "</b>";
			}
			text = StringUtils.join(words, " ");
			((TextView) convertView).setText(Html.fromHtml(text));
		}
		else {
			((TextView) convertView).setText(obj.toString());
		}

		return convertView;
	}

}
