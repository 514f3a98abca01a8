/*
 * Tests that signing in starts location tracking, which schedules a periodic job and uploads GPS
 * fixes, and that logging out stops all of it. Both tests begin with startTracking. It signs in,
 * reads back the tracking start the app requested and runs that service through Robolectric, the
 * way the system would. moveTo feeds a fix into the shadow LocationManager. The main field, set by
 * startTracking, lets the logout test click and then destroy that same screen.
 */
package com.ellavio.nemt_disptach_hospic_premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.ellavio.nemt_disptach_hospic_premium.Activities.MainFragmentActivity;
import com.ellavio.nemt_disptach_hospic_premium.Services.SchedulerJjob;
import com.ellavio.nemt_disptach_hospic_premium.Services.TestServices;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowService;

public class TrackingTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Fixes simulated on this manager's shadow reach the listeners registered on it, and the
     * logout test checks that this listener list ends up empty.
     */
    private final LocationManager locations = app.getSystemService(LocationManager.class);
    private ActivityController<MainFragmentActivity> main;

    /** Signs carla in, checks the tracking start the main screen asks for and runs it as Android would. */
    private ServiceController<TestServices> startTracking() {
        main = signIn("carla", "carla103");
        // Under Robolectric a started service is only recorded, so the intent the sign-in asked
        // for is read back here and must be the tracking service with the Start action.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(TestServices.class.getName(), start.getComponent().getClassName());
        assertEquals("Start", start.getAction());
        // Granted before the service is built, so the location request it makes does not lack
        // fine-location permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Uses start id 1; the Stop in the logout test is delivered as id 2, the next id a second
        // real delivery would carry.
        return Robolectric.buildService(TestServices.class, start).create().startCommand(0, 1);
    }

    private void moveTo(double lat, double lng) {
        Location at = new Location(LocationManager.GPS_PROVIDER);
        at.setLatitude(lat);
        at.setLongitude(lng);
        // Stamped with the current time so the fix is fresh; TripsTest's locateAt can backdate one
        // instead.
        at.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(at);
    }

    @Test
    public void signedInDriversLocationReachesDispatch() {
        startTracking();
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        // Sign-in must leave exactly one pending job, the periodic job service, repeating every 15
        // × 60 × 1000 = 900,000 ms, Android's smallest periodic interval.
        assertEquals(1, jobs.size());
        assertEquals(SchedulerJjob.class.getName(), jobs.get(0).getService().getClassName());
        assertTrue(jobs.get(0).isPeriodic());
        assertEquals(15 * 60 * 1000, jobs.get(0).getIntervalMillis());

        moveTo(40.7128, -74.006);
        // The upload runs off the test thread, so the test polls until the server holds one
        // location; coordinates are compared as the strings sent.
        waitFor(() -> server.locations().size() == 1);
        assertEquals("D103", server.locations().get(0).get("drv_code"));
        assertEquals("40.7128", server.locations().get(0).get("lati"));
        assertEquals("-74.006", server.locations().get(0).get("langi"));
    }

    @Test
    public void logoutStopsTrackingAndTheJobStartsItOnlyWhileSignedIn() throws Exception {
        ServiceController<TestServices> service = startTracking();
        // Built directly and run with null parameters; while signed in, the job must start the
        // tracking service again with Start.
        SchedulerJjob job = Robolectric.buildService(SchedulerJjob.class).create().get();
        job.onStartJob(null);
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals(TestServices.class.getName(), again.getComponent().getClassName());
        assertEquals("Start", again.getAction());

        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        main.get().findViewById(R.id.logoutIB).performClick();
        waitFor(main.get()::isFinishing);
        // The Stop intent is read only after the finishing screen has been taken through pause,
        // stop and destroy.
        main.pause().stop().destroy();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("Stop", stop.getAction());
        // Goes to the same service instance, so the checks below see that instance tear down:
        // notification removed, stopSelf, no listeners, no jobs, wake lock released.
        service.withIntent(stop).startCommand(0, 2);
        ShadowService shadow = shadowOf(service.get());
        assertTrue(shadow.isForegroundStopped() && shadow.getNotificationShouldRemoved());
        assertTrue(shadow.isStoppedBySelf());
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // After logout a fix and a job run must start and upload nothing; the sleep and looper
        // idle let late work show before these negative checks.
        moveTo(40.7306, -73.9352);
        job.onStartJob(null);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(server.locations().isEmpty());
    }
}
