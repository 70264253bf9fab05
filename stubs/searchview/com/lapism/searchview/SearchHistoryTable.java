package com.lapism.searchview;

import android.content.Context;

/**
 * Stand-in for com.lapism:searchview's SearchHistoryTable, which no registry here serves. It has
 * only the constructor that ListResultsBuy calls, and keeps no history.
 */
public class SearchHistoryTable {

    public SearchHistoryTable(Context context) {
    }
}
