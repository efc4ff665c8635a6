/*
 * Stand-in for AppsFlyer's SDK (4.x) AppsFlyerConversionListener: the four attribution callbacks
 * that the game's listener overrides.
 */
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onInstallConversionDataLoaded(Map<String, String> conversionData);

    void onInstallConversionFailure(String errorMessage);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String errorMessage);
}
