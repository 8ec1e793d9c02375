/*
 * Shows the installed apps in a list, with a checkbox that switches between an 'all' mode and a
 * mode where tapping a row toggles that app. The checkbox state is stored under "all" in
 * RoutePrefs, and each app's selection is stored as a boolean keyed by its package name in
 * AppsPrefs. Any toggle or row tap sets the changed flag. If that flag is set when the fragment is
 * destroyed and MainActivity reports a connected VPN, Connect.reconnectVpn is called.
 */
package com.gallarel.two.vpn.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gallarel.two.vpn.AdapterAppsList;
import com.gallarel.two.vpn.AppList;
import com.gallarel.two.vpn.Connection.Connect;
import com.gallarel.two.vpn.MainActivity;
import com.gallarel.two.vpn.R;
import com.gallarel.two.vpn.tools.PrefsEditor;

import org.strongswan.android.logic.StrongSwanApplication;

import java.util.List;

public class FragmentApps extends Fragment {
    public RecyclerView recyclerView;
    public AdapterAppsList mAdapter;
    /**
     * Set to false in initComponent and to true on any checkbox toggle or row tap, even one that
     * is later undone; onDestroy reads it.
     */
    public Boolean changed; // check apps list to changes

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        MainActivity.instance.setTitle(R.string.menu_apps);

        View view = inflater.inflate(R.layout.fragment_apps, container, false);
        initComponent(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

    }

    // reconnect on leaving if there are new settings while connected
    @Override
    public void onDestroy() {
        // Reconnect only when something changed and the VPN is up. If no country is selected,
        // reconnectVpn only refreshes the list and shows an error.
        if (changed){
            if (MainActivity.instance.isConnectedVpn){
                Connect c = new Connect();
                c.reconnectVpn();
            }
        }
        super.onDestroy();
    }

    // initializing of components
    private void initComponent(View view) {
        changed = false; // no changes
        final CheckBox cb = view.findViewById(R.id.route_enabled);

        // A missing key reads as true, so a first run starts in 'all' mode with the list dimmed.
        boolean allRoutes = StrongSwanApplication.RoutePrefs.getBoolean("all", true);

        recyclerView = view.findViewById(R.id.recyclerViewApps);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);

        List<AppList> list = AppList.getInstalledApps();
        mAdapter = new AdapterAppsList(getContext(), list);
        recyclerView.setAdapter(mAdapter);

        // mAdapter must already exist here, because makeClickable and makeNotClickable install its
        // click listener.
        if (allRoutes) {
            cb.setChecked(true);
            recyclerView.setAlpha(0.5f);
            makeNotClickable();
        }else makeClickable();


        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changed = true;
                // The listener runs after the change, so cb.isChecked() equals isChecked. The
                // stored flag, the list alpha and the tap handling are all switched together.
                if (cb.isChecked()) {
                    Log.d("ROUTE", "TRUE");
                    PrefsEditor.putBoolean(StrongSwanApplication.RoutePrefs, "all", true);
                    recyclerView.setAlpha(0.5f);
                    makeNotClickable();
                }else {
                    Log.d("ROUTE", "FALSE");
                    PrefsEditor.putBoolean(StrongSwanApplication.RoutePrefs, "all", false);
                    recyclerView.setAlpha(1.0f);
                    makeClickable();
                }
            }
        });
    }

    // if checked 'apps from list'
    private void makeClickable(){
        mAdapter.setOnItemClickListener(new AdapterAppsList.OnItemClickListener() {
            @Override
            public void onItemClick(View view, AppList obj, final int position) {
                changed = true;
                LinearLayout lyt_parent = view.findViewById(R.id.lyt_parent);
                // select & unselect
                if (StrongSwanApplication.AppsPrefs.getBoolean(obj.getPkg(), false)){
                    StrongSwanApplication.AppsPrefs.edit().putBoolean(obj.getPkg(), false).apply();
                    lyt_parent.setBackgroundResource(0);
                }else {
                    StrongSwanApplication.AppsPrefs.edit().putBoolean(obj.getPkg(), true).apply();
                    lyt_parent.setBackgroundColor(getResources().getColor(R.color.enable_app));
                }
            }
        });

        recyclerView.setClickable(true);
    }

    // if checked 'all apps'
    private void makeNotClickable(){
        // A no-op listener replaces the toggling one, so taps in 'all' mode change neither
        // AppsPrefs nor the changed flag.
        mAdapter.setOnItemClickListener(new AdapterAppsList.OnItemClickListener() {
            @Override
            public void onItemClick(View view, AppList obj, int position) {

            }
        });

        recyclerView.setClickable(false);
    }
}
