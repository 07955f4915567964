package com.quadetia.android.lib.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.quadetia.android.lib.AudioService;

/**
 * Headset Broadcast listener
 * 
 *
 */
public class HeadsetReceiver extends BroadcastReceiver {
    
    private HeadphoneState headphoneState;

    private final AudioService service;

    public HeadsetReceiver(AudioService service) {
        this.service = service;
    }

    /**
     * Register the plug events with the caller.
     * 
     * Note: Any object that registers this plug event must ensure
     * that it is unregistered to prevent a leak later on
     * 
     * @param context
     */
    public void register(Context context) {
        Intent i;
        
        // ACTION_HEADSET_PLUG is sticky, so registering returns the last broadcast and sets the
        // starting state without waiting for a plug event.
        i = context.registerReceiver(this, new IntentFilter(
                Intent.ACTION_HEADSET_PLUG));
        
        if (i != null) {
            headphoneState = HeadphoneState.valueOf(i.getIntExtra(
                    "state", -1));
            service.setHeadphoneState(headphoneState);
        }
    }
    
    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        HeadphoneState newState;
        
        // A missing state extra reads as -1, which maps to PLUGGED.
        newState = HeadphoneState.valueOf(intent.getIntExtra("state", -1));
        // Pauses only on a change to UNPLUGGED, so the sticky broadcast delivered after register,
        // or a repeated unplug, doesn't pause again.
        if (newState != headphoneState) {
            if (newState == HeadphoneState.UNPLUGGED) {
                service.pause();
            }
        }
        headphoneState = newState;
        service.setHeadphoneState(headphoneState);
    }

}
