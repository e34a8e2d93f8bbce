/*
 * Draws one text tab for each page of a ViewPager in a row that scrolls sideways, and keeps the
 * tab of the current page selected and centred. setViewPager must be called before
 * notifyDataSetChanged, because the tabs are rebuilt from the pager's adapter. It takes over as
 * the pager's only page-change listener, so it passes every event on to the listener set here. A
 * tab tap only moves the pager, and the selected tab is then updated in onPageSelected.
 */
package com.obsatec.tabnews.pageindicator;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One tab a page, titled by the adapter, in a scrolling row; tapping a tab selects its page.
 * Every page event is passed on to the listener.
 */
public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {
    /**
     * The first state set that matches wins, so the selected colour must come first; the empty set
     * matches any state and gives the colour of the other tabs.
     */
    private static final ColorStateList TAB_COLORS = new ColorStateList(
            new int[][]{{android.R.attr.state_selected}, {}}, new int[]{0xFFE53935, 0xFF333333});
    private final LinearLayout mTabLayout;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mTabLayout = new LinearLayout(context);
        addView(mTabLayout, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Makes this the pager's page-change listener and builds the tabs.
     */
    public void setViewPager(ViewPager pager) {
        mViewPager = pager;
        // This replaces any listener the pager had, which is why other code must listen through
        // setOnPageChangeListener here instead.
        pager.setOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    /**
     * Must be called again whenever the adapter's count or titles change, because the tabs are
     * built once from them; with no adapter the row is left empty.
     */
    public void notifyDataSetChanged() {
        mTabLayout.removeAllViews();
        PagerAdapter adapter = mViewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        // A side padding of 12 dp in pixels, so a density of 2 gives 24 px.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            // Each click listener keeps its own copy of the loop index, which fixes the page that
            // tab selects.
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, 0, padding, 0);
            tab.setTextColor(TAB_COLORS);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(index);
                }
            });
            mTabLayout.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The rebuilt tabs start unselected, so the current page's tab is selected again here.
        selectTab(mViewPager.getCurrentItem());
    }

    private void selectTab(int item) {
        for (int i = 0; i < mTabLayout.getChildCount(); i++) {
            View tab = mTabLayout.getChildAt(i);
            tab.setSelected(i == item);
            if (i == item) {
                // Centres the tab in the row: a tab with left 300 and width 100 in a row 400 wide
                // scrolls to 300 - (400 - 100) / 2 = 150. Before the first layout all these widths
                // are 0.
                smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The tab is updated before the event is passed on, so the listener sees the matching tab
        // already selected.
        selectTab(position);
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
