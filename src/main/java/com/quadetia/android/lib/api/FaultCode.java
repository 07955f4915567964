/*
 * An exception that carries the numeric fault code from an API error response. factory builds one
 * from the error JSON, and the wrapping constructor copies the code from the wrapped FaultCode, so
 * getCode gives the same number through either path.
 */
package com.quadetia.android.lib.api;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the numeric fault code thrown by the Quadetia API. Also provides a factory method
 * to create an instance from JSON.
 */
public final class FaultCode extends Exception {

    public final int code;

    public FaultCode(int code) {
        super("API fault code " + code);
        this.code = code;
    }
    
    public FaultCode(int code, String message) {
        super("API fault code " + code + ": " + message);
        this.code = code;
    }

    public FaultCode(String message, FaultCode faultCode) {
        super(message, faultCode);
        this.code = faultCode.code;
    }
    
    public int getCode() {
        return code;
    }

    public static FaultCode factory(JSONObject obj) throws JSONException {
        FaultCode code;
        // With details, the message is the base message followed by each detail as key: value,
        // separated by commas in the order details yields its keys; e.g. message bad, code 5 and
        // details {pin: short} give API fault code 5: bad, pin: short.
        if (obj.has("details")) {
            StringBuilder strDetails = new StringBuilder(obj.getString("message"))
                    .append(", ");
            final JSONObject details = obj.getJSONObject("details");
            @SuppressWarnings("unchecked")
            final Iterator<String> it = details.keys();
            String key;
            while (it.hasNext()) {
                key = it.next();
                strDetails.append(key).append(": ").append(details.getString(key));
                // The separator goes only between entries, so the text never ends with a comma.
                if (it.hasNext()) {
                    strDetails.append(", ");
                }
            }
            code = new FaultCode(obj.getInt("code"), strDetails.toString());
        } else {
            // code and message are both required; getInt or getString throws JSONException if
            // either is missing.
            code = new FaultCode(obj.getInt("code"), obj.getString("message"));
        }
        return code;
    }
}
