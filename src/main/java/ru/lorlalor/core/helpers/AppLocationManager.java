/*
 * Keeps one process-wide latest device location and notifies java.util.Observable observers on
 * each update. start(Activity) and stop() must alternate: a second start or a stop without start
 * throws. Starting checks location permission and which providers are on. If no provider is on, it
 * shows a settings dialog. Otherwise it seeds the location from the last known GPS fix, or the
 * network fix as fallback, and subscribes to every enabled provider. getLocation can return null
 * before the first fix or after a provider is disabled.
 */
package ru.lorlalor.core.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import java.util.Observable;

import ru.lorlalor.core.R;

public class AppLocationManager extends Observable implements LocationListener {

    /**
     * Updates are delivered only after the device moves at least 100 metres.
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 100L; // meters
    /**
     * 1000 × 60 = 60000 ms, so updates come at most once a minute per provider.
     */
    private static final long MIN_TIME_BW_UPDATES = 1000L * 60L;

    private static final String[] GPS_GROUP_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Created eagerly, so getSharedInstance never returns null, even before start.
     */
    private static AppLocationManager sAppLocationManager = new AppLocationManager();

    /**
     * Set between start and stop. It serves as the started flag and as the context for system
     * services and the dialog.
     */
    private Activity mContext;
    /**
     * Written from location callbacks and read from other components, such as the push service, so
     * it is volatile with synchronized accessors.
     */
    private volatile Location mLocation;

    private static boolean sIsGPSEnabled = false;
    private static boolean sIsNetworkEnabled = false;

    private AppLocationManager() {
    }

    public static AppLocationManager getSharedInstance() {
        return sAppLocationManager;
    }

    public void start(Activity context) {
        if (mContext != null)
            throw new RuntimeException("AppLocationManager is already started");

        mContext = context;
        _start();
    }

    public void stop() {
        if (mContext == null)
            throw new RuntimeException("AppLocationManager is already stopped");

        // Removes this listener from every provider, then clears mContext so start can be called
        // again.
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(this);
        mContext = null;
    }

    private void _start() {

        try {
            LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

            // Either permission is enough here. If both are missing, nothing is requested or
            // subscribed, and mLocation keeps its old value.
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                // getting GPS status
                sIsGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                // getting network status
                sIsNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                if (sIsGPSEnabled == false && sIsNetworkEnabled == false) { // no network provider is enabled
                    // requestAccess also asks for location permissions on API 23+ when they are
                    // not granted.
                    requestAccess(mContext).show();
                } else {
                    // GPS first, network as fallback
                    Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (location == null) {
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                    // Can store null when neither provider has a last known fix.
                    setLocation(location);

                    // Subscribe to updates from every enabled provider
                    if (sIsNetworkEnabled) {
                        locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    }

                    if (sIsGPSEnabled) {
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized Location getLocation() throws RuntimeException {
        return mLocation;
    }

    private synchronized void setLocation(Location location) {
        mLocation = location;
    }

    public double getLatitude() throws RuntimeException {
        Location loc = getLocation();
        // Returns 0.0 when there is no fix, which callers cannot tell apart from a real latitude
        // of 0.
        return loc != null ? loc.getLatitude() : 0.0;
    }

    public double getLongitude() throws RuntimeException {
        Location loc = getLocation();
        return loc != null ? loc.getLongitude() : 0.0;
    }

    @Override
    public void onLocationChanged(Location location) {
        setLocation(location);
        // java.util.Observable requires setChanged first, or notifyObservers does nothing.
        setChanged();
        notifyObservers();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        // Reruns the startup check so the newly enabled provider is subscribed. It reads mContext,
        // so it relies on start having been called.
        _start();
    }

    @Override
    public void onProviderDisabled(String provider) {
        // These flags hold the provider state from the last _start, not the state after this
        // disable. mLocation is cleared in every case, so getLocation returns null until the next
        // update.
        if (!sIsGPSEnabled && !sIsNetworkEnabled) {
            LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(this);
        }
        mLocation = null;
    }

    /**
     * Returns the dialog that offers the location settings, not shown; start shows it when every
     * provider is off.
     */
    public static AlertDialog requestAccess(final Activity context) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.str_dialog_geolocation_title)
                .setMessage(R.string.str_dialog_geolocation_message)
                .setPositiveButton(R.string.str_dialog_positive_on, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivity(intent);
                    }
                }).setNegativeButton(R.string.str_dialog_cancel, null)
                .create();
        // Request code 100 returns the permission result to the Activity's
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isGPSPermissionsGranted(context))
            context.requestPermissions(GPS_GROUP_PERMISSIONS, 100);
        return dialog;
    }

    private static boolean isGPSPermissionsGranted(Context context) {
        // Below API 23 this is always true. From API 23 both permissions are required, unlike
        // _start, which accepts either one.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }
}
