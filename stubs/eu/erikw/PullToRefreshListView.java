/*
 * Stand-in for eu.erikw's PullToRefreshListView, which no registry serves: a ListView that calls
 * its OnRefreshListener when it is pulled down at its top and released. Like the library, it puts a
 * header row above the rows, here an empty one, so row positions count it.
 */
package eu.erikw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final float PULL_DP = 60;

    private OnRefreshListener onRefreshListener;
    private boolean refreshing;
    private float pullStartY = -1;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addHeaderView(new View(context));
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public void onRefreshComplete() {
        refreshing = false;
    }

    private boolean atTop() {
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            pullStartY = atTop() ? event.getY() : -1;
            break;
        case MotionEvent.ACTION_UP:
            float pulled = event.getY() - pullStartY;
            if (pullStartY >= 0 && atTop() && !refreshing && onRefreshListener != null
                    && pulled >= PULL_DP * getResources().getDisplayMetrics().density) {
                refreshing = true;
                onRefreshListener.onRefresh();
            }
            pullStartY = -1;
            break;
        case MotionEvent.ACTION_CANCEL:
            pullStartY = -1;
            break;
        }
        return super.onTouchEvent(event);
    }
}
