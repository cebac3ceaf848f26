/* Stand-in for simple-fb's SimpleFacebookConfiguration, which no registry serves. */
package com.sromku.simple.fb;

import com.facebook.SessionDefaultAudience;

public class SimpleFacebookConfiguration {
    private String appId;
    private String namespace;
    private Permissions[] permissions;
    private SessionDefaultAudience defaultAudience;

    public static class Builder {
        private final SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration();

        public Builder setAppId(String appId) {
            configuration.appId = appId;
            return this;
        }

        public Builder setNamespace(String namespace) {
            configuration.namespace = namespace;
            return this;
        }

        public Builder setPermissions(Permissions[] permissions) {
            configuration.permissions = permissions;
            return this;
        }

        public Builder setDefaultAudience(SessionDefaultAudience defaultAudience) {
            configuration.defaultAudience = defaultAudience;
            return this;
        }

        public SimpleFacebookConfiguration build() {
            return configuration;
        }
    }
}
