package com.gallarel.two.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.strongswan.android.logic.StrongSwanApplication;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void server() throws Exception {
        Host.serve();
    }

    @Test
    public void startShowsMainScreenWithServedServer() throws Exception {
        MainActivity activity = Host.start();
        assertEquals("B", StrongSwanApplication.currentType);
        assertEquals(2, StrongSwanApplication.sListB.size());
        TextView text = activity.findViewById(R.id.main_connect_button_text);
        Country country = StrongSwanApplication.currentCountry;
        assertEquals(country.country + "\n" + country.city, text.getText().toString());
        assertTrue(StrongSwanApplication.sListB.contains(country));
    }
}
