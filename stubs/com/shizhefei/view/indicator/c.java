/*
 * Stand-in for the tab indicator library's pager link (outside code, not served by any
 * registry): joins the tab bar b to a ViewPager whose pages are framework Fragments. Only what
 * MainActivity2 and PageHolderFragment use: c(b, ViewPager), a(adapter), a(listener) and
 * a(item, smooth) to select a page.
 */
package com.shizhefei.view.indicator;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

public class c {
	private final b indicator;
	private final ViewPager pager;
	private c_2 listener;
	private int current = -1;

	/** The pages and their tab views. */
	public static abstract class a extends PagerAdapter {
		private final FragmentManager fragmentManager;
		private FragmentTransaction transaction;

		public a(FragmentManager fragmentManager) {
			this.fragmentManager = fragmentManager;
		}

		/** The number of pages. */
		public abstract int a();

		/** The fragment of a page. */
		public abstract Fragment a(int i);

		/** The tab view of a page. */
		public abstract View a(int i, View convertView, ViewGroup container);

		@Override
		public int getCount() {
			return a();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = a(position);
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
	public interface c_2 {
		void a(int preItem, int currentItem);
	}

	public c(b indicator, ViewPager pager) {
		this.indicator = indicator;
		this.pager = pager;
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				changed(position);
			}
		});
	}

	public void a(a adapter) {
		pager.setAdapter(adapter);
		indicator.setTabs(adapter, this);
		changed(pager.getCurrentItem());
	}

	public void a(c_2 listener) {
		this.listener = listener;
	}

	public void a(int item, boolean smooth) {
		pager.setCurrentItem(item, smooth);
	}

	private void changed(int item) {
		int pre = current;
		current = item;
		indicator.select(item);
		if (listener != null && pre != item) {
			listener.a(pre, item);
		}
	}
}
