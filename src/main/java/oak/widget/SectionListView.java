package oak.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import oak.SectionAdapter;

/**
 * A ListView for a {@link SectionAdapter} that keeps the header of the top row's section pinned
 * at its top; the next section's first row pushes it up and out.
 */
public class SectionListView extends ListView {

	private View mHeaderView;
	private SectionAdapter<?> mAdapter;

	public SectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The view drawn over the top of the list as the current section's header; the adapter's
	 * configurePinnedHeader binds it. Null draws none.
	 */
	public void setPinnedHeaderView(View view) {
		mHeaderView = view;
		invalidate();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Any other adapter clears mAdapter, so no pinned header is drawn for it.
		mAdapter = adapter instanceof SectionAdapter ? (SectionAdapter<?>) adapter : null;
		super.setAdapter(adapter);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The rows are drawn first so that the header covers them.
		super.dispatchDraw(canvas);
		if (mHeaderView == null || mAdapter == null || getChildCount() == 0) {
			return;
		}

		// Adapter positions exclude the list's header views, so this is negative while one of them
		// is at the top.
		int position = getFirstVisiblePosition() - getHeaderViewsCount();
		int state = mAdapter.getPinnedHeaderState(position);
		if (state == SectionAdapter.PINNED_HEADER_GONE) {
			return;
		}

		measureHeader();
		int height = mHeaderView.getMeasuredHeight();
		int top = 0;
		int alpha = 255;
		if (state == SectionAdapter.PINNED_HEADER_PUSHED_UP) {
			// The top row is its section's last; the header ends where that row ends.
			int bottom = getChildAt(0).getBottom();
			if (bottom < height) {
				top = bottom - height;
				// The multiplication comes first in integer math: height 40 and bottom 10 give top
				// -30 and alpha 63.
				alpha = 255 * Math.max(bottom, 0) / height;
			}
		}

		mAdapter.configurePinnedHeader(mHeaderView, position, alpha);
		// Binding may change the header's content, so it is measured again to fit the new content.
		if (mHeaderView.isLayoutRequested()) {
			measureHeader();
		}
		mHeaderView.layout(0, top, mHeaderView.getMeasuredWidth(), top + mHeaderView.getMeasuredHeight());
		drawChild(canvas, mHeaderView, getDrawingTime());
	}

	private void measureHeader() {
		// The width always matches the list's. A fixed height in the header's params is kept, and
		// other heights are capped at the list's.
		int widthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
		// The header was inflated with this list as its parent, so it has layout params.
		int heightSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST),
				0, mHeaderView.getLayoutParams().height);
		mHeaderView.measure(widthSpec, heightSpec);
	}
}
