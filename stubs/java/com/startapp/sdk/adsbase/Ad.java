// Stand-in for StartApp's Ad base class, which no registry here serves: the ad handed to an
// AdEventListener.
package com.startapp.sdk.adsbase;

public abstract class Ad {
}
