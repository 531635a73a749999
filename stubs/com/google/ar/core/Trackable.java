// Stand-in for ARCore's Trackable: something the session tracks in the world (here only planes).
package com.google.ar.core;

public interface Trackable {
    TrackingState getTrackingState();
}
