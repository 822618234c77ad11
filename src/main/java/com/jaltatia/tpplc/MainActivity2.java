/*
 * Hosts a two-tab screen, device list first and settings second, in a ViewPager driven by an
 * IndicatorViewPager. createTabs registers ProgressState pages with the base class through
 * addPage, and TabPagerAdapter reads them back through getPages and getPage for both fragments and
 * tab views. Page changes update currentTab and are passed to listeners added with
 * addPageListener. A new intent can switch tabs and ask the device fragment to refresh its list.
 */
package com.jaltatia.tpplc;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.shizhefei.view.indicator.FixedIndicatorView;
import com.shizhefei.view.indicator.IndicatorViewPager;
import com.jaltatia.tpplc.core2.IntPairListener;
import com.jaltatia.tpplc.core2.ProgressState;

import java.util.ArrayList;
import java.util.List;

public class MainActivity2 extends PageHolderFragment
{
    /**
     * Created on the first addPageListener call; stays null until then, which the page-change
     * callback checks.
     */
    private List<IntPairListener> pageListeners;

    private MainActivity2.TabPagerAdapter adapter;
    private DeviceFragment devicesFragment;
    private int currentTab = 0;

    public class TabPagerAdapter extends IndicatorViewPager.IndicatorFragmentPagerAdapter
    {
        private LayoutInflater inflater = LayoutInflater.from(getApplicationContext());

        public TabPagerAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        @Override
        public int getCount()
        {
            return getPages().size();
        }

        @Override
        public Fragment getFragmentForPage(int i)
        {
            return getPage(i).getFragment();
        }

        /**
         * Reuses the recycled tab view when one is given and inflates a new one without attaching
         * it otherwise. It then fills the title and icon from the page at that index.
         */
        @Override
        public View getViewForTab(int i, View convertView, ViewGroup container)
        {
            ProgressState page = getPage(i);

            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.tab_item, container, false);
            }

            ((TextView) convertView.findViewById(R.id.tab_item_title)).setText(page.getTitle());
            ((ImageView) convertView.findViewById(R.id.tab_item_icon)).setImageResource(page.getIconResId());

            return convertView;
        }
    }

    /**
     * createTabs must run before the adapter is set, so that getCount already sees both pages when
     * the indicator first asks.
     */
    private void setupTabs()
    {
        createTabs();
        ViewPager viewPager = findViewById(R.id.tabmain_viewPager);
        FixedIndicatorView indicatorView = findViewById(R.id.tabmain_indicator);
        this.indicator = new IndicatorViewPager(indicatorView, viewPager);
        adapter = new TabPagerAdapter(getFragmentManager());
        this.indicator.setAdapter(adapter);
        this.indicator.setOnIndicatorPageChangeListener(new IndicatorViewPager.OnIndicatorPageChangeListener() {
            @Override
            public void onIndicatorPageChange(int preItem, int curItem)
            {
                // The current tab is recorded even when no listener is registered; each listener
                // then gets the previous and new page indexes.
                currentTab = curItem;
                if (pageListeners == null)
                {
                    return;
                }
                for (IntPairListener listener : pageListeners)
                {
                    listener.onIntPair(preItem, curItem);
                }
            }
        });
    }

    private void createTabs()
    {
        for (int i = 0; i < 2; ++i)
        {
            ProgressState page = new ProgressState();
            page.setIndex(i);
            page.setRunning(true);

            if (i == 0)
            {
                devicesFragment = new DeviceFragment();
                page.setFragment(devicesFragment);
                page.setIconResId(R.drawable.tab_device_background);
                page.setTitle(getResources().getString(R.string.title_device));
            }
            else
            {
                SettingFragment settingFragment = new SettingFragment();
                page.setFragment(settingFragment);
                page.setIconResId(R.drawable.tab_setting_background);
                page.setTitle(getResources().getString(R.string.title_setting));
            }
            addPage(page);
        }
    }

    /**
     * A null listener is ignored. The same listener added twice is stored twice and called twice
     * on each page change.
     */
    public void addPageListener(IntPairListener listener)
    {
        if (listener == null)
        {
            return;
        }
        if (pageListeners == null)
        {
            pageListeners = new ArrayList<>();
        }
        pageListeners.add(listener);
    }

    public void selectTab(int index)
    {
        // Switches the pager to the given page without animation.
        this.indicator.setCurrentItem(index, false);
    }

    public int getCurrentTabIndex()
    {
        return this.currentTab;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        setExitOnBackEnabled(true);
        setupTabs();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // An intent without the tab index gives -1 and leaves the current tab unchanged; the
        // device list refreshes only when the intent asks for it and the device fragment exists.
        int tab = intent.getIntExtra("MAIN_ACTIVITY_TAB_INDEX", -1);
        if (tab != -1)
            selectTab(tab);

        boolean isRefreshDevice = intent.getBooleanExtra("IS_REFRESH_DEVICE_LIST", false);

        if (devicesFragment != null && isRefreshDevice)
        {
            devicesFragment.refreshList();
        }
        super.onNewIntent(intent);
    }
}
