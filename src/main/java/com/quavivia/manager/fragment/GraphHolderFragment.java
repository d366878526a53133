/*
 * Requests server or NodeBalancer graph bitmaps sized to the screen and keeps them in a fragment
 * that survives activity recreation. onCreate starts two background tasks on tablets and four on
 * phones, one for each slot of mGraphs. Each GraphTask converts pixel sizes to dp and picks the
 * graph type and time span. When a task completes it stores its bitmap in its slot and, if a
 * GraphActivity is attached, passes the bitmap to it. getGraphs lets a recreated activity read the
 * slots that are already filled.
 */
package com.quavivia.manager.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.quavivia.manager.ApiClient;
import com.quavivia.manager.BaseTask;
import com.quavivia.manager.R;
import com.quavivia.manager.activity.GraphActivity;
import com.obvorix.linode.LinodeException;

import roboguice.fragment.RoboFragment;

/**
 * Loads graphs and retains them across activity recreation.
 */
public class GraphHolderFragment extends RoboFragment {

    private static final float SMALL_ASPECT_RATIO = 0.9f;

    private GraphActivity mActivity;
    /**
     * This array is returned directly by getGraphs, not copied; on tablets, slots 2 and 3 stay
     * null.
     */
    private final Bitmap[] mGraphs = new Bitmap[4]; //0-1: tablets, 0-3: phones

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        int id = args.getInt("GraphActivity.Id");
        int type = args.getInt("GraphActivity.Type");

        // Because the instance is retained, onCreate runs once and the requests are not started
        // again on rotation.
        setRetainInstance(true);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        if (getResources().getBoolean(R.bool.is_tablet)) { //tablets
            int width;
            // Uses the shorter screen edge in either orientation, so the tablet graph size does
            // not depend on rotation; for example, 1200 px gives a height of 720.
            if (!getResources().getBoolean(R.bool.is_landscape)) { //portrait
                width = metrics.widthPixels;
            } else { //landscape
                width = metrics.heightPixels;
            }
            int height = Math.round(width * 0.6f);
            new GraphTask(this, id, width, height, type, true, 0).run(); //short
            new GraphTask(this, id, width, height, type, false, 1).run(); //long
        } else { //phones
            int widthSmall;
            int heightSmall;
            int widthBig;
            int heightBig;
            // Small graphs are sized from the shorter edge at a 0.9 ratio, and big graphs use the
            // longer edge as width with a height of 0.65 of the shorter edge; for example,
            // 720x1280 portrait gives 720x648 and 1280x468.
            if (!getResources().getBoolean(R.bool.is_landscape)) { //portrait
                widthSmall = metrics.widthPixels;
                heightSmall = Math.round(widthSmall * SMALL_ASPECT_RATIO);
                widthBig = metrics.heightPixels;
                heightBig = Math.round(metrics.widthPixels * 0.65f);
            } else { //landscape
                widthSmall = metrics.heightPixels;
                heightSmall = Math.round(widthSmall * SMALL_ASPECT_RATIO);
                widthBig = metrics.widthPixels;
                heightBig = Math.round(metrics.heightPixels * 0.65f);
            }
            new GraphTask(this, id, widthSmall, heightSmall, type, true, 0).run(); //short small
            new GraphTask(this, id, widthSmall, heightSmall, type, false, 1).run(); //long small
            new GraphTask(this, id, widthBig, heightBig, type, true, 2).run(); //short big
            new GraphTask(this, id, widthBig, heightBig, type, false, 3).run(); //long big
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a GraphActivity.
        mActivity = (GraphActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so tasks finishing while no activity is attached only fill mGraphs.
        mActivity = null;
    }

    public Bitmap[] getGraphs() {
        return mGraphs;
    }

    private static class GraphTask extends BaseTask<GraphHolderFragment, Bitmap> {

        private int mId;
        private int mWidth;
        private int mHeight;
        private int mTypeInt;
        private String mTypeStr;
        private String mSpan;
        private int mGraphIndex;

        public GraphTask(GraphHolderFragment frag, int id, int width, int height,
                         int type, boolean isShort, int graphIndex) {
            super(frag, frag.getActivity());
            mId = id;
            float density = frag.getResources().getDisplayMetrics().density;
            // Converts pixels to density-independent units; for example, at density 2.0, 720 px
            // becomes 360.
            mWidth = Math.round(width / density); //use DPs for graphs
            mHeight = Math.round(height / density);
            mTypeInt = type;
            // Types other than 1 to 5 leave mTypeStr null.
            switch (type) {
                case 1:
                    mTypeStr = ApiClient.GRAPH_TYPE_CPU;
                    break;
                case 2:
                    mTypeStr = ApiClient.GRAPH_TYPE_NET;
                    break;
                case 3:
                    mTypeStr = ApiClient.GRAPH_TYPE_IO;
                    break;
                case 4:
                    mTypeStr = ApiClient.GRAPH_TYPE_CONN;
                    break;
                case 5:
                    mTypeStr = ApiClient.GRAPH_TYPE_TRAFFIC;
                    break;
            }
            if (isShort) { //short eight-hours span
                mSpan = ApiClient.SPAN_8H;
            } else if (isForLinode(type)) { //long fourteen-days span
                mSpan = ApiClient.SPAN_14D;
            } else { //long daily span
                mSpan = ApiClient.SPAN_24H;
            }
            mGraphIndex = graphIndex;
        }

        @Override
        protected Bitmap exceptionalLabor() throws LinodeException {
            if (isForLinode(mTypeInt)) {
                return mApiClient.getLinodeGraph(
                        mId, mWidth, mHeight, mTypeStr, mSpan);
            } else {
                return mApiClient.getNbGraph(mId, mWidth, mHeight, mTypeStr, mSpan);
            }
        }

        @Override
        protected void onComplete(GraphHolderFragment frag, Bitmap result, LinodeException ex) {
            if (frag == null) { //if the caller's invalid, discard graphs
                if (result != null) {
                    result.recycle();
                }
            } else {
                // The result is stored even when it is null after a failure, so the slot shows
                // that the graph is missing.
                frag.mGraphs[mGraphIndex] = result;
                if (frag.mActivity != null) {
                    frag.mActivity.onGraphsUpdated(mGraphIndex, result);
                }
            }
        }

        /**
         * Types 1 to 3 use the server graph call and the fourteen-day long span, while every other
         * type uses the NodeBalancer call and the daily span.
         */
        private static boolean isForLinode(int type) {
            // cpu, net and io graphs belong to a Linode; the rest to a NodeBalancer
            switch (type) {
                case 1: //fallthrough
                case 2: //fallthrough
                case 3: {
                    return true;
                }
                default: {
                    return false;
                }
            }
        }
    }
}
