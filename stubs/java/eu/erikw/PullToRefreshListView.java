// Small replacement for the pull-to-refresh list, which no registry serves: a ListView that calls
// its OnRefreshListener when it is pulled down past a threshold while it shows its top.
package eu.erikw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class PullToRefreshListView extends ListView {
    private static final float PULL_THRESHOLD_DP = 80;

    private OnRefreshListener onRefreshListener;
    private boolean refreshing;
    private float downY = -1;

    public interface OnRefreshListener {
        void onRefresh();
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public void onRefreshComplete() {
        refreshing = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downY = isAtTop() ? event.getY() : -1;
            break;
        case MotionEvent.ACTION_UP:
            float pulled = event.getY() - downY;
            if (downY >= 0 && !refreshing && onRefreshListener != null
                    && pulled > PULL_THRESHOLD_DP * getResources().getDisplayMetrics().density) {
                refreshing = true;
                onRefreshListener.onRefresh();
            }
            downY = -1;
            break;
        }
        return super.onTouchEvent(event);
    }

    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }
}
