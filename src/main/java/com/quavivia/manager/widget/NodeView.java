/*
 * Row view that shows one Node's label, address, weight and mode. The constructors chain to the
 * three-argument form, which pads the view, inflates node_list_item into it and caches its four
 * TextViews for setData.
 */
package com.quavivia.manager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavivia.manager.R;
import com.quavivia.manager.model.Node;

public class NodeView extends RelativeLayout {

	private TextView mLabelView;
	private TextView mAddressView;
	private TextView mWeightView;
	private TextView mModeView;
	
	public NodeView(Context context) {
		this(context, null);
	}
	
	public NodeView(Context context, AttributeSet attr) {
		this(context, attr, 0);
	}
	
	public NodeView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		
		// Left padding is default_padding_plus_half and the other sides are default_padding_half,
		// each rounded from a float pixel dimension.
		int lPadding = Math.round(context.getResources().getDimension(R.dimen.default_padding_plus_half));
		int padding = Math.round(context.getResources().getDimension(R.dimen.default_padding_half));
		setPadding(lPadding, padding, padding, padding);
		
		LayoutInflater.from(context).inflate(R.layout.node_list_item, this);
		
		mLabelView = (TextView) findViewById(R.id.node_label);
		mAddressView = (TextView) findViewById(R.id.node_address);
		mWeightView = (TextView) findViewById(R.id.node_weight);
		mModeView = (TextView) findViewById(R.id.node_mode);
	}

	public void setData(Node data) {
		mLabelView.setText(data.LABEL);
		mAddressView.setText(data.ADDRESS);
		// WEIGHT is turned into a String first because TextView.setText(int) would treat the
		// number as a string resource id.
		mWeightView.setText(Integer.toString(data.WEIGHT));
		mModeView.setText(data.MODE);
	}
	
	
}
