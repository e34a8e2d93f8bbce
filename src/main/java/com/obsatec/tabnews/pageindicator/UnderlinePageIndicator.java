/*
 * Draws a bar one page wide under a ViewPager and moves it with the pager's scroll position. It
 * takes over as the pager's page-change listener and passes every event on to the listener set
 * here. When fading is on, the bar is hidden FADE_DELAY ms after scrolling stops and shows again
 * as soon as scrolling starts.
 */
package com.obsatec.tabnews.pageindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A line under the current page that follows the scroll; while it fades, it hides a moment after
 * the scroll stops. Every page event is passed on to the listener.
 */
public class UnderlinePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private static final int FADE_DELAY = 300;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private boolean mFades = true;
    private int mPosition;
    private float mOffset;
    /**
     * Hides the bar by making its paint fully transparent, so onDraw keeps drawing it, only
     * invisibly.
     */
    private final Runnable mFadeRunnable = new Runnable() {
        @Override
        public void run() {
            mPaint.setAlpha(0);
            invalidate();
        }
    };

    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(0xFFE53935);
    }

    public void setFades(boolean fades) {
        mFades = fades;
        // Shows the bar at once and cancels any fade that is pending, so turning fading off leaves
        // the bar visible.
        showLine();
    }

    /**
     * Makes this the pager's page-change listener.
     */
    public void setViewPager(ViewPager pager) {
        mViewPager = pager;
        pager.setOnPageChangeListener(this);
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    private void showLine() {
        // Cancels a fade posted at the end of an earlier scroll, so that it cannot hide the bar
        // while a new scroll is running.
        removeCallbacks(mFadeRunnable);
        mPaint.setAlpha(255);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        // Without a pager, an adapter or pages there is no page width, so nothing is drawn.
        if (count == 0) {
            return;
        }
        float pageWidth = getWidth() / (float) count;
        // For example, a width of 300 with 3 pages gives pages 100 wide; position 1 with offset
        // 0.5 puts the bar between 150 and 250.
        float left = (mPosition + mOffset) * pageWidth;
        canvas.drawRect(left, 0, left + pageWidth, getHeight(), mPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mPosition = position;
        mOffset = positionOffset;
        showLine();
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mPosition = position;
        mOffset = 0;
        // Only redraws and does not change the alpha, so a bar that has faded out comes back only
        // with the next scroll event.
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // A fade is posted only once scrolling stops; a drag or settle that follows cancels it
        // through showLine.
        if (mFades && state == ViewPager.SCROLL_STATE_IDLE) {
            postDelayed(mFadeRunnable, FADE_DELAY);
        }
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
