// Stand-in for Google Mobile Ads' AdMob adapter: the app only names its class for network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
