/*
 * An ArrayList whose add drops the oldest element once maxSize is reached, keeping the newest
 * entries.
 */
package com.alreno.arplanlite.util;

import java.util.ArrayList;

/**
 * Класс ограниченного списка
 */
public class BoundedList<E extends Object> extends ArrayList<E> {

    // граница списка
    int maxSize;

    public BoundedList(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public boolean add(E object) {
        // With maxSize 3 and [a,b,c], add(d) removes a, giving [b,c,d].
        if (this.size() == maxSize) {
            remove(0);
        }
        return super.add(object);
    }

}
