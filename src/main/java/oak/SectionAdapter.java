package oak;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for a list split into sections by {@link Sectionable#getSection()}. The data must arrive
 * sorted: each run of consecutive items with the same section string is one section. Rows come
 * from {@link #getAmazingView}; the first row of each section is told to show its inline header
 * through {@link #bindSectionHeader}. A {@link oak.widget.SectionListView} asks
 * {@link #getPinnedHeaderState} and {@link #configurePinnedHeader} for its pinned header.
 */
public abstract class SectionAdapter<T extends Sectionable> extends BaseAdapter {

	public static final int PINNED_HEADER_GONE = 0;
	public static final int PINNED_HEADER_VISIBLE = 1;
	public static final int PINNED_HEADER_PUSHED_UP = 2;

	private List<T> mItems = new ArrayList<T>();
	private String[] mSections = new String[0];
	/** Section index of each position. */
	private int[] mSectionOfPosition = new int[0];

	/**
	 * Replaces the items and works out their sections.
	 */
	public void setData(List<T> data) {
		// The list is copied, so later changes to data reach the adapter only through another
		// setData call.
		mItems = new ArrayList<T>(data);
		List<String> sections = new ArrayList<String>();
		// Empty data leaves both arrays empty.
		mSectionOfPosition = new int[mItems.size()];
		for (int i = 0; i < mItems.size(); i++) {
			String section = mItems.get(i).getSection();
			// Each item is compared only with the previous section. Unsorted data such as A, B, A
			// gives three sections with A twice. TextUtils.equals treats two nulls as equal, so
			// null sections form runs too.
			if (i == 0 || !TextUtils.equals(section, sections.get(sections.size() - 1))) {
				sections.add(section);
			}
			// For example, sections "A", "A", "B" give mSectionOfPosition {0, 0, 1} and mSections
			// {"A", "B"}.
			mSectionOfPosition[i] = sections.size() - 1;
		}
		mSections = sections.toArray(new String[sections.size()]);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public T getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The section titles, in list order.
	 */
	public String[] getSectionsWithFullName() {
		// The internal array itself is returned, so a caller writing to it changes the adapter's
		// titles.
		return mSections;
	}

	public int getSectionForPosition(int position) {
		// There is no bounds check: a position outside 0 to count-1 throws
		// ArrayIndexOutOfBoundsException.
		return mSectionOfPosition[position];
	}

	private boolean isFirstOfSection(int position) {
		return position == 0 || mSectionOfPosition[position - 1] != mSectionOfPosition[position];
	}

	private boolean isLastOfSection(int position) {
		// The final item always ends its section, so the last row reports PUSHED_UP as well.
		return position == mItems.size() - 1
				|| mSectionOfPosition[position + 1] != mSectionOfPosition[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = getAmazingView(position, convertView, parent);
		bindSectionHeader(view, position, isFirstOfSection(position));
		return view;
	}

	/**
	 * Shows or hides the inline section header of a row; displaySectionHeader is true on the
	 * first row of a section.
	 */
	protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

	/**
	 * The row view for a position, without its section header.
	 */
	public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

	/**
	 * Binds the pinned header to the section of the given position; alpha runs from 0
	 * (pushed out) to 255 (fully shown).
	 */
	public abstract void configurePinnedHeader(View header, int position, int alpha);

	/**
	 * How the pinned header shows while the given position is the top row: pushed up by the
	 * next section when the row is the last of its section, visible otherwise, gone for a
	 * position outside the list.
	 */
	public int getPinnedHeaderState(int position) {
		if (position < 0 || position >= getCount()) {
			return PINNED_HEADER_GONE;
		}
		// With sections A, A, B, position 0 is visible and position 1 is pushed up, because B
		// starts right after it.
		if (isLastOfSection(position)) {
			return PINNED_HEADER_PUSHED_UP;
		}
		return PINNED_HEADER_VISIBLE;
	}
}
