// Stand-in for AppLovin MAX's MaxAd, which no registry here serves: the loaded ad handed to the
// listener; the app reads nothing from it.
package com.applovin.mediation;

public interface MaxAd {
}
