/*
 * Turns a list of navigation items into drawer rows, inflating one of two layouts by each entry's
 * type. It also maps a shown fragment back to the row that opens it.
 */
package com.quavivia.manager.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavivia.manager.R;

import java.util.List;

/**
 * The drawer's rows: an icon and label per navigation item, and a plain row that cannot be chosen
 * for each divider.
 */
public class NavigationAdapter extends BaseAdapter {

    /**
     * These two values must stay within 0 to getViewTypeCount() - 1 so the list recycles rows only
     * within their own type.
     */
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_DIVIDER = 1;

    private List<NavigationItem> mItems;
    private LayoutInflater mInflater;

    public NavigationAdapter(Context ctx, List<NavigationItem> items) {
        mInflater = LayoutInflater.from(ctx);
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public NavigationItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The position of the item that opens the given fragment's class, or -1 when none does.
     */
    public int getIndexOf(Fragment fragment) {
        // Matches on the fragment's class name and returns the first row whose fragment name is
        // equal.
        String name = fragment.getClass().getName();
        for (int i = 0; i < mItems.size(); i++) {
            if (name.equals(mItems.get(i).getFragmentName())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position) instanceof NavigationDivider ? VIEW_TYPE_DIVIDER : VIEW_TYPE_ITEM;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False makes the list consult isEnabled per row, which keeps dividers from being chosen.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != VIEW_TYPE_DIVIDER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == VIEW_TYPE_DIVIDER) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.nav_divider, parent, false);
            }
            // A recycled view here is always a divider row, so it is returned without rebinding.
            return convertView;
        }

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.nav_list_item, parent, false);
        }
        NavigationItem item = getItem(position);
        // The cast requires the root of nav_list_item to be a TextView.
        TextView label = (TextView) convertView;
        label.setText(item.getLabelId());
        // The icon sits at the left of the label; zeros leave the other three sides without a
        // drawable.
        label.setCompoundDrawablesWithIntrinsicBounds(item.getIconId(), 0, 0, 0);
        return convertView;
    }
}
