/*
 * Stand-in for the tab indicator library's tab bar view (outside code, not served by any
 * registry): a horizontal strip that holds one view per tab and marks the current one selected.
 * Only what MainActivity2 and PageHolderFragment use, through c.
 */
package com.shizhefei.view.indicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class b extends LinearLayout {

	public b(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	void select(int item) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == item);
		}
	}

	void setTabs(c.a adapter, final c owner) {
		removeAllViews();
		for (int i = 0; i < adapter.a(); i++) {
			final int item = i;
			View tab = adapter.a(i, null, this);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					owner.a(item, true);
				}
			});
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
	}
}
