/*
 * Stand-in for the tab indicator library's tab bar view (outside code, not served by any
 * registry): a horizontal strip that holds one view per tab and marks the current one selected.
 * Only what MainActivity2 and PageHolderFragment use, through IndicatorViewPager.
 */
package com.shizhefei.view.indicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class FixedIndicatorView extends LinearLayout {

	public FixedIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	void select(int item) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == item);
		}
	}

	void setTabs(IndicatorViewPager.IndicatorFragmentPagerAdapter adapter, final IndicatorViewPager owner) {
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			final int item = i;
			View tab = adapter.getViewForTab(i, null, this);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					owner.setCurrentItem(item, true);
				}
			});
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
	}
}
