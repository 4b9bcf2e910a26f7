// Stand-in for Google Mobile Ads: an ad request; there is no ad server, so it carries nothing.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    /** No ad server answers a stand-in request: every load fails with this (no fill). */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
