/*
 * Lets the user choose connection type A or type B with two switches that act like a radio pair.
 * The choice is stored as the "type_a" and "type_b" booleans in ConnType and mirrored in
 * StrongSwanApplication.currentType. Turning one type on tells MainActivity to disconnect and
 * unbind the other type's service, bind its own service, set currentType and pick a random country
 * through countryUpdate. Turning off the only active switch is reverted.
 */
package com.gallarel.two.vpn.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.gallarel.two.vpn.MainActivity;
import com.gallarel.two.vpn.R;
import com.gallarel.two.vpn.tools.PrefsEditor;
import com.gallarel.two.vpn.tools.countryUpdate;

import org.strongswan.android.logic.StrongSwanApplication;

public class FragmentConnection extends Fragment {
    public SwitchCompat switch_a, switch_b;
    /**
     * Local copies of the stored flags; after initComponent exactly one of them is true.
     */
    public Boolean type_a, type_b;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        MainActivity.instance.setTitle(R.string.menu_connection);
        View view = inflater.inflate(R.layout.fragment_connection, container, false);
        initComponent(view);
        return view;
    }

    // initializing of components
    private void initComponent(View view) {

        switch_a = view.findViewById(R.id.switch_type_a);
        switch_b = view.findViewById(R.id.switch_type_b);


        // Missing keys read as type_b true and type_a false, so B is the default.
        type_b = StrongSwanApplication.ConnType.getBoolean("type_b", true);
        type_a = StrongSwanApplication.ConnType.getBoolean("type_a", false);

        // connection type B by default
        if (!type_a && !type_b) {
            type_a = false;
            type_b = true;
            PrefsEditor.putBoolean(StrongSwanApplication.ConnType, "type_b", true);
            PrefsEditor.putBoolean(StrongSwanApplication.ConnType, "type_a", false);
            switch_b.setChecked(true);
            switch_a.setChecked(false);
        }

        // If both stored flags are true, this branch clears type_b first, so the type_b block
        // below is skipped and A wins. Example: stored true/true becomes type_a=true,
        // type_b=false, with switch A checked.
        if (type_a) {
            type_b = false;
            PrefsEditor.putBoolean(StrongSwanApplication.ConnType, "type_b", false);
            switch_b.setChecked(false);
            switch_a.setChecked(true);
        }

        if (type_b) {
            type_a = false;
            PrefsEditor.putBoolean(StrongSwanApplication.ConnType, "type_a", false);
            switch_a.setChecked(false);
            switch_b.setChecked(true);
        }

        // connection type A
        switch_a.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // The listeners are attached only after the initial setChecked calls above, so
            // restoring the saved state does not disconnect, rebind or reselect anything.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    type_b = false;
                    PrefsEditor.putBoolean(StrongSwanApplication.ConnType, "type_b", false);
                    PrefsEditor.putBoolean(StrongSwanApplication.ConnType, "type_a", true);
                    // This fires B's listener with isChecked false. Because A is already checked,
                    // that branch leaves everything unchanged.
                    switch_b.setChecked(false);

                    // The old type's connection is dropped and its service unbound before A's
                    // service is bound.
                    MainActivity.instance.disconnectB(false);
                    MainActivity.instance.unbindServiceB();
                    MainActivity.instance.bindServiceA();
                    // Connect and FragmentCountry read currentType to decide between
                    // connectA/connectB and the other A/B calls.
                    StrongSwanApplication.currentType = "A";
                    countryUpdate update = new countryUpdate();
                    update.selectRandomCountry();
                } else {
                    // Unchecking the only active switch is undone. CompoundButton doesn't fire this
                    // listener again from inside it, so nothing is rebound or reselected.
                    if (!switch_b.isChecked()) {
                        type_a = true;
                        PrefsEditor.putBoolean(StrongSwanApplication.ConnType, "type_a", true);
                        switch_a.setChecked(true);
                    }
                }
            }
        });

        // connection type B
        switch_b.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    type_a = false;
                    PrefsEditor.putBoolean(StrongSwanApplication.ConnType, "type_a", false);
                    PrefsEditor.putBoolean(StrongSwanApplication.ConnType, "type_b", true);
                    // Mirror of the A case: A's listener then sees isChecked false while B is
                    // checked, so it does nothing.
                    switch_a.setChecked(false);

                    MainActivity.instance.disconnectA(false);
                    MainActivity.instance.unbindServiceA();
                    MainActivity.instance.bindServiceB();
                    StrongSwanApplication.currentType = "B";
                    countryUpdate update = new countryUpdate();
                    update.selectRandomCountry();
                } else {
                    // Same as for A: forcing B back on doesn't fire this listener again.
                    if (!switch_a.isChecked()) {
                        type_b = true;
                        PrefsEditor.putBoolean(StrongSwanApplication.ConnType, "type_b", true);
                        switch_b.setChecked(true);
                    }
                }
            }
        });
    }
}
