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

import com.shizhefei.view.indicator.b;
import com.shizhefei.view.indicator.c;
import com.jaltatia.tpplc.core2.IntPairListener;
import com.jaltatia.tpplc.core2.ProgressState;

import java.util.ArrayList;
import java.util.List;

public class MainActivity2 extends PageHolderFragment
{
    private List<IntPairListener> tabPages;

    private MainActivity2.TabPagerAdapter adapter;
    private DeviceFragment devicesFragment;
    private int currentTab = 0;
    private int pendingTab = 0;

    public class TabPagerAdapter extends c.a
    {
        private LayoutInflater inflater = LayoutInflater.from(getApplicationContext());

        public TabPagerAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        @Override
        public int a()
        {
            return getPages().size();
        }

        @Override
        public Fragment a(int i)
        {
            return getPage(i).getCallback();
        }

        @Override
        public View a(int i, View convertView, ViewGroup container)
        {
            ProgressState bean = getPage(i);
            int curTab = pendingTab;

            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.tab_item, container, false);
            }

            ((TextView) convertView.findViewById(R.id.tab_item_title)).setText(bean.getTitle());
            ((ImageView) convertView.findViewById(R.id.tab_item_icon)).setImageResource(bean.getProgress());

            return convertView;
        }
    }

    private void setupTabs()
    {
        createTabs();
        ViewPager viewPager = (ViewPager) findViewById(R.id.tabmain_viewPager);
        b indicatorView = (b) findViewById(R.id.tabmain_indicator);
        this.indicator = new c(indicatorView, viewPager);
        adapter = new TabPagerAdapter(getFragmentManager());
        this.indicator.a(adapter);
        this.indicator.a(new c.c_2() {
            @Override
            public void a(int preItem, int curItem)
            {
                currentTab = curItem;
                if (tabPages == null)
                {
                    return;
                }
                for (IntPairListener listener : tabPages)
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
            ProgressState bean = new ProgressState();
            bean.setMaxProgress(i);
            bean.setRunning(true);

            if (i == 0)
            {
                devicesFragment = new DeviceFragment();
                bean.setCallback(devicesFragment);
                bean.setProgress(R.drawable.tab_device_background);
                bean.setTitle(getResources().getString(R.string.title_device));
            }
            else
            {
                SettingFragment SettingFrag = new SettingFragment();
                bean.setCallback(SettingFrag);
                bean.setProgress(R.drawable.tab_setting_background);
                bean.setTitle(getResources().getString(R.string.title_setting));
            }
            addPage(bean);
        }
    }

    public void addPageListener(IntPairListener listener)
    {
        if (listener == null)
        {
            return;
        }
        if (tabPages == null)
        {
            tabPages = new ArrayList<>();
        }
        tabPages.add(listener);
    }

    public void selectTab(int index)
    {
        this.indicator.a(index, false);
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
        int currentTab = intent.getIntExtra("MAIN_ACTIVITY_TAB_INDEX", -1);
        if (currentTab != -1)
            selectTab(currentTab);

        boolean isRefreshDevice = intent.getBooleanExtra("IS_REFRESH_DEVICE_LIST", false);

        if (devicesFragment != null && isRefreshDevice)
        {
            devicesFragment.refreshList();
        }
        super.onNewIntent(intent);
    }
}
