/*
 * Shows a tree of library entries as a sectioned list, one level per screen. With no arguments it
 * is the top level: it shows a loading overlay, fetches the whole library through GetLibraryTask,
 * and turns on section headers and a pinned header. With an Entry passed in the arguments as JSON,
 * it lists that entry's children straight away and makes no network call. Tapping a category
 * starts another LibraryActivity that carries the tapped entry, so each level repeats this cycle.
 * Tapping any other entry opens its path under PATH_ROOT in whatever app handles ACTION_VIEW.
 */
package com.quavivia.manager.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.quavivia.manager.BaseTask;
import com.quavivia.manager.R;
import com.quavivia.manager.activity.LibraryActivity;
import com.quavivia.manager.animation.AnimationHelper;
import com.quavivia.manager.model.LinodeLibrary;
import com.quavivia.manager.model.LinodeLibrary.Entry;
import com.quavivia.manager.util.DialogHelper;
import com.obvorix.linode.LinodeException;

import java.util.List;

import oak.SectionAdapter;
import oak.widget.SectionListView;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class LibraryFragment extends RoboFragment implements
		AdapterView.OnItemClickListener {

	/**
	 * Key for an Entry serialized with Gson. onItemClick writes it into the Intent, and onCreate
	 * reads it back from the arguments.
	 */
	public static final String EXTRA_ENTRY = "LibraryFragment.Entry";

	private static final String PATH_ROOT = "https://library.quavivia.com";

	@InjectView(android.R.id.list)
	private SectionListView mListView;
	@InjectView(R.id.loading_overlay)
	private View mLoadingOverlay;

	private LibraryAdapter mAdapter;
	private Entry mEntry;
	private Gson mGson = new Gson();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getArguments();
		if (extras != null) {
			// The JSON holds the entry's whole subtree, children included, which is why a nested
			// level can fill its list without fetching.
			mEntry = mGson.fromJson(extras.getString(EXTRA_ENTRY),
					LinodeLibrary.Entry.class);
			getActivity().setTitle(mEntry.title);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.linode_library, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A null mEntry marks the top level. Only that level gets the pinned header and visible
		// section headers, through the adapter's flag.
		boolean topLevel = (mEntry == null);
		if (topLevel) {
			mListView.setPinnedHeaderView(LayoutInflater.from(getActivity())
					.inflate(R.layout.linode_grid_header, mListView, false));
		}
		// The adapter is stored while it is installed so that onItemClick and
		// GetLibraryTask.onComplete reach the same instance.
		mListView.setAdapter(mAdapter = new LibraryAdapter(getActivity(),
				topLevel));
		mListView.setOnItemClickListener(this);
		if (mEntry != null) {
			mAdapter.setData(mEntry.children);
		} else {
			mLoadingOverlay.setVisibility(View.VISIBLE);
			new GetLibraryTask(this).run();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Entry entry = mAdapter.getItem(position);
		// Only the type "category" opens a nested level. Every other type is treated as a link.
		if (entry.type.equals("category")) {
			startActivity(new Intent(getActivity(), LibraryActivity.class)
					.putExtra(EXTRA_ENTRY, mGson.toJson(entry)));
		} else {
			// The relative path is appended to PATH_ROOT with no separator added, so the entry's
			// path supplies its own leading slash.
			startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri
					.parse(PATH_ROOT + entry.relativePath)));
		}
	}

	private static class GetLibraryTask extends
			BaseTask<LibraryFragment, List<Entry>> {

		public GetLibraryTask(LibraryFragment fragment) {
			super(fragment, fragment.getActivity());
		}

		@Override
		protected List<Entry> exceptionalLabor() throws LinodeException {
			return mApiClient.getLinodeLibrary();
		}

		@Override
		protected void onComplete(LibraryFragment fragment, List<Entry> result,
				LinodeException ex) {
			// The views are touched only when isCallerValid accepts the fragment. A null result
			// counts as failure, and the exception's message is shown instead of data.
			if (isCallerValid(fragment)) {
				AnimationHelper.fadeOut(fragment.mLoadingOverlay);
				if (result != null) {
					fragment.mAdapter.setData(result);
				} else {
					DialogHelper.showError(fragment.getActivity(),
							ex.getMessage());
				}
			}
		}
	}

	private static class LibraryAdapter extends SectionAdapter<Entry> {

		/**
		 * Caches the label view on each recycled row so getAmazingView skips findViewById on
		 * reuse.
		 */
		private static class EntryViewHolder {
			TextView label;
		}

		private final LayoutInflater mInflater;
		private boolean mHasSectionHeaders;

		public LibraryAdapter(Context context, boolean hasSectionHeaders) {
			mInflater = LayoutInflater.from(context);
			mHasSectionHeaders = hasSectionHeaders;
		}

		@Override
		protected void bindSectionHeader(View view, int position,
				boolean displaySectionHeader) {
			TextView textView = (TextView) view
					.findViewById(R.id.section_header);
			// A header shows only when SectionAdapter asks for one at this row and the list is the
			// top level. Nested levels hide every header.
			if (displaySectionHeader && mHasSectionHeaders) {
				textView.setVisibility(View.VISIBLE);
				textView.setText(getSectionsWithFullName()[getSectionForPosition(position)]);
			} else {
				textView.setVisibility(View.GONE);
			}
		}

		@Override
		public View getAmazingView(int position, View convertView,
				ViewGroup parent) {
			EntryViewHolder holder;
			// A null convertView means a new row, so it is inflated and tagged with a holder.
			// Otherwise the holder stored earlier is reused.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.library_list_item_with_section, parent, false);
				holder = new EntryViewHolder();
				holder.label = (TextView) convertView
						.findViewById(android.R.id.text1);
				convertView.setTag(holder);
			} else {
				holder = (EntryViewHolder) convertView.getTag();
			}
			holder.label.setText(getItem(position).title);
			return convertView;
		}

		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
			TextView textView = (TextView) header;
			textView.setText(getSectionsWithFullName()[getSectionForPosition(position)]);
		}
	}
}
