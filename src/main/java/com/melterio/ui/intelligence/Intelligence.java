/*
 * Activity that shows four report tabs (ZReport, Sales, WeeklyTrend, YearlyTrend) in a ViewPager
 * tied to a TabLayout, with an up-enabled toolbar and a help menu item. onCreate sets the layout,
 * binds the views, loads the default shared preferences into the public preferences field and then
 * wires the pager. The Sales fragment reads that field through getActivity(), so it must be set
 * before the pager creates any fragment.
 */
package com.melterio.ui.intelligence;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.tabs.TabLayout;
import com.melterio.R;
import com.melterio.utils.BaseActivity;
import com.melterio.utils.Shared;

/**
 * Intelligence
 * Display the reports in a tab_bar_layout
 */
public class Intelligence extends BaseActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.view_pager)
    ViewPager view_pager;

    @BindView(R.id.tab_layout)
    TabLayout tab_layout;

    /**
     * Public so that fragments can read values such as uid. It is assigned in onCreate before the
     * adapter is attached.
     */
    public SharedPreferences preferences;
    public String registerName;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_bar_layout);
        // Binding must follow setContentView, because the annotated views only exist once
        // tab_bar_layout is inflated.
        ButterKnife.bind(this);

        // get sharedPreference
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        registerName = preferences.getString("registerName", "");

        // set toolbar
        setToolbar();

        // set viewPager
        final MyPagerAdapter pagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
        // A limit of 4 is at least the page count minus one, so once a tab's view is created it
        // stays alive while the user switches tabs.
        view_pager.setOffscreenPageLimit(4);
        view_pager.setAdapter(pagerAdapter);
        // Creates one tab per adapter page and takes the tab labels from getPageTitle.
        tab_layout.setupWithViewPager(view_pager);
    }

    /**
     * Set toolbar
     */
    private void setToolbar() {
        toolbar.setTitle(getResources().getString(R.string.lbl_intelligence));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // help action menu item
        menu.add(0, 1, 1, R.string.help)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Id 1 is the help item added in onCreateOptionsMenu. Every item, including home-up,
            // is still passed to super.
            case 1:
                Shared.MsgDialog(this, getResources().getString(R.string.help_bi), getResources().getString(R.string.app_not));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    // create MyPagerAdapter class
    class MyPagerAdapter extends FragmentPagerAdapter {

        /**
         * getPageTitle indexes this array for positions 0 to 3, so bi_tabs needs at least four
         * entries in that order.
         */
        String[] tabs = getResources().getStringArray(R.array.bi_tabs);

        private MyPagerAdapter(FragmentManager fragment_manager) {
            super(fragment_manager);
        }

        @Override
        public Fragment getItem(int position) {
            // match tabs by position and return view
            switch (position) {
                case 0:
                    return new ZReport();
                case 1:
                    return new Sales();
                case 2:
                    return new WeeklyTrend();
                case 3:
                    return new YearlyTrend();
            }
            // Only reached for positions above 3, and getCount of 4 keeps the pager from asking
            // for those.
            return null;
        }

        @Override
        public CharSequence getPageTitle(int i) {
            return tabs[i];
        }

        @Override
        public int getCount() {
            return 4;
        }

    }

}
