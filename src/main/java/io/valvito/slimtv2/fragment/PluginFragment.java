/*
 * Hosts a two-tab pager of plugin lists, installed and recommended, whose child fragments are made
 * on first request by the inner adapter and linked back to this fragment as parent. onCreateView
 * inflates the layout and wires the tabs to the pager, and back presses go to whichever page is
 * current. While resumed, a receiver is registered for the "MAIN" action, and onPause removes it
 * again.
 */
package io.valvito.slimtv2.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import io.valvito.slimtv2.App;
import io.valvito.slimtv2.MainActivity;
import io.valvito.slimtv2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PluginFragment extends ToolbarFragment {
    private static final String TAG = "PluginFragment";

    private boolean viewCreated;
    private RelativeLayout rootLayout;


    private ViewPager listPanel;
    private TabLayout tabLayout;
    private ListPanelPagerAdapter listPanelAdapter;

    public PluginFragment(){

    }
    @SuppressLint("ValidFragment")
    public PluginFragment(MainActivity act) {
        super(act);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_plugin, container, false);
        initLayout();

        setHasOptionsMenu(true);

        viewCreated = true;

        return rootLayout;
    }

    /**
     * setupListPanel must run first, because it assigns the listPanel that the tabs attach to.
     */
    private void initLayout() {
        tabLayout = (TabLayout) rootLayout.findViewById(R.id.tab_layout);
        setupListPanel();
        tabLayout.setupWithViewPager(listPanel);
    }

    private void setupListPanel() {
        // Uses the child fragment manager so the pages belong to this fragment rather than to the
        // activity.
        listPanelAdapter = new ListPanelPagerAdapter(getChildFragmentManager());
        listPanel = (ViewPager) rootLayout.findViewById(R.id.list_panel);
        listPanel.setAdapter(listPanelAdapter);
    }

    class ListPanelPagerAdapter extends FragmentPagerAdapter{
        /**
         * This order fixes tab positions, 0 for installed and 1 for recommended; getCount, getItem
         * and getPageTitle all read it.
         */
        public List<String> FRAGMENTS = Arrays.asList("installed", "recommended");
        /**
         * Holds created pages in creation order, which need not match tab order.
         */
        ArrayList<Fragment> fragments = new ArrayList<>();
        private PluginInstalledFragment installedFragment;
        private PluginRecommendedFragment recommendedFragment;

        public ListPanelPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public PluginInstalledFragment getInstalledFragment(){
            // TODO: do this better!
            if(this.installedFragment == null)
                this.initInstalledFragment();
            return this.installedFragment;
        }
        public PluginRecommendedFragment getRecommendedFragment() {
            // TODO: do this better!
            if(this.recommendedFragment == null)
                this.initRecommendedFragment();
            return this.recommendedFragment;
        }



        /**
         * Guarded so repeated calls keep a single installed page.
         */
        public void initInstalledFragment(){
            if(installedFragment == null){
                installedFragment = new PluginInstalledFragment(getMainActivity());
                installedFragment.setParent(PluginFragment.this);
                fragments.add(installedFragment);
                notifyDataSetChanged();
            }
        }
        /**
         * Creates a new page on each call; both shown callers check for null first.
         */
        public void initRecommendedFragment(){
            recommendedFragment = new PluginRecommendedFragment(getMainActivity());
            recommendedFragment.setParent(PluginFragment.this);
            fragments.add(recommendedFragment);
            notifyDataSetChanged();
        }

        public boolean onBackPressed() {
            // Goes through getItem, so the current page is created if it does not exist yet.
            Fragment f = this.getItem(listPanel.getCurrentItem());
            if(f instanceof MainActivity.IBackPressable)
                return ((MainActivity.IBackPressable)f).onBackPressed();
            return false;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String name = FRAGMENTS.get(position);
            if(name.equals("installed")){
                return "INSTALLED";
            } else if(name.equals("recommended")){
                return "RECOMMENDED";
            }else{
                return "";
            }

        }

        @Override
        public Fragment getItem(int position) {
            // Builds the page the first time its position is asked for and returns the same
            // instance afterwards.
            String name = FRAGMENTS.get(position);
            Fragment fragment = null;
            if(name.equals("installed")) {
                if(installedFragment == null)
                    listPanelAdapter.initInstalledFragment();

                fragment = installedFragment;
            } else if(name.equals("recommended")) {
                if(recommendedFragment == null)
                    listPanelAdapter.initRecommendedFragment();

                fragment = recommendedFragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return FRAGMENTS.size();
        }
    }
    /**
     * Registered in onResume and removed in onPause, so it only receives while this fragment is
     * resumed.
     */
    BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getStringExtra("event");
        }
    };
    @Override
    public void onResume() {
        super.onResume();
        App.receiver(eventReceiver, new IntentFilter("MAIN"));
        setTitle("Plugin");
    }

    @Override
    public void onPause() {
        super.onPause();
        App.receiverStop(eventReceiver);
    }

    @Override
    public boolean onBackPressed() {
        // Needs onCreateView to have run, since the adapter is created there.
        return listPanelAdapter.onBackPressed();
    }

    protected void log(String info){
        Log.v(TAG, info);
    }
}
