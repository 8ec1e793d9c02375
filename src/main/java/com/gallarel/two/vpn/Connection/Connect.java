/*
 * Routes connect, disconnect and reconnect requests to the MainActivity method for the shared
 * StrongSwanApplication.currentType, "A" or "B". Connect and reconnect first need a selected
 * currentCountry; without one they call UpdateList and show an error toast instead.
 */
package com.gallarel.two.vpn.Connection;

import android.content.Context;
import android.widget.Toast;

import com.gallarel.two.vpn.MainActivity;
import com.gallarel.two.vpn.R;

import org.strongswan.android.logic.StrongSwanApplication;

public class Connect {
    public void connectVpn(){
    // With no country selected, no connection is attempted: the server list is requested again
    // through UpdateList and the user sees the error_servers_list message.
    if (StrongSwanApplication.currentCountry == null) {
        StrongSwanApplication.UpdateList();
        Toast.makeText(StrongSwanApplication.mContext, StrongSwanApplication.mContext.getString(R.string.error_servers_list), Toast.LENGTH_SHORT).show();
    } else {
        // The two checks are independent, so a currentType other than "A" or "B" results in no
        // call at all.
        if (StrongSwanApplication.currentType.equals("A"))
            MainActivity.instance.connectA(StrongSwanApplication.currentCountry);

        if (StrongSwanApplication.currentType.equals("B"))
            MainActivity.instance.connectB(StrongSwanApplication.currentCountry);
    }
}

    public void disconnectVpn(){
        // Disconnect needs no selected country and passes true, while FragmentConnection passes
        // false when it switches types.
        if (StrongSwanApplication.currentType.equals("A"))
            MainActivity.instance.disconnectA(true);

        if (StrongSwanApplication.currentType.equals("B"))
            MainActivity.instance.disconnectB(true);
    }

    public void reconnectVpn(){
        if (StrongSwanApplication.currentCountry == null) {
            StrongSwanApplication.UpdateList();
            Toast.makeText(StrongSwanApplication.mContext, StrongSwanApplication.mContext.getString(R.string.error_servers_list), Toast.LENGTH_SHORT).show();
        } else {
            if (StrongSwanApplication.currentType.equals("A")) MainActivity.instance.reconnectA();
            if (StrongSwanApplication.currentType.equals("B")) MainActivity.instance.reconnectB();
        }

    }

}
