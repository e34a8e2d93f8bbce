/*
 * Stacks a header above a view that subclasses create, and turns a downward pull at that view's
 * top into a refresh. onInterceptTouchEvent records where the touch began and takes the gesture
 * over once it moves down past the touch slop while isReadyForPull is true. onTouchEvent then
 * shows the pull text and starts a refresh on release past mPullDistance. The refresh runs until
 * the listener's code calls onRefreshComplete.
 */
package com.obsatec.tabnews.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A header above a refreshable view. Pulling the view down from its top by more than the header's
 * height, or setRefreshing(), shows the refreshing state and calls the listener;
 * onRefreshComplete() ends it.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private final TextView mHeader;
    private final T mRefreshableView;
    private final int mTouchSlop;
    private final int mPullDistance;
    private OnRefreshListener<T> mOnRefreshListener;
    private float mDownY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 60 dp in pixels is both the header's height and how far the pull must go, so a density
        // of 2 gives 120 px.
        mPullDistance = (int) (60 * getResources().getDisplayMetrics().density);
        mHeader = new TextView(context);
        mHeader.setGravity(Gravity.CENTER);
        mHeader.setVisibility(GONE);
        // The header is added first so that it sits above the refreshable view in this vertical
        // layout.
        addView(mHeader, ViewGroup.LayoutParams.MATCH_PARENT, mPullDistance);
        // This is called from the base constructor, before the subclass's own fields are set, so
        // createRefreshableView must not rely on them.
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * Whether the refreshable view shows its top, so that pulling down means refreshing.
     */
    protected abstract boolean isReadyForPull();

    public T getRefreshableView() {
        return mRefreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    public void setRefreshing() {
        mHeader.setText("正在刷新...");
        mHeader.setVisibility(VISIBLE);
        // The listener is called at once on this thread, and the header stays up until
        // onRefreshComplete is called.
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        }
    }

    public void onRefreshComplete() {
        mHeader.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The down position is saved here, because a child usually takes the ACTION_DOWN and
            // this method still sees it first.
            mDownY = event.getY();
        }
        // The gesture is taken over only for a move more than the touch slop below the down point
        // while the view is at its top; from then on the events come to onTouchEvent.
        return event.getAction() == MotionEvent.ACTION_MOVE && event.getY() - mDownY > mTouchSlop && isReadyForPull();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This is worked out before the switch from the saved mDownY: with a 120 px threshold, a
        // move 130 px below the down point shows the release text and a release there starts a
        // refresh.
        boolean pulledEnough = event.getY() - mDownY > mPullDistance;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                mHeader.setText(pulledEnough ? "松开刷新" : "下拉刷新");
                mHeader.setVisibility(VISIBLE);
                break;
            case MotionEvent.ACTION_UP:
                if (pulledEnough) {
                    setRefreshing();
                    break;
                }
                // not far enough: falls through and drops the header
            case MotionEvent.ACTION_CANCEL:
                onRefreshComplete();
                break;
        }
        // Returning true consumes every event of the gesture, so the following MOVE and UP events
        // come here.
        return true;
    }
}
