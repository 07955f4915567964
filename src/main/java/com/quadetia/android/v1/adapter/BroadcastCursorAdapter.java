/*
 * Turns each row of a broadcasts cursor into a BroadcastView: newView builds a fresh view from the
 * current row, and bindView refills a reused view with the row's broadcast.
 */
package com.quadetia.android.v1.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.quadetia.android.lib.model.BroadcastFactory;
import com.quadetia.android.v1.view.BroadcastView;

/**
 * Shows the rows of a broadcasts cursor as BroadcastViews.
 */
public class BroadcastCursorAdapter extends CursorAdapter {

    public BroadcastCursorAdapter(Context context, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // BroadcastFactory.build reads the row the cursor is positioned on.
        return new BroadcastView(context, BroadcastFactory.build(cursor));
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((BroadcastView) view).convert(BroadcastFactory.build(cursor));
    }
}
