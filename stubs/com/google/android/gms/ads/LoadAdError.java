// Stand-in for Google Mobile Ads: the error of a failed load, which every load here is.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
