/*
 * Tracks the device location while running as a started Android service, and publishes it through
 * static fields that any code can read without binding. Each start reads a keepRunning extra,
 * seeds the coordinates from the last known fix, and subscribes the GPS and network listeners.
 * Unless the start is persistent, it also schedules a stop after 50 seconds. Both listeners keep
 * the fix with the smallest accuracy radius for their provider, and pass it on only when it is at
 * least as good as the other provider's fix. updateUserCoordinates stores the fix as strings and
 * calls the registered client callback when latitude or longitude changed.
 */
package com.veldavik.mobile.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.google.android.gms.maps.model.LatLng;
import com.veldavik.mobile.interfaces.Interfaces;
import com.veldavik.mobile.utils.PLog;

public class GPSService extends Service {
    private static final String TAG = "GPSService";

    /**
     * Static, so the getters below still return the last published fix after the service is
     * destroyed; null until the first fix is stored.
     */
    private static String userLatitude;
    private static String userLongitude;
    private static String accuracy;
    /**
     * A single static listener told of changed coordinates; setClientCallback replaces any earlier
     * one, and null disables it.
     */
    private static Interfaces.LocationCallback
        clientCallback;
    private LocationManager locationManager;
    /**
     * Best fix from each provider so far; each listener compares its own fix with the other
     * provider's before publishing.
     */
    private Location networkLocation;
    private Location gpsLocation;
    /**
     * True only when the latest start passed keepRunning; it controls both the 50 second stop and
     * the five-update GPS limit.
     */
    private boolean keepRunning;
    private final Handler handler = new Handler();
    /**
     * Counts GPS callbacks, whether accepted or not, toward the five-update limit of a
     * non-persistent run.
     */
    private int timesGpsLocationChanged = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Let it continue running until it is stopped.
        PLog.i(TAG, "gps service started");

        // A missing intent or missing extras, as on a sticky restart, counts as non-persistent.
        keepRunning = (intent != null && intent.getExtras() != null) ?
            intent.getExtras().getBoolean("keepRunning", false) : false;

        // Listeners are registered again on every start; LocationManager replaces an earlier
        // request for the same listener rather than adding a second one.
        getLocation();

        // A new start replaces the delayed stop of an earlier plain start.
        handler.removeCallbacksAndMessages(null);
        if (!keepRunning) {
            // Stop service after 50 seconds of being non-persistent
            handler.postDelayed(this::stopSelf, 50000);
        }

        // The system may recreate the service with a null intent, which this method already
        // handles as non-persistent.
        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public void onDestroy() {
        PLog.i(TAG, "gps service stopped");

        if (locationManager != null) {
            // Stop listening for location updates.
            if (gpsLocationListener != null) {
                locationManager.removeUpdates(gpsLocationListener);
            }

            if (networkLocationListener != null) {
                locationManager.removeUpdates(networkLocationListener);
            }
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    private void getLocation() {
        // Retrieve the location manager
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        // Without a location manager nothing is registered, so this start publishes no fix.
        if (locationManager == null) return;

        // Get the identifier of the best provider for the criteria
        String provider = locationManager.getBestProvider(new Criteria(), false);
        // Passing false to getBestProvider lets a disabled provider be chosen, so its cached fix
        // can seed the coordinates before any listener fires.
        Location bestAvailableLastLocation = locationManager.getLastKnownLocation(provider);

        if (bestAvailableLastLocation != null) {
            updateUserCoordinates(bestAvailableLastLocation);
        }

        // Each provider is subscribed only if it is enabled now, with updates at most every 10 ms
        // and after at least 2 m of movement. A provider enabled later is not subscribed until the
        // next start.
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10, 2, gpsLocationListener);
        }
        if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10 ,2, networkLocationListener);
        }
    }

    /**
     * Initialize the gps location listener that starts updating a user's coordinates
     */
    private final LocationListener
        gpsLocationListener = new LocationListener() {
            // Accuracy is a radius in metres, so smaller is better. Example: a GPS fix of 8 m
            // replaces a stored 12 m one and is published if the network fix is 20 m, but not if
            // it is 5 m.
            public void onLocationChanged(Location location) {
                PLog.i(TAG, "gps location changed");

                // Keep the most accurate fix, and use it if it beats the network fix
                if(gpsLocation == null
                    || location.getAccuracy() <= gpsLocation.getAccuracy()) {
                    gpsLocation = location;
                    if (networkLocation == null
                        || gpsLocation.getAccuracy() <= networkLocation.getAccuracy()) {
                        updateUserCoordinates(gpsLocation);
                    }
                }

                // The counter rises on every callback, including fixes rejected above.
                timesGpsLocationChanged++;

                // Stop receiving updates after the 5th time if not set to persist
                if (!keepRunning && timesGpsLocationChanged == 5) {
                    // Reset so that a later start, which registers the listener again, gets a
                    // fresh five updates.
                    timesGpsLocationChanged = 0;
                    locationManager.removeUpdates(gpsLocationListener);
                }
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {}
            public void onProviderEnabled(String provider) {
                PLog.i(TAG, "gps provider enabled" + provider);
            }
            public void onProviderDisabled(String provider) {
                PLog.i(TAG, "gps provider disabled");
            }
        };

    /**
     * Initialize the location listener that starts updating a user's coordinates
     */
    private final LocationListener
        networkLocationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                PLog.i(TAG, "net location changed");
                // Mirrors the GPS rule but has no update limit. Example: a 15 m network fix
                // replaces a stored 20 m one, but it is not published while the GPS fix is 8 m.
                if(networkLocation == null
                    || location.getAccuracy() <= networkLocation.getAccuracy()) {
                    networkLocation = location;
                    if (gpsLocation == null
                        || networkLocation.getAccuracy() <= gpsLocation.getAccuracy()) {
                        updateUserCoordinates(networkLocation);
                    }
                }
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {}
            public void onProviderEnabled(String provider) {
                PLog.i(TAG, "net provider enabled" + provider);
            }
            public void onProviderDisabled(String provider) {
                PLog.i(TAG, "net provider disabled");
            }
        };

    private void updateUserCoordinates(Location location) {
        // Coordinates are compared as their Double.toString text, so any change in the printed
        // value counts as a change.
        String newLatitude = Double.toString(location.getLatitude()),
               newLongitude = Double.toString(location.getLongitude()),
               newAccuracy = Double.toString(location.getAccuracy());
        // Accuracy alone never triggers the callback, though it is stored either way.
        Boolean changed = !newLatitude.equals(userLatitude) || !newLongitude.equals(userLongitude) ? true : false;
        userLatitude = newLatitude;
        userLongitude = newLongitude;
        accuracy = newAccuracy;
        PLog.i(TAG, "saved lat => " + userLatitude);
        PLog.i(TAG, "saved long => " + userLongitude);

        // The callback receives the Location object itself, not the stored strings.
        if (changed && clientCallbackIsSet()) {
            clientCallback.accept(location);
        }
    }

    public static String getUserLatitude() {
        return userLatitude;
    }

    public static String getUserLongitude() {
        return userLongitude;
    }

    public static String getLocationAccuracy() { return accuracy; }

    public static LatLng getUserLocation() {
        // Returns null while no fix is stored, because parsing a null string throws and the
        // exception is caught here.
        try {
            return new LatLng(Double.parseDouble(userLatitude),
                Double.parseDouble(userLongitude));
        } catch (Exception ex) { return null; }
    }

    public static void setClientCallback(Interfaces.LocationCallback callback) {
        clientCallback = callback;
    }

    public static Boolean clientCallbackIsSet() {
        return clientCallback != null;
    }
}
