/*
 * Lists Option items in the platform's one-line text row, setting the option's text and adding its
 * icon on the left.
 */
package com.quadetia.android.v1.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quadetia.android.v1.model.Option;

import java.util.List;

/**
 * Shows each option as its icon beside its text.
 */
public class OptionsAdapter extends ArrayAdapter<Option> {

    public OptionsAdapter(Context context, List<Option> options) {
        super(context, android.R.layout.simple_list_item_1, options);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates or reuses a simple_list_item_1 row, which is a TextView, so
        // the cast holds.
        final TextView view = (TextView) super.getView(position, convertView, parent);
        final Option option = getItem(position);
        view.setText(option.getText());
        // Only the left slot gets the icon; the zeros leave the other three empty.
        view.setCompoundDrawablesWithIntrinsicBounds(option.getIcon(), 0, 0, 0);
        return view;
    }
}
