// Stand-in for Google Play services InstanceID (play-services-iid / gcm), which no registry here serves.
// Written from the project's token call, not from the library's code.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Push tokens made on the device: a random token per sender and scope, kept in the app's preferences so
 * that it stays the same across calls and starts.
 */
public class InstanceID {
    private static final String PREFS = "gms_instance_id";

    private final Context mContext;

    private InstanceID(Context context) {
        mContext = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = authorizedEntity + "|" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(key, token).apply();
        }
        return token;
    }
}
