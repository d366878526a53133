package com.quavivia.manager.activity;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavivia.manager.R;
import com.quavivia.manager.fragment.GraphHolderFragment;

import roboguice.inject.InjectView;

/**
 * Shows a graph over its short (eight hours) and long span. The bitmaps are loaded and kept by the
 * retained GraphHolderFragment, so they survive rotation.
 */
public class GraphActivity extends RoboActionBarActivity {

    private static final String HOLDER_TAG = "GraphActivity.Holder";

    @InjectView(R.id.graph_short) private ImageView mShortGraph;
    @InjectView(R.id.graph_short_progress) private View mShortProgress;
    @InjectView(R.id.graph_short_caption) private TextView mShortCaption;
    @InjectView(R.id.graph_long) private ImageView mLongGraph;
    @InjectView(R.id.graph_long_progress) private View mLongProgress;
    @InjectView(R.id.graph_long_caption) private TextView mLongCaption;

    /**
     * The holder's indices shown here: 0 and 1 on tablets and phones in portrait, the larger 2 and
     * 3 on phones in landscape.
     */
    private int mShortIndex;
    private int mLongIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.graph);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing extra reads as -1. It matches no title case and, being at most 3, gets the
        // fourteen-day caption.
        int type = getIntent().getIntExtra("GraphActivity.Type", -1);
        switch (type) {
            case 1:
                setTitle(R.string.graph_title_cpu);
                break;
            case 2:
                setTitle(R.string.graph_title_network);
                break;
            case 3:
                setTitle(R.string.graph_title_io);
                break;
            case 4:
                setTitle(R.string.graph_title_connections);
                break;
            case 5:
                setTitle(R.string.graph_title_traffic);
                break;
        }

        // Linode graphs (1-3) have a fourteen days long span, NodeBalancer graphs a daily one.
        mShortCaption.setText(R.string.graph_span_eight_hours);
        mLongCaption.setText(type <= 3 ? R.string.graph_span_fourteen_days : R.string.graph_span_daily);

        Resources res = getResources();
        // Both flags come from resource qualifiers, so a rotation can switch which pair of indices
        // is shown.
        if (!res.getBoolean(R.bool.is_tablet) && res.getBoolean(R.bool.is_landscape)) {
            mShortIndex = 2;
            mLongIndex = 3;
        } else {
            mShortIndex = 0;
            mLongIndex = 1;
        }

        FragmentManager fm = getSupportFragmentManager();
        // The holder is retained, so after recreation it is found by tag. Only a fresh start adds
        // one and hands it the extras.
        GraphHolderFragment holder = (GraphHolderFragment) fm.findFragmentByTag(HOLDER_TAG);
        if (holder == null) {
            holder = new GraphHolderFragment();
            holder.setArguments(getIntent().getExtras());
            // commit() is asynchronous, so no graph is available yet when onCreate returns; graphs
            // arrive later through onGraphsUpdated.
            fm.beginTransaction().add(holder, HOLDER_TAG).commit();
        } else {
            // A missing bitmap may still be loading, so it keeps its progress indicator.
            Bitmap[] graphs = holder.getGraphs();
            if (graphs[mShortIndex] != null) {
                showGraph(mShortGraph, mShortProgress, graphs[mShortIndex]);
            }
            if (graphs[mLongIndex] != null) {
                showGraph(mLongGraph, mLongProgress, graphs[mLongIndex]);
            }
        }
    }

    /**
     * Called by GraphHolderFragment as each graph arrives; a null graph could not be loaded.
     */
    public void onGraphsUpdated(int index, Bitmap graph) {
        // An index of the other orientation's pair matches neither and is dropped here;
        // getGraphs() shows it after the next rotation.
        if (index == mShortIndex) {
            showGraph(mShortGraph, mShortProgress, graph);
        } else if (index == mLongIndex) {
            showGraph(mLongGraph, mLongProgress, graph);
        }
    }

    private void showGraph(ImageView view, View progress, Bitmap graph) {
        // A null graph shows the unavailable image, and the spinner is hidden either way, so a
        // failed load never spins forever.
        if (graph != null) {
            view.setImageBitmap(graph);
        } else {
            view.setImageResource(R.drawable.graph_unavailable);
        }
        progress.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
