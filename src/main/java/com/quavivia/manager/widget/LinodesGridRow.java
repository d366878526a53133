/*
 * Draws one grid row of Linode cells. init inflates a fixed number of clickable cells, using the
 * same num_grid_columns resource as the adapter, and setData fills them from a group's node list
 * starting at an offset. Each filled cell stores its Linode as the view tag, which onClick reads
 * to open LinodeDetailActivity with the node's label and id. Label colour comes from the node's
 * status, and the icon from its distribution vendor, in a large variant on tablets.
 */
package com.quavivia.manager.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavivia.manager.R;
import com.quavivia.manager.activity.LinodeDetailActivity;
import com.quavivia.manager.model.Linode;

import java.util.ArrayList;
import java.util.List;

public class LinodesGridRow extends LinearLayout implements View.OnClickListener {

	
	/**
	 * getDistributionIcon compares vendor names exactly and case-sensitively; any other value gets
	 * the default icon.
	 */
	private static final String DEBIAN = "Debian";
	private static final String GENTOO = "Gentoo";
	private static final String UBUNTU = "Ubuntu";
	private static final String ARCH = "Arch";
	private static final String OPENSUSE = "OpenSUSE";
	private static final String FEDORA = "Fedora";

	private List<GridItem> mGridItems;
	private int mNumColumns;
	private boolean mIsTablet;
	/**
	 * Label colours indexed by Linode STATUS: 0 is gray, 1 is green, 2 is red.
	 */
	private final int[] mTextColors = new int[3];

	public LinodesGridRow(Context context) {
		super(context);
		init(context);
	}
	
	public LinodesGridRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		// Uses AbsListView layout params because the adapter's getView returns this row as a list
		// item.
		setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		Resources res = context.getResources();
		setBackgroundColor(res.getColor(R.color.white));
		mNumColumns = res.getInteger(R.integer.num_grid_columns);
		mIsTablet = res.getBoolean(R.bool.is_tablet);
		mGridItems = new ArrayList<GridItem>();
		mTextColors[0] = res.getColor(R.color.text_color_darker_gray);
		mTextColors[1] = res.getColor(R.color.text_color_green);
		mTextColors[2] = res.getColor(R.color.text_color_red);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		for (int x=0; x<mNumColumns; ++x) {
			ViewGroup root = (ViewGroup) inflater.inflate(R.layout.linode_grid_item, this, false);
			mGridItems.add(new GridItem(root, 
									(TextView) root.findViewById(R.id.linode_label),
									(ImageView) root.findViewById(R.id.linode_icon)));
			root.setOnClickListener(this);
			addView(root);
		}
	}
	
	public void setData(List<Linode> groupData, int offset) {
		for (int x=0; x<mNumColumns; ++x) {
			GridItem item = mGridItems.get(x);
			// Cells past the end of the group are disabled so they get no clicks. They are made
			// INVISIBLE rather than GONE so they keep their width and the columns stay aligned.
			if (offset + x >= groupData.size()) {
				item.root.setEnabled(false);
				item.label.setVisibility(INVISIBLE);
				item.icon.setVisibility(INVISIBLE);
			}
			else {
				Linode n = groupData.get(offset + x);
				item.root.setEnabled(true);
				item.root.setTag(n);
				
				item.label.setVisibility(VISIBLE);
				item.label.setText(n.LABEL);
				// A STATUS outside 0..2 throws on the array index, and the label falls back to the
				// gray colour.
				try {
					item.label.setTextColor(mTextColors[n.STATUS]);
				} catch (ArrayIndexOutOfBoundsException e) {
					item.label.setTextColor(mTextColors[0]);
				}
				
				item.icon.setVisibility(VISIBLE);
				item.icon.setImageResource(getDistributionIcon(n.DISTRIBUTIONVENDOR));
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Reads back the Linode that setData stored on the clicked cell.
		Linode n = (Linode) v.getTag();
		Context ctx = getContext();
		Intent intent = new Intent(ctx, LinodeDetailActivity.class);
        intent.putExtra(LinodeDetailActivity.EXTRA_LABEL, n.LABEL);
        intent.putExtra(LinodeDetailActivity.EXTRA_ID, n.LINODEID);
        ctx.startActivity(intent);

	}
	
    /**
     * Returns a drawable id for the vendor. A null or unmatched vendor falls through to the
     * default icon, and mIsTablet chooses the _large variant in every branch.
     */
    private int getDistributionIcon(String vendor) {
    	int iconId;
    	
        if (DEBIAN.equals(vendor)) {
        	iconId = mIsTablet ? R.drawable.ic_dist_debian_large : R.drawable.ic_dist_debian;
        }
        else if (GENTOO.equals(vendor)) {
        	iconId = mIsTablet ? R.drawable.ic_dist_gentoo_large : R.drawable.ic_dist_gentoo;
        }
        else if (UBUNTU.equals(vendor)) {
        	iconId = mIsTablet ? R.drawable.ic_dist_ubuntu_large : R.drawable.ic_dist_ubuntu;
        }
        else if (ARCH.equals(vendor)) {
        	iconId = mIsTablet ? R.drawable.ic_dist_archlinux_large : R.drawable.ic_dist_archlinux;
        }
        else if (OPENSUSE.equals(vendor)) {
        	iconId = mIsTablet ? R.drawable.ic_dist_opensuse_large : R.drawable.ic_dist_opensuse;
        }
        else if (FEDORA.equals(vendor)) {
        	iconId = mIsTablet ? R.drawable.ic_dist_fedora_large : R.drawable.ic_dist_fedora;
        }
        else {
        	iconId = mIsTablet ? R.drawable.ic_dist_default_large : R.drawable.ic_dist_default;
        }
        
        return iconId;
    }
    
    /**
     * Holds one cell's root, label and icon so setData does not repeat findViewById lookups.
     */
    private static class GridItem {
    	View root;
    	TextView label;
    	ImageView icon;
    	
    	public GridItem(View root, TextView label, ImageView icon) {
    		this.root = root;
    		this.label = label;
    		this.icon = icon;
    	}
    }

}
