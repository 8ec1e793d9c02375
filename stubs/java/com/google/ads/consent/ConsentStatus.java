/* Stand-in for the ad consent library's status (an ad service, not rebuilt here). */
package com.google.ads.consent;

public enum ConsentStatus { UNKNOWN, NON_PERSONALIZED, PERSONALIZED }
