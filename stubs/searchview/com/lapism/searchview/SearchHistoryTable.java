package com.lapism.searchview;

import android.content.Context;

/**
 * Stand-in for com.lapism:searchview's SearchHistoryTable, which no registry here serves. It has
 * only the constructor that ListResultsBuy calls, and keeps no history.
 */
public class SearchHistoryTable {

    private final Context context;

    public SearchHistoryTable(Context context) {
        this.context = context;
    }
}
