// Stand-in for AppLovin MAX's MaxError, which no registry here serves. The stand-in loads never
// fail, so none is ever made.
package com.applovin.mediation;

public interface MaxError {
}
