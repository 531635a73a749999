// Stand-in for ARCore's TrackingState: whether the camera or a trackable is currently tracked.
package com.google.ar.core;

public enum TrackingState { TRACKING, PAUSED, STOPPED }
