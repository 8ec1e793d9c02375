/*
 * Main screen of the VPN client: it shows the connect button and three buttons that open other
 * screens, and it can show a rating prompt. The buttons replace the main frame with a country,
 * apps or connection fragment. State lives in static fields of StrongSwanApplication:
 * connectState, currentCountry, currentType ("A" or "B"), ratePrefs and versionPrefs. onCreateView
 * styles the connect button from the live state of the type "A" or "B" service and writes
 * connectState, and the connect click reads connectState to choose between connect and disconnect.
 * Rating choices are kept in ratePrefs under the keys yes, never, later and later_ts.
 */
package com.gallarel.two.vpn.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.gallarel.two.vpn.Country;
import com.gallarel.two.vpn.MainActivity;
import com.gallarel.two.vpn.R;
import com.gallarel.two.vpn.tools.PrefsEditor;
import com.yandex.metrica.YandexMetrica;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.strongswan.android.logic.StrongSwanApplication;
import org.strongswan.android.logic.VpnStateService;

public class FragmentMain extends Fragment {

    /**
     * Refers to this fragment only after onCreateView has finished, and is null before that;
     * getInstance returns it.
     */
    public FragmentMain fm = null;

    public AppCompatButton connectButton;
    public AppCompatButton geoButton;
    public AppCompatButton appsButton;
    public AppCompatButton connectionButton;

    public AppCompatButton rateButtonYes;
    public AppCompatButton rateButtonLater;
    public AppCompatButton rateButtonNever;

    public LinearLayout rateLayout;

    public FragmentMain() {
    }

