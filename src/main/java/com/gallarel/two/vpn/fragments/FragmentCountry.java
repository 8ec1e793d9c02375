/*
 * Shows the server list for the active connection type and connects to the server the user taps.
 * The list comes from StrongSwanApplication.sListA or sListB according to the ConnType flags,
 * while the connect call follows currentType. After a tap, the fragment in mainFrame is replaced
 * by FragmentMain. Pulling down calls UpdateList, builds a new adapter, installs the same tap
 * handling on it and puts it on the RecyclerView.
 */
package com.gallarel.two.vpn.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gallarel.two.vpn.AdapterCountryList;
import com.gallarel.two.vpn.Country;
import com.gallarel.two.vpn.MainActivity;
import com.gallarel.two.vpn.R;

import org.strongswan.android.logic.StrongSwanApplication;

public class FragmentCountry extends Fragment implements  SwipeRefreshLayout.OnRefreshListener {
    public RecyclerView recyclerView;
    public AdapterCountryList mAdapter;
    public SwipeRefreshLayout mSwipeRefreshLayout;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        MainActivity.instance.setTitle(R.string.menu_servers);

        View view = inflater.inflate(R.layout.fragment_country, container, false);
        initComponent(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

    }

    // initializing of components
    private void initComponent(View view) {

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);

        // choose a list of servers from the desired type of connection
        mAdapter = new AdapterCountryList(getContext(), StrongSwanApplication.sListB);
        if (StrongSwanApplication.ConnType.getBoolean("type_a", false))
            mAdapter = new AdapterCountryList(getContext(), StrongSwanApplication.sListA);
        if (StrongSwanApplication.ConnType.getBoolean("type_b", false))
            mAdapter = new AdapterCountryList(getContext(), StrongSwanApplication.sListB);
        recyclerView.setAdapter(mAdapter);

        // on item list clicked
        mAdapter.setOnItemClickListener(new AdapterCountryList.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Country obj, int position) {
                // choose country
                StrongSwanApplication.currentCountry = obj;
                // A null item is treated like a missing server list: UpdateList is called and an
                // error toast is shown instead of connecting.
                if (StrongSwanApplication.currentCountry == null) {
                    StrongSwanApplication.UpdateList();
                    Toast.makeText(StrongSwanApplication.mContext, StrongSwanApplication.mContext.getString(R.string.error_servers_list), Toast.LENGTH_SHORT).show();
                } else {
                    // connecting for desired type of connection
                    if (StrongSwanApplication.currentType.equals("A"))
                        MainActivity.instance.connectA(StrongSwanApplication.currentCountry);

                    if (StrongSwanApplication.currentType.equals("B"))
                        MainActivity.instance.connectB(StrongSwanApplication.currentCountry);
                }
                // open main fragment
                if(getFragmentManager()!=null) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.replace(R.id.mainFrame, new FragmentMain(), "Main").commit();
                }
            }
        });

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);

    }

    // refreshing server list
    @Override
    public void onRefresh() {
        // The indicator is cleared again at the end of this same call.
        mSwipeRefreshLayout.setRefreshing(true);

        // UpdateList is called before the lists are read, so the new adapter uses sListA or sListB
        // as they stand once that call returns.
        StrongSwanApplication.UpdateList();
        Log.d("REFRESH", "1");
        // choose list of servers from the desired type of connection
        if (StrongSwanApplication.ConnType.getBoolean("type_a", false))
            mAdapter = new AdapterCountryList(getContext(), StrongSwanApplication.sListA);
        if (StrongSwanApplication.ConnType.getBoolean("type_b", false))
            mAdapter = new AdapterCountryList(getContext(), StrongSwanApplication.sListB);

        Log.d("REFRESH", "2");
        // on item list clicked
        mAdapter.setOnItemClickListener(new AdapterCountryList.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Country obj, int position) {
                // choose country
                StrongSwanApplication.currentCountry = obj;
                if (StrongSwanApplication.currentCountry == null) {
                    StrongSwanApplication.UpdateList();
                    Toast.makeText(StrongSwanApplication.mContext, StrongSwanApplication.mContext.getString(R.string.error_servers_list), Toast.LENGTH_SHORT).show();
                } else {
                    // connecting for desired type of connection
                    if (StrongSwanApplication.currentType.equals("A"))
                        MainActivity.instance.connectA(StrongSwanApplication.currentCountry);

                    if (StrongSwanApplication.currentType.equals("B"))
                        MainActivity.instance.connectB(StrongSwanApplication.currentCountry);
                }
                // open main fragment
                if(getFragmentManager()!=null) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.replace(R.id.mainFrame, new FragmentMain(), "Main").commit();
                }
            }
        });
        Log.d("REFRESH", "3");
        // Setting the new adapter is what makes the refreshed list visible; the old adapter stays
        // attached until this line.
        recyclerView.setAdapter(mAdapter);
        Log.d("REFRESH", "4");
        mAdapter.notifyDataSetChanged();
        Log.d("REFRESH", "5");
        mSwipeRefreshLayout.setRefreshing(false);
        Log.d("REFRESH", "6");
    }
}
