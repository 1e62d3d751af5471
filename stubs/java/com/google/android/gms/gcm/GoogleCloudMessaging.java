// Stand-in for Google Play services GCM (play-services-gcm), which no registry here serves. Written from
// the project's token call, not from the library's code.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    /** Scope of a push token, for InstanceID.getToken. */
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
