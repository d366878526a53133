/*
 * Lays out Linodes as a grid grouped by display group. setData buckets the nodes by
 * LPM_DISPLAYGROUP, then gives each named group one header position followed by ceil(size /
 * columns) row positions. getView maps a position back to its group and row offset through the
 * sorted header positions, and hands that slice to a LinodesGridRow, which draws up to mNumColumns
 * nodes. setData must run before hasUnlabeledSection or any view lookup, because both maps are
 * created only there.
 */
package com.quavivia.manager.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavivia.manager.R;
import com.quavivia.manager.model.Linode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class LinodesGridAdapter extends BaseAdapter {

    private static final int VIEW_TYPE_ROW = 0;
    private static final int VIEW_TYPE_HEADER = 1;

    /**
     * Maps each group name to its nodes in input order. The TreeMap sorts the names, so the empty
     * unassigned group always sorts first, ahead of every header.
     */
    private TreeMap<String, List<Linode>> mData;
    /**
     * Maps each header's list position to its group name. getSectionHeader and getRowInSection
     * walk it in ascending position order.
     */
    private TreeMap<Integer, String> mHeaderPositions;
    private LayoutInflater mInflater;
    private Context mContext;
    private int mCount;
    
    private final int mNumColumns;

    public LinodesGridAdapter(Context ctx) {
        mContext = ctx;
        mInflater = LayoutInflater.from(ctx);
        mNumColumns = ctx.getResources().getInteger(R.integer.num_grid_columns);
    }

    public void setData(List<Linode> data) {
    	mHeaderPositions = new TreeMap<Integer, String>();
    	mData = new TreeMap<String, List<Linode>>();
    	mCount = 0;
    	
    	// Split into appropriate groups
    	for ( Linode l : data ) {
    		String name = l.LPM_DISPLAYGROUP;
    		if (mData.containsKey(name))
    			mData.get(name).add(l);
    		else {
    			List<Linode> tempData = new ArrayList<Linode>();
    			tempData.add(l);
    			mData.put(name, tempData);
    		}
    	}
    	
    	// Calculate number of rows, and location of headers
    	Iterator<String> iter = mData.keySet().iterator();
    	while (iter.hasNext()) {
    		String groupName = iter.next();
    		
    		// Group names of blank string are certain "unassigned" nodes
    		// and do not receive a header row
    		if (!"".equals(groupName)) {
            	mHeaderPositions.put(mCount, groupName);
            	++mCount;
    		}
    		
    		// Add count of grid rows that group will take up
    		int groupSize = mData.get(groupName).size();
    		// Ceiling division: with 3 columns, a group of 5 takes 5/3 = 1 full row, and the
    		// remainder 2 adds one partial row, giving 2 rows.
    		mCount += groupSize / mNumColumns;
    		if ((groupSize % mNumColumns) > 0) ++ mCount;
    	}
    	
    	notifyDataSetChanged();
    }
    
    public boolean hasUnlabeledSection() {
    	return mData.keySet().contains("");
    }

    @Override
    public int getCount() {
        return mCount;
    }

    /**
     * A row carries up to mNumColumns nodes, and LinodesGridRow handles its own clicks, so no item
     * or id is exposed per position.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == VIEW_TYPE_HEADER) {
        	if (convertView == null) convertView = mInflater.inflate(R.layout.linode_grid_header, parent, false);
        	((TextView) convertView).setText(mHeaderPositions.get(position));
        }
        else {
        	if (convertView == null) convertView = new LinodesGridRow(mContext);
        	List<Linode> groupData = mData.get(getSectionHeader(position));
        	int offset = getRowInSection(position) * mNumColumns;
        	((LinodesGridRow) convertView).setData(groupData, offset);
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != VIEW_TYPE_HEADER;
    }

    @Override
    public int getItemViewType(int position) {
        return mHeaderPositions.containsKey(position) ? VIEW_TYPE_HEADER : VIEW_TYPE_ROW;
    }

    /**
     * Returns the name of the last header before position. Positions before the first header, or
     * any position when there are no headers, resolve to the empty unlabeled group.
     */
    private String getSectionHeader(int position) {
    	String section = "";
    	
    	Set<Integer> headers = mHeaderPositions.keySet();
    	for (Integer header : headers) {
    		if (position > header) {
    			section = mHeaderPositions.get(header);
    		}
    		else break;
    	}
    	
    	return section;
    }
    
    /**
     * With a header at 2, position 4 gives 4 - 2 - 1 = 1, so getView reads nodes from offset 1 *
     * columns. With no earlier header, position is already the row within the leading unlabeled
     * group.
     */
    private int getRowInSection(int position) {
    	int row = position;
    	
    	Set<Integer> headers = mHeaderPositions.keySet();
    	for (Integer header : headers) {
    		if (position > header) {
    			row = position - header - 1;
    		}
    		else break;
    	}
    	
    	return row;
    }
}
