/*
 * Keeps one listener registered for GPS updates and sends each fix to the server together with the
 * driver code. onStartCommand puts the service in the foreground, then either registers for
 * updates or, for "Stop", unregisters and ends the service. onDestroy also unregisters.
 * UserDataSingleton supplies the driver code, the domain and the signed-in flag, and the flag is
 * checked again on each fix.
 */
package com.ellavio.nemt_disptach_hospic_premium.Services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.ellavio.nemt_disptach_hospic_premium.R;
import com.ellavio.nemt_disptach_hospic_premium.SingletonClasses.UserDataSingleton;
import com.ellavio.nemt_disptach_hospic_premium.WebserviceManger.AsyncHttpClient;
import com.ellavio.nemt_disptach_hospic_premium.WebserviceManger.AsyncHttpResponseHandler;
import com.ellavio.nemt_disptach_hospic_premium.WebserviceManger.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;

/**
 * Foreground service that sends the signed-in driver's location to dispatch. "Start" begins the
 * updates; "Stop" ends them and the service. From API 26 a "Stop" also arrives through
 * startForegroundService, so every start goes into the foreground first.
 */
public class TestServices extends Service {

    /**
     * The notification channel used from API 26.
     */
    private static final String CHANNEL_ID = "driver_location";
    /**
     * A fixed ID, so each startForeground call updates the same notification.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * At most one location update a minute.
     */
    private static final long LOCATION_INTERVAL = 60 * 1000;

    private LocationManager locationManager;
    /**
     * Replaced with a new client for each fix.
     */
    private AsyncHttpClient asHclient = new AsyncHttpClient();

    /**
     * Only location changes do any work; the provider callbacks are empty.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            doGetUpdateLocation(location);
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

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is controlled only through start
        // intents.
        return null;
    }

    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before the action is checked, so every start, "Stop" included, meets the rule
        // that startForegroundService must be followed by startForeground.
        startInForeground();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A null intent, as after a sticky restart, is treated like "Start".
        if (intent != null && "Stop".equals(intent.getAction())) {
            locationManager.removeUpdates(locationListener);
            // true also removes the notification.
            stopForeground(true);
            stopSelf();
            // After a stop the system does not restart the service.
            return START_NOT_STICKY;
        }
        try {
            // Registering the same listener again replaces the earlier request, so repeated
            // "Start" intents do not add more listeners. Minimum distance 0 means only the
            // one-minute interval limits updates.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, 0, locationListener);
        } catch (Exception e) {
            // Without permission or without a GPS provider the exception is only logged; the
            // service stays in the foreground but sends nothing.
            e.printStackTrace();
        }
        // Sticky, so the system restarts the service if it is killed, and the restart arrives with
        // a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null if the service is destroyed before any onStartCommand.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    private void startInForeground() {
        Notification.Builder builder;
        // Channels exist only from API 26. Creating a channel that already exists with the same ID
        // does nothing, so calling this on every start is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Location for dispatch", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setContentTitle(getString(R.string.app_name))
                .setContentText("Sending your location to dispatch")
                .setSmallIcon(R.drawable.clock_in)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    public void doGetUpdateLocation(Location location) {
        UserDataSingleton userDataSingleton = UserDataSingleton.getInstance(this);
        // Fixes that arrive after sign-out are dropped.
        if (!userDataSingleton.isLoggedIn) {
            return;
        }
        asHclient = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("action", "update_location");
        params.put("driverID", userDataSingleton.drv_code);
        params.put("lati", String.valueOf(location.getLatitude()));
        params.put("langi", String.valueOf(location.getLongitude()));
        // The fix time is formatted as "yyyy-MM-dd HH:mm:ss" in the device's default time zone.
        params.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(location.getTime())));
        // Sends action, driver code, coordinates and timestamp as a GET.
        asHclient.get("https://" + userDataSingleton.domain + "/android/driver_schedule.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The reply is only logged, decoded with the platform's default charset.
                Log.d("Webservices", new String(responseBody));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace(System.out);
            }
        });
    }
}
