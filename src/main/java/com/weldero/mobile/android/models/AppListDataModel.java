package com.weldero.mobile.android.models;

import java.util.ArrayList;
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
        return new ArrayList<>(values()).get(index);
    }
}
