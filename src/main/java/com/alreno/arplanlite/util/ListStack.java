package com.alreno.arplanlite.util;

import java.util.ArrayList;

/**
 * An ArrayList-backed stack with peek and pop operations.
 */
public class ListStack<T> extends ArrayList<T> {

    /**
     * The top is the list's last element. An empty stack gives null, so a stored null cannot be
     * told apart from empty.
     */
    public T peek(){
        return size() == 0 ? null : get(size()-1);
    }

    public T pop(){
        return size() > 0 ? remove(size() - 1) : null;
    }
}
