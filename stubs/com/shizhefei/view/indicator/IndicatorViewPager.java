/*
 * Stand-in for the tab indicator library's pager link (outside code, not served by any
 * registry): joins the tab bar to a ViewPager whose pages are framework Fragments. Only what
 * MainActivity2 and PageHolderFragment use: the constructor, setAdapter,
 * setOnIndicatorPageChangeListener and setCurrentItem.
 */
package com.shizhefei.view.indicator;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

public class IndicatorViewPager {
	private final FixedIndicatorView indicator;
	private final ViewPager pager;
	private OnIndicatorPageChangeListener listener;
	private int current = -1;

	/** The pages and their tab views. */
	public static abstract class IndicatorFragmentPagerAdapter extends PagerAdapter {
		private final FragmentManager fragmentManager;
		private FragmentTransaction transaction;

		/**
		 * This stub takes a framework FragmentManager and adds framework Fragments to the pager
		 * itself, while the library's adapter is built on support-library fragments.
		 */
		public IndicatorFragmentPagerAdapter(FragmentManager fragmentManager) {
			this.fragmentManager = fragmentManager;
		}

		/** The number of pages. */
		@Override
		public abstract int getCount();

		/** The fragment of a page. */
		public abstract Fragment getFragmentForPage(int position);

		/** The tab view of a page. */
		public abstract View getViewForTab(int position, View convertView, ViewGroup container);

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = getFragmentForPage(position);
			if (transaction == null) {
				transaction = fragmentManager.beginTransaction();
			}
			if (fragment.isAdded()) {
				transaction.attach(fragment);
			} else {
				transaction.add(container.getId(), fragment, "page:" + position);
			}
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (transaction == null) {
				transaction = fragmentManager.beginTransaction();
			}
			transaction.detach((Fragment) object);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			if (transaction != null) {
				transaction.commitNowAllowingStateLoss();
				transaction = null;
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return ((Fragment) object).getView() == view;
		}
	}

	/** Told the previous and the new page when the page changes. */
	public interface OnIndicatorPageChangeListener {
		void onIndicatorPageChange(int preItem, int currentItem);
	}

	public IndicatorViewPager(FixedIndicatorView indicator, ViewPager pager) {
		this.indicator = indicator;
		this.pager = pager;
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				changed(position);
			}
		});
	}

	public void setAdapter(IndicatorFragmentPagerAdapter adapter) {
		pager.setAdapter(adapter);
		indicator.setTabs(adapter, this);
		changed(pager.getCurrentItem());
	}

	public void setOnIndicatorPageChangeListener(OnIndicatorPageChangeListener listener) {
		this.listener = listener;
	}

	public void setCurrentItem(int item, boolean smooth) {
		pager.setCurrentItem(item, smooth);
	}

	private void changed(int item) {
		int pre = current;
		current = item;
		indicator.select(item);
		if (listener != null && pre != item) {
			listener.onIndicatorPageChange(pre, item);
		}
	}
}
