/*
 * Shows an in-memory song list as SongView rows, reusing a recycled view when given one.
 */
package com.quadetia.android.v1.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.view.SongView;

import java.util.List;

/**
 * Shows a list of songs as SongView rows.
 */
public class SongListAdapter extends ArrayAdapter<Song> {

    private final List<Song> songs;

    public SongListAdapter(Context context, List<Song> songs) {
        // Resource id 0 is passed because getView builds its own rows and never asks the base
        // class to inflate.
        super(context, 0, songs);
        this.songs = songs;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SongView view = convertView != null ? (SongView) convertView : new SongView(getContext());
        // False is passed, so these rows never show the remove button.
        return view.convert(getItem(position), false);
    }

    /**
     * The adapter's own list, which add and clear change.
     */
    public List<Song> getSongs() {
        return songs;
    }
}
