// Stand-in for the Facebook mediation adapter class of Google Mobile Ads, which no registry here
// serves: only used as the key of a network extras bundle.
package com.google.ads.mediation.facebook;

public class FacebookMediationAdapter {
}
