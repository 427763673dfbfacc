/* Stand-in for Google Mobile Ads (not served by Maven Central): no network, no real ads. */
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class RequestConfiguration {

    private List<String> testDeviceIds = new ArrayList<>();

    public static class Builder {
        private final RequestConfiguration configuration = new RequestConfiguration();

        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            configuration.testDeviceIds = new ArrayList<>(testDeviceIds);
            return this;
        }

        public RequestConfiguration build() {
            return configuration;
        }
    }
}
