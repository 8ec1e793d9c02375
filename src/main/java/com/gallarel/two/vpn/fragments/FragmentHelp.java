/*
 * Shows the static help layout and sets the activity title to the help menu entry; it holds no
 * state and installs no listeners.
 */
package com.gallarel.two.vpn.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.gallarel.two.vpn.MainActivity;
import com.gallarel.two.vpn.R;

import org.jetbrains.annotations.NotNull;

public class FragmentHelp extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The title is set on MainActivity.instance each time the view is created, as in the other
        // menu fragments.
        MainActivity.instance.setTitle(R.string.menu_help);
        return inflater.inflate(R.layout.fragment_help, container, false);
    }
}
