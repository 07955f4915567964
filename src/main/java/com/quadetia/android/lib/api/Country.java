/*
 * A JSONObject that cannot be built unless ID and CC1 through CC4 are all present and not null;
 * both constructors run the check.
 */
package com.quadetia.android.lib.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Country extends JSONObject {
    public Country(String info) throws JSONException {
        super(info);
        assertCorrect();
    }
    
    public Country(JSONObject copyFrom) throws JSONException {
        // Only these five keys are copied from the source, so any other keys are dropped.
        super(copyFrom, new String[] { "ID", "CC1", "CC2", "CC3", "CC4" });
        assertCorrect();
    }
    
    private void assertCorrect() throws JSONException {
        // isNull is true for an absent key and for a JSON null alike.
        if (this.isNull("ID") || this.isNull("CC1") || this.isNull("CC2") ||
                this.isNull("CC3") || this.isNull("CC4")) {
            throw new JSONException("ID, CC1, CC2, CC3, or CC4 missing from JSON");
        }
    }
}
