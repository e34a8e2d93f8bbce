/*
 * A LinearLayout that takes a ListAdapter and adds one child view per adapter item, with no
 * scrolling and no view recycling. setAdapter drops all existing children and rebuilds them from
 * the adapter. In horizontal orientation, onMeasure adds left padding so a row narrower than its
 * parent sits centered.
 */
package com.obsatec.tabnews.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.obsatec.tabnews.tabplugin.R;

public class LinearLayoutForListView extends LinearLayout {
	private ListAdapter adapter;

	@TargetApi(11)
	public LinearLayoutForListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public LinearLayoutForListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LinearLayoutForListView(Context context) {
		super(context);
	}

	/**
	 * Needs a non-null adapter. Padding is reset to 0 first so that onMeasure, which only centers
	 * while the left padding is 0, recomputes the centering for the new children. A single
	 * LayoutParams object is shared by every child.
	 */
	private void bindLinearLayout() {
		setPadding(0,0,0,0);
		int count = adapter.getCount();
		if (count != 0) {
			LayoutParams lp;
			if (getOrientation() == LinearLayout.VERTICAL) {
				lp = new LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT, 
								ViewGroup.LayoutParams.WRAP_CONTENT);
			} else {
				int padding = getResources().getDimensionPixelSize(R.dimen.padding_medium);
				lp = new LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, 
						ViewGroup.LayoutParams.FILL_PARENT);
				// Example: padding_medium of 16px gives 8px on each side of a child, so
				// neighbouring children sit 16px apart.
				lp.leftMargin = padding/2;
				lp.rightMargin = padding/2;
			}
			for (int i = 0; i < count; i++) {
				View v = adapter.getView(i, null, this);
				if(v != null) {
					addView(v, lp);
				}
			}
		} 
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Horizontally center the row when it is narrower than its parent
		if(getOrientation() == LinearLayout.HORIZONTAL){
			int leftPadding = getPaddingLeft();
			if(leftPadding == 0){
				int childWidth = getMeasuredWidth();
				View parent = (View)getParent();
				int parentWidth = parent.getMeasuredWidth();
				if(childWidth < parentWidth){
					// Example: parent 720px and row 500px give a left padding of 110px; measuring
					// again makes the measured size reflect the new padding.
					setPadding(
							(parentWidth - childWidth)/2,
							0,0,0);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
		}
	}

	public ListAdapter getAdpater() {
		return adapter;
	}

	public void setAdapter(ListAdapter adpater) {
		adapter = adpater;
		removeAllViews();
		bindLinearLayout();
	}
}
