/*
 * Draws Player's top bar: a title taken from the host activity and an exit button that calls
 * Player.slideDown. Both rely on the host being Player, since getActivity is cast to it.
 */
package com.quadetia.android.v1.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quadetia.android.lib.view.GSTextView;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.activity.Player;

/**
 * The player's top bar, showing the title and an exit button.
 *
 */
public class PlayerTopBarFragment extends Fragment {

    GSTextView titleView;
    ImageView exit;


    public PlayerTopBarFragment() {
        // default constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.player_top_bar_fragment, null);

        titleView = (GSTextView)view.findViewById(R.id.startupTitle);
        exit = (ImageView)view.findViewById(R.id.nowPlayingMinus);
        exit.setOnClickListener(exitListener);


        // The title is set only after the views are found, since setPlayerTitle writes to
        // titleView.
        this.setPlayerTitle();

        return view;
    }


    public void setPlayerTitle() {
        String title = ((Player)getActivity()).getPlayerTitle();
        // An empty title from Player falls back to the now_playing string resource; any other
        // title is shown as given.
        if (title.equals("")) {
            titleView.setText(R.string.now_playing);
        } else {
            titleView.setText(title);
        }
    }


    /*
    * on click listener for slideDown;
    * reversed slideUp
    * */
    private View.OnClickListener exitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Player player = (Player)getActivity();
            player.slideDown();
        }
    };
}