    /**
     * Returns true only when connectionTime is set and more than 10 whole minutes have passed
     * since it. toMinutes truncates, so 10 min 59 s gives 10, which is not > 10; the earliest true
     * is at 11 minutes. A connectionTime of 0 means there is no session start time.
     */
    private boolean longConnection() {

        if (StrongSwanApplication.connectionTime == 0) {

            return false;

        } else {

            long current = System.currentTimeMillis();
            long difference = current - StrongSwanApplication.connectionTime;
            if (TimeUnit.MILLISECONDS.toMinutes(difference) > 10) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns true once more than 24 whole hours have passed since the user pressed "later".
     * toHours truncates, so 24 h 59 min gives 24 and returns false; the first true comes at 25
     * hours. A later_ts of 0 (never postponed) gives false.
     */
    private boolean rateLaterTimeout() {

        long laterTs =StrongSwanApplication.ratePrefs.getLong("later_ts", 0);

        if (laterTs == 0) {

            return false;

        } else {

            long current = System.currentTimeMillis();
            long difference = current - laterTs;
            if (TimeUnit.MILLISECONDS.toHours(difference) > 24) {
                return true;
            } else {
                return false;
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        MainActivity.instance.setTitle(R.string.app_name);
        connectButton = view.findViewById(R.id.main_connect_button);
        geoButton = view.findViewById(R.id.main_button_geo);
        appsButton = view.findViewById(R.id.main_button_apps);
        connectionButton = view.findViewById(R.id.main_button_connection);
        rateLayout = view.findViewById(R.id.rate_layout);
        rateButtonYes = view.findViewById(R.id.rate_button_yes);
        rateButtonLater = view.findViewById(R.id.rate_button_later);
        rateButtonNever = view.findViewById(R.id.rate_button_never);


        geoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no current country the country list is not opened; the code calls
                // UpdateList and shows the server-list error toast instead.
                if (StrongSwanApplication.currentCountry == null) {

                    StrongSwanApplication.UpdateList();
                    Toast.makeText(StrongSwanApplication.mContext, StrongSwanApplication.mContext.getString(R.string.error_servers_list), Toast.LENGTH_SHORT).show();

                } else {

                    // Replaces whatever is in mainFrame, so this fragment's view is destroyed, and
                    // onCreateView runs again if it comes back.
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.replace(R.id.mainFrame, new FragmentCountry(), "CountryList").commit();

                }
            }
        });

        appsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.replace(R.id.mainFrame, new FragmentApps(), "AppsList").commit();

            }

        });

        connectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.replace(R.id.mainFrame, new FragmentConnection(), "Connections").commit();

            }

        });

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // connectState is true for both connecting and connected (see the switches below),
                // so a tap while still connecting also disconnects.
                if (StrongSwanApplication.connectState == true) {

                    // Offer the rating prompt after a long session, unless the user already rated
                    // or chose never
                    if (!StrongSwanApplication.ratePrefs.getBoolean("yes", false) && !StrongSwanApplication.ratePrefs.getBoolean("never", false)) {

                        // After "later", both the 24-hour wait and a long session are needed. For
                        // example, later pressed 30 hours ago and connected for 15 minutes shows
                        // the prompt, but connected for 5 minutes does not. Without "later", a
                        // session over 10 minutes is enough. The prompt is only checked here, on
                        // the tap that disconnects.
                        if (StrongSwanApplication.ratePrefs.getBoolean("later", false)) {

                            if (rateLaterTimeout() && longConnection()) {

                                rateLayout.setVisibility(View.VISIBLE);

                                YandexMetrica.reportEvent("Rate Layout", "{\"event\":\"show\"}");
                            }

                        } else {

                            if (longConnection()) {

                                rateLayout.setVisibility(View.VISIBLE);

                                YandexMetrica.reportEvent("Rate Layout", "{\"event\":\"show\"}");
                            }
                        }
                    }

                    // The type checks are separate ifs with no else, so a currentType other than
                    // "A" or "B" makes the tap do nothing.
                    if (StrongSwanApplication.currentType.equals("A")) {

                        MainActivity.instance.disconnectA(true);
                    }

                    if (StrongSwanApplication.currentType.equals("B")) {

                        MainActivity.instance.disconnectB(true);
                    }

                } else {
                    // Connecting needs a chosen country; without one the list is refreshed and a
                    // toast is shown, the same as the geo button.
                    if (StrongSwanApplication.currentCountry == null) {

                        StrongSwanApplication.UpdateList();
                        Toast.makeText(StrongSwanApplication.mContext, StrongSwanApplication.mContext.getString(R.string.error_servers_list), Toast.LENGTH_SHORT).show();

                    } else {

                        if (StrongSwanApplication.currentType.equals("A")) {

                            MainActivity.instance.connectA(StrongSwanApplication.currentCountry);
                        }

                        if (StrongSwanApplication.currentType.equals("B")) {

                            MainActivity.instance.connectB(StrongSwanApplication.currentCountry);
                        }
                    }
                }
            }
        });

        // Swaps in the pressed background while the finger is down and restores the background
        // saved in prev on release. Returning false leaves the event unconsumed, so the click
        // listener above still fires.
        connectButton.setOnTouchListener(new View.OnTouchListener() {
            private Drawable prev;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    prev = connectButton.getBackground();
                    connectButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_gr));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    connectButton.setBackground(prev);
                }
                return false;
            }
        });

        rateButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PrefsEditor.putBoolean(StrongSwanApplication.ratePrefs, "yes", true);

                rateLayout.setVisibility(View.GONE);

                // The market: link needs an app that handles it; if startActivity throws, the
                // catch opens the same listing through the https Play Store web address.
                try {

                    // The app is identified by the package name of StrongSwanApplication.mContext.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + StrongSwanApplication.mContext.getPackageName())));

                } catch (Exception e) {

                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + StrongSwanApplication.mContext.getPackageName())));
                }

                YandexMetrica.reportEvent("Rate Layout", "{\"event\":\"yes\"}");
            }
        });

        rateButtonLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sets the later flag and stores the current time in later_ts, so each "later"
                // restarts the 24-hour wait counted by rateLaterTimeout.
                PrefsEditor.putBoolean(StrongSwanApplication.ratePrefs, "later", true);

                StrongSwanApplication.ratePrefs.edit().putLong("later_ts", System.currentTimeMillis()).apply();

                rateLayout.setVisibility(View.GONE);

                YandexMetrica.reportEvent("Rate Layout", "{\"event\":\"later\"}");
            }
        });

        rateButtonNever.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Once never (or yes) is set, the connect click no longer shows the prompt.
                PrefsEditor.putBoolean(StrongSwanApplication.ratePrefs, "never", true);

                rateLayout.setVisibility(View.GONE);

                YandexMetrica.reportEvent("Rate Layout", "{\"event\":\"never\"}");
            }
        });

        // From here on, getInstance returns this fragment instead of null.
        fm = this;

        Country country = StrongSwanApplication.currentCountry;

        TextView connectButtonText = view.findViewById(R.id.main_connect_button_text);

        // With no country selected, the button text stays as the layout defines it.
        if (country != null) {

            connectButtonText.setText(country.country + "\n" + country.city);

        }

        TextView connectButtonText2 = view.findViewById(R.id.main_connect_button_text2);

        // The stored "available" value is compared with the fixed 23, and 23 is also the default.
        // A missing key gives 23 > 23, which is false; a stored 24 gives true and shows the update
        // text.
        Boolean newVersion = StrongSwanApplication.versionPrefs.getInt("available", 23) > 23;

        if (newVersion) {

            connectButtonText2.setText(R.string.main_update_text);
        }

        // The getServiceA() result is checked for null. When it is null, the button keeps its
        // layout look and connectState is left as it was.
        if (StrongSwanApplication.currentType.equals("A")) {

            VpnStateService service = MainActivity.instance.getServiceA();

            if (service != null) {

                // CONNECTING and CONNECTED both set connectState to true, and DISABLED and
                // DISCONNECTING set it to false. Any other state matches no case, so neither the
                // look nor connectState changes.
                switch (service.getState()) {
                    case CONNECTING:

                        connectButton.setTextColor(getResources().getColor(R.color.warning_text));
                        connectButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_o));
                        connectButton.setText(getText(R.string.btn_connecting));
                        StrongSwanApplication.connectState = true;

                        break;
                    case CONNECTED:

                        connectButton.setTextColor(getResources().getColor(R.color.material_green_700));
                        connectButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_g));
                        connectButton.setText(getText(R.string.btn_connected));
                        StrongSwanApplication.connectState = true;

                        break;
                    case DISABLED:
                    case DISCONNECTING:

                        connectButton.setTextColor(getResources().getColor(R.color.disconnect));
                        connectButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button));
                        connectButton.setText(getText(R.string.btn_disconnected));
                        StrongSwanApplication.connectState = false;

                        break;
                }
            }
        }

        if (StrongSwanApplication.currentType.equals("B")) {

            // Maps the type "B" state the same way: Connecting and Connected count as connected,
            // and Stopped, Idle and Stopping count as disconnected. Unlike type "A", there is no
            // null check around getStateB().
            switch (MainActivity.instance.getStateB()) {
                case Connecting:

                    connectButton.setTextColor(getResources().getColor(R.color.warning_text));
                    connectButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_o));
                    connectButton.setText(getText(R.string.btn_connecting));
                    StrongSwanApplication.connectState = true;

                    break;
                case Connected:

                    connectButton.setTextColor(getResources().getColor(R.color.material_green_700));
                    connectButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_g));
                    connectButton.setText(getText(R.string.btn_connected));
                    StrongSwanApplication.connectState = true;

                    break;
                case Stopped:
                case Idle:
                case Stopping:

                    connectButton.setTextColor(getResources().getColor(R.color.disconnect));
                    connectButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button));
                    connectButton.setText(getText(R.string.btn_disconnected));
                    StrongSwanApplication.connectState = false;

                    break;
            }
        }

        return view;
    }

    /**
     * Only calls the superclass; the button state is set in onCreateView, not on resume.
     */
    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Returns null until onCreateView has run on this instance.
     */
    public AppCompatButton getConnectButton() {

        return connectButton;
    }

    /**
     * Returns null until onCreateView has run, like getConnectButton.
     */
    public AppCompatButton getGeoButton() {
        return geoButton;
    }

    /**
     * Returns fm, which is null until onCreateView has run on this instance, and this fragment
     * after that.
     */
    public FragmentMain getInstance() {

        return fm;
    }
}
