// Stand-in for Google Play services (play-services-base), written from the project's calls in
// MainActivity.checkPlayServices, not from the library's code.
package com.google.android.gms.common;

/** Result codes of the Play services check; only SUCCESS is used. */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
