/*
 * A singleton that checks for and requests the coarse and fine location permissions, then
 * registers one shared listener with each enabled location provider. startMonitoring registers
 * nothing until both permissions are granted. The mMonitoring flag then stops later calls from
 * registering the listener again.
 */
package com.weldero.mobile.android.appControllers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import com.weldero.mobile.android.DebugLog;

/**
 * Asks for the location permissions and, once granted, requests location updates from the enabled
 * location providers.
 */
public class LocationController {

    private static final String TAG = LocationController.class.getSimpleName();

    public static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Request code passed to requestPermissions, so the activity's onRequestPermissionsResult can
     * match the answer to this request.
     */
    private static final int PERMISSIONS_REQUEST = 100;
    /**
     * Each provider sends updates at most once a minute (60 * 1000 = 60000 ms), and only after a
     * move of at least 100 metres.
     */
    private static final long MIN_UPDATE_TIME = 60 * 1000;
    private static final float MIN_UPDATE_DISTANCE = 100;

    /**
     * volatile, so that the double-checked getInstance sees a fully built instance on every
     * thread.
     */
    private static volatile LocationController mInstance;

    /**
     * Set only after at least one provider accepts the listener; with no enabled provider, a later
     * call tries again.
     */
    private boolean mMonitoring = false;

    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public interface LocationPermissionCallback {
        void onComplete();
    }

    private LocationController() {
    }

    public static LocationController getInstance() {
        if (mInstance == null) {
            synchronized (LocationController.class) {
                if (mInstance == null) {
                    mInstance = new LocationController();
                }
            }
        }
        return mInstance;
    }

    /** True when every permission is granted (always before runtime permissions existed). */
    public boolean hasPermissions(String[] permissions, Activity activity) {
        // Before Android 6.0, permissions are granted at install time, so there is nothing to
        // check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** The answer arrives in the activity's onRequestPermissionsResult. */
    public void requestPermissions(String[] permissions, Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, PERMISSIONS_REQUEST);
        }
    }

    /** Starts location updates when permitted; the callback always runs, without waiting for a fix. */
    public void startMonitoring(Activity activity, LocationPermissionCallback callback) {
        if (!mMonitoring && hasPermissions(PERMISSIONS, activity)) {
            LocationManager manager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            try {
                // getProviders(true) lists only the enabled providers, and the same listener is
                // registered with each of them.
                for (String provider : manager.getProviders(true)) {
                    manager.requestLocationUpdates(provider, MIN_UPDATE_TIME, MIN_UPDATE_DISTANCE, mListener);
                    mMonitoring = true;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // An exception ends the loop; providers registered before it stay registered, and
                // mMonitoring keeps whatever value it had reached.
                DebugLog.d(TAG, "Location updates unavailable", e);
            }
        }
        callback.onComplete();
    }
}
