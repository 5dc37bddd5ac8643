// Stand-in for Google Mobile Ads' LoadAdError, which no registry here serves. The stand-in loads
// never fail, so none is ever made.
package com.google.android.gms.ads;

public class LoadAdError {
}
