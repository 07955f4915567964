/*
 * Registers the device with the server and gets back its mobile id and country. It gathers carrier
 * codes, manufacturer, model, OS release, a device id, the local IP and a fixed phone type into
 * one JSON object, then sends it to "registerMobileExt". Server faults are rethrown with the
 * mcc/mnc pair added to the message.
 */
package com.quadetia.android.lib.api;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.quadetia.android.lib.api.util.DeviceIdentifier;
import com.quadetia.android.lib.util.NetworkUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterMobile implements APIMethod<RegisterMobile.Result> {

    private static final Logger logger = Logger.getLogger(RegisterMobile.class.getName());

    /**
     * Fixed phone type value sent with every registration.
     */
    private static final int PHONE_TYPE = 1;

    public static class Result {
        public final long mobileId;
        public final Country country;
        private Result(long mobileId, Country country) {
            this.mobileId = mobileId;
            this.country = country;
        }
    }

    @Override
    public Result execute(Context context, long mobileId, String sessionId) throws JSONException, IOException, FaultCode {
        Configuration config = context.getResources().getConfiguration();

        // Carrier codes are cut to at most three characters; for example, an mnc of 12345 is sent
        // as "123".
        String mnc = String.valueOf(config.mnc);
        if (mnc.length() > 3) {
            mnc = mnc.substring(0, 3);
            logger.warning("config mnc value is > 3 chars! (took a substring)");
        }

        String mcc = String.valueOf(config.mcc);
        if (mcc.length() > 3) {
            mcc = mcc.substring(0, 3);
            logger.warning("config mcc value is > 3 chars! (took a substring)");
        }

        // looked up reflectively; left empty if the field is unavailable
        String manufacturer = "";
        // Both reflection failures are swallowed, so registration goes on with an empty
        // manufacturer.
        try {
            Field field = Build.class.getDeclaredField("MANUFACTURER");
            field.setAccessible(true);
            manufacturer = (String) field.get(null);
        } catch (IllegalAccessException e) {
        } catch (NoSuchFieldException e) {
        }

        String uuid = DeviceIdentifier.getDeviceId(context);

        logger.info("device id is " + uuid);

        JSONObject accountData = new JSONObject();
        accountData.put("uuid", uuid);
        accountData.put("mcc", mcc);
        accountData.put("mnc", mnc);
        accountData.put("manufacturer", manufacturer);
        accountData.put("model", Build.MODEL);
        accountData.put("osVersion", Build.VERSION.RELEASE);
        accountData.put("phoneType", PHONE_TYPE);

        String ip = NetworkUtil.getLocalIpAddress();
        accountData.put("ip", ip);

        QuadetiaClientFactory quadetiaClientFactory = new QuadetiaClientFactory();
        try {
            JSONObject quadetiaResult = quadetiaClientFactory.getQuadetiaClient(context).callRemoteMethod("registerMobileExt", sessionId, accountData, true);
            JSONObject result = quadetiaResult.optJSONObject("result");
            return new Result(result.getLong("mobileID"), new Country(result.getJSONObject("country")));
        } catch (FaultCode fc) {
            // Keeps the original fault as the cause and adds the carrier codes that were sent.
            throw new FaultCode(fc.getMessage() + " mcc/mnc " + mcc + "/" + mnc, fc);
        }
    }
}
