/*
 * Stand-in for the AppLovin MAX SDK (not served by any registry here): only the members this
 * project calls. No ad network is reached; callbacks arrive on the main looper.
 */
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
