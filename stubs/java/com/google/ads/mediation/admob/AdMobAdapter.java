// Stand-in for the AdMob mediation adapter class of Google Mobile Ads, which no registry here
// serves: only used as the key of a network extras bundle.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
