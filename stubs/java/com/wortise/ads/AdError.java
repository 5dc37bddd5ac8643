// Stand-in for Wortise's AdError, which no registry here serves. The stand-in loads never fail,
// so none is ever made.
package com.wortise.ads;

public class AdError {
}
