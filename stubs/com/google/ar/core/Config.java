// Stand-in for ARCore's Config: session settings; the stand-in session always finds horizontal planes and nothing else.
package com.google.ar.core;

public class Config {
    public enum LightEstimationMode { DISABLED }

    public enum CloudAnchorMode { DISABLED }

    public enum PlaneFindingMode { HORIZONTAL }

    public Config(Session session) {
    }

    public Config setLightEstimationMode(LightEstimationMode mode) {
        return this;
    }

    public Config setCloudAnchorMode(CloudAnchorMode mode) {
        return this;
    }

    public Config setPlaneFindingMode(PlaneFindingMode mode) {
        return this;
    }
}
