package com.weldero.mobile.android.models;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Apps or components by name, kept in the order they were added (the gateway's list order).
 */
public class AppListDataModel extends LinkedHashMap<String, AppDataModel> {

    /**
     * The entry at the given position in list order. Throws IndexOutOfBoundsException outside
     * 0..size()-1.
     */
    public AppDataModel getByIndex(int index) {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException("Index " + index + ", size " + size());
        }
        Iterator<AppDataModel> iterator = values().iterator();
        for (int i = 0; i < index; i++) {
            iterator.next();
        }
        return iterator.next();
    }
}
