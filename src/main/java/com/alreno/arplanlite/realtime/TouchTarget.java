package com.alreno.arplanlite.realtime;

import com.alreno.arplanlite.util.TouchSession;

/** Told when a touch session starts on it. */
public interface TouchTarget {
    void onTouchStarted(TouchSession session);
}
