// Stand-in for Google Play services' AdRequest: no registry here serves the ads library, and an ad
// service is not rebuilt. It only carries the request agent that MainActivity sets.
package com.google.android.gms.ads;

public final class AdRequest {
    final String requestAgent;

    private AdRequest(String requestAgent) {
        this.requestAgent = requestAgent;
    }

    public static final class Builder {
        private String requestAgent;

        public Builder setRequestAgent(String requestAgent) {
            this.requestAgent = requestAgent;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(requestAgent);
        }
    }
}
