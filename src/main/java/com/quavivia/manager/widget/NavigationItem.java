/*
 * Describes one navigation entry: a label resource id, an icon resource id, and either a click
 * listener or a fragment name. Each constructor sets only one of the two and leaves the other
 * null, so callers must check which one is present. Nothing changes the fields after construction.
 */
package com.quavivia.manager.widget;

import android.view.View;

public class NavigationItem {

    private int mLabelId;
    private int mIconId;

    private View.OnClickListener mClickListener;
    private String mFragmentName;

    public NavigationItem(int labelId, int iconId, View.OnClickListener clickListener) {
        mLabelId = labelId;
        mIconId = iconId;
        mClickListener = clickListener;
    }

    public NavigationItem(int labelId, int iconId, String fragmentName) {
        mLabelId = labelId;
        mIconId = iconId;
        mFragmentName = fragmentName;
    }

    public int getLabelId() {
        return mLabelId;
    }

    public int getIconId() {
        return mIconId;
    }

    public String getFragmentName() {
        return mFragmentName;
    }

    public View.OnClickListener getClickListener() {
        return mClickListener;
    }
}
