/*
 * Shows the Google consent library's form, offering both personalized and non-personalized ads,
 * with policy_url as its privacy link. The form is built, then loaded. The listener shows the form
 * once loading finishes. When the form closes, the listener records the answer in
 * StrongSwanApplication.gdprPrefs through PrefsEditor, under the keys "PERSONALIZED" and
 * "answered".
 */
package com.gallarel.two.vpn;

import android.app.Activity;
import android.util.Log;

import com.gallarel.two.vpn.tools.PrefsEditor;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;

import org.strongswan.android.logic.StrongSwanApplication;

public class ConfirmDialog {

    /**
     * Kept in a field because the listener is created before the form exists and needs this
     * reference to call show().
     */
    public ConsentForm form;

    public void showConfirmDialog(Activity activity){
        URL privacyUrl = null;
        try {
            privacyUrl = new URL(activity.getResources().getString(R.string.policy_url));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // The form must be assigned here before load() runs, since onConsentFormLoaded
        // dereferences it.
        form = new ConsentForm.Builder(activity, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        Log.d("DIALOG", "Consent form loaded successfully.");
                        // The form is shown only from this callback, so when loading fails the
                        // error callback just logs and nothing appears on screen.
                        form.show();
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                        Log.d("DIALOG", "Consent form was displayed.");
                    }

                    @Override
                    public void onConsentFormClosed(
                            ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        Log.d("DIALOG", "Consent form was closed: " + consentStatus.toString());

                        // Only these two statuses reach PrefsEditor.putBoolean. Any other status, such as UNKNOWN,
                        // changes nothing here.
                        if(consentStatus == ConsentStatus.NON_PERSONALIZED){
                            PrefsEditor.putBoolean(StrongSwanApplication.gdprPrefs, "PERSONALIZED", false);
                            PrefsEditor.putBoolean(StrongSwanApplication.gdprPrefs, "answered", true);
                        }
                        if(consentStatus == ConsentStatus.PERSONALIZED){
                            PrefsEditor.putBoolean(StrongSwanApplication.gdprPrefs, "PERSONALIZED", true);
                            PrefsEditor.putBoolean(StrongSwanApplication.gdprPrefs, "answered", true);
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        Log.d("DIALOG", "Error: " + errorDescription);
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();

        // Starts loading; the form appears later through onConsentFormLoaded rather than during
        // this call.
        form.load();
    }

}
