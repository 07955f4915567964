package com.quadetia.android.lib.api.cowbell.methods;

import android.content.Context;

import com.quadetia.android.lib.api.APIMethod;
import com.quadetia.android.lib.api.Country;
import com.quadetia.android.lib.api.FaultCode;
import com.quadetia.android.lib.api.QuadetiaClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for the getStreamKeyFromSongIDEx API method.
 *
 */
public class GetStreamKeyFromSongID implements APIMethod<JSONObject> {

	/** The ID of the song we want to stream */
    private final long songID;

    /** True if this is a prefetch request */
    private final boolean isPrefetch;

    /** This is the client country */
    private final Country country;

    //should be always true on this platform anyway
    private final boolean isMobile;

    public GetStreamKeyFromSongID(long songID, boolean isPrefetch, Country country) {
        this.songID = songID;
        this.isPrefetch = isPrefetch;
        this.country = country;
        // Always true, whatever the caller passes to the constructor.
        this.isMobile = true;
    }

    @Override
    public JSONObject execute(Context context, QuadetiaClient client) throws FaultCode,
        JSONException, IOException {
        JSONObject args = new JSONObject();
        args.put("songID", songID);
        args.put("prefetch", isPrefetch);
        // The Country object is put as given, without conversion.
        args.put("country", country);
        args.put("mobile", isMobile);

        // Calls the Ex variant of the remote method, with true as the third argument.
        JSONObject response = client.callRemoteMethod("getStreamKeyFromSongIDEx", args, true);
        return response;
    }
}
