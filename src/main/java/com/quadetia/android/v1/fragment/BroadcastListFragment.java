/*
 * Shows a list of broadcasts inflated from broadcast_list and turns a tap on a row into a join
 * request. The tapped row's BroadcastView gives the Broadcast, the current user comes from the
 * app's auth manager, and both go to QueueService in a start intent carrying the join command.
 */
package com.quadetia.android.v1.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quadetia.android.lib.auth.User;
import com.quadetia.android.lib.model.Broadcast;
import com.quadetia.android.lib.queue.QueueService;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.util.LoaderIDCounter;
import com.quadetia.android.v1.view.BroadcastView;

import java.util.logging.Logger;

public class BroadcastListFragment extends ListFragment {

    Logger logger = Logger.getLogger(BroadcastListFragment.class.getName());

    /**
     * Static final, so getNewLoaderID runs once when the class initializes, and every instance and
     * every reference through a subclass shares that one id.
     */
    protected static final int loaderID = LoaderIDCounter.getNewLoaderID();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.broadcast_list, container, false);
        return v;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        BroadcastView bv = (BroadcastView)v;
        if (bv != null) {
            Broadcast b = bv.getBroadcast();
            User user = ApplicationState.getInstance().getAuthManager().getCurrentUser();

            // Ask the queue service to join the selected broadcast
            Intent i = new Intent(getActivity(), QueueService.class);
            i.putExtra("com.quadetia.android.QueueService.ExtraCMD", "CMDJoinBroadcast");
            // Broadcast and User travel as intent extras, so each must be a type an Intent can
            // carry, Parcelable or Serializable.
            i.putExtra("BroadcastExtra", b);
            i.putExtra("UserExtra", user);
            getActivity().startService(i);
        } else {
            logger.warning("BroadcastListFragment was populated with a view that wasn't a BroadcastView");
        }
    }
}
