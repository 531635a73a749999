package com.alreno.arplanlite.util;

import com.alreno.arplanlite.callbacks.EventCallback;
import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Vector2f_custom;

import java.util.ArrayList;
import java.util.List;

public class TouchSession {
    public List<Vector2f_custom> points = new ArrayList<>();

    public Vector2f_custom position;
    public boolean pressed;
    public boolean ready = true;
    public boolean active;
    public List<Integer> indices = new ArrayList<>();
    public List<Integer> ids = new ArrayList<>();
    public int pointerIndex;
    public long timestamp = 0;
    public boolean visible = true;
    public boolean snapping = true;
    public boolean locked = false;

    public EventCallback listener;

    /**
     * Restores the start-of-gesture state. points is cleared in place, but indices and ids get new
     * lists, so references taken earlier keep their old contents. pointerIndex, visible and
     * listener are left unchanged.
     */
    public void reset() {
        points.clear();
        position = new Vector2f_custom();
        indices = new ArrayList<>();
        ids = new ArrayList<>();
        timestamp = 0;
        pressed = active = false;
        ready = true;
        snapping = true;
        locked = false;
    }

    public void setListener(EventCallback listener) {
        this.listener = listener;
    }
}
