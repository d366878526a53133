/*
 * Row view that summarises one NodeBalancer config: its port, its protocol, and how many of its
 * nodes are up or down. The text goes through three format strings read from resources once, in
 * the constructor.
 */
package com.quavivia.manager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavivia.manager.R;
import com.quavivia.manager.model.Node;
import com.quavivia.manager.model.NodeBalancerConfig;

public class NodeBalancerConfigView extends RelativeLayout {

	private final String mPortTextFormat;
	private final String mProtocolTextFormat;
	private final String mStatusTextFormat;

	private TextView mPortView;
	private TextView mProtocolView;
	private TextView mStatusView;

	public NodeBalancerConfigView(Context context) {
		this(context, null);
	}

	public NodeBalancerConfigView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The left edge takes nb_additional_padding and the other three sides take
		// default_padding_half. getDimension returns a float, which is rounded to whole pixels.
		int lPadding = Math.round(context.getResources().getDimension(R.dimen.nb_additional_padding));
		int padding = Math.round(context.getResources().getDimension(R.dimen.default_padding_half));
		setPadding(lPadding, padding, padding, padding);

		mPortTextFormat = context.getString(R.string.config_port);
		mProtocolTextFormat = context.getString(R.string.config_protocol);
		mStatusTextFormat = context.getString(R.string.config_status);

		// Inflates the item layout into this view, so the findViewById calls below find its
		// TextViews.
		LayoutInflater.from(context).inflate(R.layout.nb_config_list_item, this);
		mPortView = (TextView) findViewById(R.id.config_port_view);
		mProtocolView = (TextView) findViewById(R.id.config_protocol_view);
		mStatusView = (TextView) findViewById(R.id.config_status_view);

	}

	public void setData(NodeBalancerConfig data) {
		mPortView.setText(String.format(mPortTextFormat, data.PORT));
		mProtocolView.setText(String.format(mProtocolTextFormat, data.PROTOCOL));

		int up = 0;
		int down = 0;

		// Only exact, case-sensitive "UP" and "DOWN" statuses are counted. Any other status adds
		// to neither, so up + down can be less than the number of nodes.
		for (Node n : data.mNodes) {
			if ("UP".equals(n.STATUS)) {
				++up;
			}
			else if ("DOWN".equals(n.STATUS)) {
				++down;
			}
		}

		mStatusView.setText(String.format(mStatusTextFormat, up, down));
	}

}
