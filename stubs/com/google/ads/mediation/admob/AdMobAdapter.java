// Stand-in for the Google Mobile Ads SDK's AdMob network adapter class
// (com.google.ads.mediation.admob.AdMobAdapter), which no registry serves. Only its class is
// used: it keys the network extras of an AdRequest (e.g. "npa" = "1" for non-personalized ads).
package com.google.ads.mediation.admob;

public final class AdMobAdapter {

    private AdMobAdapter() {
    }
}
