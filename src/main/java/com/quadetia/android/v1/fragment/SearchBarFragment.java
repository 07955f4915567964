/*
 * Gives a host activity a text field and a search button: pressing the button passes the field's
 * text to the activity through Searchable.setSearchConstraint, then hides the soft keyboard.
 * onAttach checks the activity and stores it as the Searchable before any click can reach it; the
 * voice button is only looked up.
 */
package com.quadetia.android.v1.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.quadetia.android.v1.R;
import com.quadetia.android.v1.util.Searchable;

/**
 * A search bar which passes its query to the attached Searchable activity.
 *
 */
@SuppressWarnings("FieldCanBeLocal") // we keep around reference to the views for posterity
public class SearchBarFragment extends Fragment {

    protected EditText editSearch;
    protected ImageButton btnSearch;
    protected ImageButton btnVoice;

    private Searchable searchable;

    public SearchBarFragment() {
        //Default constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.search_bar_view, container, false);

        this.editSearch = (EditText) view.findViewById(R.id.select_playlist_frag_container);
        this.btnSearch = (ImageButton) view.findViewById(R.id.selectSongPlaylistList);
        this.btnVoice = (ImageButton) view.findViewById(R.id.mic_button);

        this.btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text goes across unchanged, so an empty field sends an empty constraint.
                searchable.setSearchConstraint(editSearch.getText().toString());
                InputMethodManager imm =
                        (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // HIDE_NOT_ALWAYS hides the keyboard unless the user opened it explicitly.
                imm.hideSoftInputFromWindow(editSearch.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS, null);
            }
        });



        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Failing at attach time means searchable is always set once the fragment is attached,
        // before the button can be pressed.
        if (!(activity instanceof Searchable)) {
            throw new ClassCastException("SearchBarFragment: Couldn't attach to activity " +
                    "[" + activity.toString() + "], activity must implement Searchable; aborting.");
        }

        this.searchable = (Searchable)activity;
    }
}
