// Stands in for ActionBar-PullToRefresh's PullToRefreshLayout (the library is not served in the
// version the app calls): a frame whose pullable descendants start a refresh when pulled down.
package uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * A pull starts on a pullable view that is shown under the finger and cannot scroll up any
 * further. A bar along the top edge fills as the pull goes on; once the pull passes the refresh
 * distance the listener is told once and the bar runs until {@link #setRefreshComplete()}.
 */
public class PullToRefreshLayout extends FrameLayout {

    /** How far a pull must go, in dp, to start a refresh. */
    private static final int REFRESH_DISTANCE_DP = 96;

    private final int mTouchSlop;
    private final float mRefreshDistance;
    private final ProgressBar mProgressBar;

    private int[] mPullableIds = new int[0];
    private OnRefreshListener mListener;

    private View mPullView;
    private float mDownX;
    private float mDownY;
    private float mPullStartY;
    private boolean mIsBeingDragged;
    private boolean mRefreshing;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // A fixed 96 dp, so 288 px at density 3. The library instead measures the pull against a
        // share of the pulled view's height.
        mRefreshDistance = REFRESH_DISTANCE_DP * getResources().getDisplayMetrics().density;
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Added after the inflated children so it draws over them.
        addView(mProgressBar, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    /**
     * Called by ActionBarPullToRefresh's setup: the ids of the descendants that can be pulled,
     * and who is told when a pull starts a refresh.
     */
    public void setUp(int[] pullableIds, OnRefreshListener listener) {
        mPullableIds = pullableIds;
        mListener = listener;
    }

    /**
     * Ends the refresh: the bar goes and a new pull can start another.
     */
    public void setRefreshComplete() {
        // The library also has setRefreshing and isRefreshing. Here a refresh only ever starts
        // from a pull.
        mRefreshing = false;
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                return checkDragStart(ev);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endGesture();
                return false;
            default:
                return mIsBeingDragged;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // No child took the touch; keep it if it may become a pull.
                startGesture(ev);
                return mPullView != null;
            case MotionEvent.ACTION_MOVE:
                if (checkDragStart(ev)) {
                    pull(ev.getY() - mPullStartY);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endGesture();
                return true;
            default:
                return true;
        }
    }

    private void startGesture(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mIsBeingDragged = false;
        mPullView = null;
        for (int id : mPullableIds) {
            View view = findViewById(id);
            if (view != null && view.isShown() && isUnder(view, mDownX, mDownY)) {
                mPullView = view;
                break;
            }
        }
    }

    /**
     * Whether the gesture is a pull: downward past the touch slop, more down than sideways, on a
     * view already at its top, while no refresh runs.
     */
    private boolean checkDragStart(MotionEvent ev) {
        if (!mIsBeingDragged && !mRefreshing && mPullView != null) {
            float dy = ev.getY() - mDownY;
            float dx = ev.getX() - mDownX;
            if (dy > mTouchSlop && dy > Math.abs(dx) && !mPullView.canScrollVertically(-1)) {
                mIsBeingDragged = true;
                mPullStartY = ev.getY();
                mProgressBar.setIndeterminate(false);
                mProgressBar.setProgress(0);
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }
        return mIsBeingDragged;
    }

    private void pull(float distance) {
        if (distance >= mRefreshDistance) {
            mIsBeingDragged = false;
            mRefreshing = true;
            mProgressBar.setIndeterminate(true);
            mListener.onRefreshStarted(mPullView);
        } else {
            mProgressBar.setProgress((int) (mProgressBar.getMax() * Math.max(distance, 0) / mRefreshDistance));
        }
    }

    private void endGesture() {
        mIsBeingDragged = false;
        mPullView = null;
        if (!mRefreshing) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Whether the point, in this layout's coordinates, falls on the given descendant.
     */
    private boolean isUnder(View view, float x, float y) {
        float left = 0;
        float top = 0;
        View v = view;
        while (v != this) {
            ViewGroup parent = (ViewGroup) v.getParent();
            left += v.getLeft() - parent.getScrollX();
            top += v.getTop() - parent.getScrollY();
            v = parent;
        }
        return x >= left && x < left + view.getWidth() && y >= top && y < top + view.getHeight();
    }
}
