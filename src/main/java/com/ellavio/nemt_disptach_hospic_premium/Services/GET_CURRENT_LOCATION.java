/*
 * Finds the most recent cached fix across the enabled location providers, without asking for a new
 * one. Each getter searches again, so latitude and longitude may come from different fixes if a
 * newer one arrives between the two calls.
 */
package com.ellavio.nemt_disptach_hospic_premium.Services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's newest last known location over the enabled providers; 0 when there is none. Reading
 * it throws SecurityException without the location permission.
 */
public class GET_CURRENT_LOCATION {

    private LocationManager locationManager;

    public GET_CURRENT_LOCATION(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    private Location getLocation() {
        Location location = null;
        // Only providers that are currently enabled are asked.
        for (String provider : locationManager.getProviders(true)) {
            Location last = locationManager.getLastKnownLocation(provider);
            // The fix with the greatest time wins: with GPS at time 1000 and network at time 1500,
            // the network fix is used.
            if (last != null && (location == null || last.getTime() > location.getTime())) {
                location = last;
            }
        }
        return location;
    }

    public double getLatitude() {
        Location location = getLocation();
        // 0 stands for "no fix", so the caller cannot tell it apart from a real 0° reading.
        return location == null ? 0 : location.getLatitude();
    }

    public double getLongitude() {
        Location location = getLocation();
        return location == null ? 0 : location.getLongitude();
    }
}
