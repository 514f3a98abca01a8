/*
 * Robolectric tests of sign-in and sign-out: the two-tap login flow, what it stores in the driver
 * preferences and the session settings, how those settings shape the main screen's pages, and how
 * logout undoes the session. Each test signs in through AppTest against a fresh dispatch server.
 * forgetSignIn is called before a second driver signs in within the same test, because the cached
 * driver would otherwise stay.
 */
package com.ellavio.nemt_disptach_hospic_premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.ellavio.nemt_disptach_hospic_premium.Activities.LoginActivity;
import com.ellavio.nemt_disptach_hospic_premium.Activities.MainFragmentActivity;
import com.ellavio.nemt_disptach_hospic_premium.Fragments.PaySummaryScreenFragment;
import com.ellavio.nemt_disptach_hospic_premium.Fragments.PaymentScreenSecondFragment;
import com.ellavio.nemt_disptach_hospic_premium.Fragments.RecieptScreenFragment;
import com.ellavio.nemt_disptach_hospic_premium.Services.SchedulerJjob;
import com.ellavio.nemt_disptach_hospic_premium.Services.TestServices;
import com.ellavio.nemt_disptach_hospic_premium.SingletonClasses.UserDataSingleton;
import com.ellavio.nemt_disptach_hospic_premium.fcm.UserSessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-in, the main screen it opens, and sign-out. */
public class SignInTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The file that sign-in writes and UserDataSingleton reads.
     */
    private SharedPreferences user() {
        return app.getSharedPreferences("com.ellavio.nemt_disptach_hospic.user", Context.MODE_PRIVATE);
    }

    @Test
    public void signInStoresDriverAndSettingsAndOpensMainScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(login.findViewById(R.id.userNameET));
        assertNotNull(login.findViewById(R.id.userPasswordET));
        assertNotNull(login.findViewById(R.id.userDomainET));
        // The vehicle field stays hidden until the first Login tap has fetched the vehicles.
        assertEquals(View.GONE, login.findViewById(R.id.userVehicalET).getVisibility());

        MainFragmentActivity main = signIn("carla", "carla103").get();
        // Sign-in stores the driver code and the typed domain, and marks the driver signed in.
        assertEquals("D103", user().getString("QST_DRIVER_CODE", ""));
        assertEquals(domain(), user().getString("QST_DRIVER_DOMAIN", ""));
        assertTrue(user().getBoolean("QST_DRIVER_LOGGEDIN_STATUS", false));
        UserSessionManager um = new UserSessionManager();
        // Per-driver settings from the reply land in the session preferences as strings.
        assertEquals("v2", um.getmsg(main, "pay_template"));
        assertEquals("0", um.getmsg(main, "hidepaysummary"));
        assertEquals("1", um.getmsg(main, "questions"));
        assertEquals("1", um.getmsg(main, "noshow"));
        assertEquals("1", um.getmsg(main, "onlynoshow"));
        // The server records the sign-in with vehicle 1, picked as the first item of the vehicle
        // dialog.
        assertEquals("1", server.driver("D103").get("signedin"));
        assertEquals("1", server.driver("D103").get("vehicle_id"));
        // Push-token registration comes after sign-in, so it is waited for rather than asserted at
        // once.
        waitFor(() -> server.requestLog().stream().anyMatch(l -> l.contains("add_reg_id")));
    }

    @Test
    public void signInRefusesWrongPasswordMissingVehicleAndDisabledGps() {
        // The vehicle fetch succeeds even with a wrong password; the password is checked on the
        // second tap.
        LoginActivity login = fetchVehicles("carla", "wrong");
        login.findViewById(R.id.loginButton).performClick();
        // A second tap with no vehicle chosen is refused on the device with a toast.
        assertEquals("Select a Vehicle First !", ShadowToast.getTextOfLatestToast());

        login.findViewById(R.id.userVehicalET).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        login.findViewById(R.id.loginButton).performClick();
        // The server refuses the password. The login screen stays open and the server still shows
        // the driver signed out.
        waitFor(() -> "Invalid User ID/PASSWORD".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertEquals("0", server.driver("D103").get("signedin"));

        // With GPS off, Login shows an Enable GPS dialog instead.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        login.findViewById(R.id.loginButton).performClick();
        assertEquals("Enable GPS", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void returningDriverIsRememberedAndGoesStraightToMainScreen() {
        // The password holds a space, # and %, which must survive both storage and the request.
        LoginActivity login = fetchVehicles("dana", "Gr8#Day 50%Off");
        ((CheckBox) login.findViewById(R.id.rememberMeCheckButton)).setChecked(true);
        pickVehicleAndSignIn(login);
        assertEquals("1", server.driver("D104").get("signedin"));

        // The phone-state permission stays refused.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("dana", ((EditText) again.findViewById(R.id.userNameET)).getText().toString());
        assertEquals("Gr8#Day 50%Off", ((EditText) again.findViewById(R.id.userPasswordET)).getText().toString());
        assertEquals(domain(), ((EditText) again.findViewById(R.id.userDomainET)).getText().toString());
        // Opening the login screen again finishes it at once and starts the main screen.
        assertTrue(again.isFinishing());
        assertEquals(MainFragmentActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainScreenPagesFollowSettingsAndStartTracking() throws Exception {
        MainFragmentActivity main = signIn("alice", "alice101").get();
        // For this driver the pager has five pages, the pay button is hidden and page 4 is the
        // receipt page.
        assertEquals(5, ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals(View.GONE, main.findViewById(R.id.payDetaliesScreenIB).getVisibility());
        assertTrue(page(main, 4) instanceof RecieptScreenFragment);

        // Sign-in also starts the tracking service with action Start and schedules a periodic job.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(TestServices.class.getName(), service.getComponent().getClassName());
        assertEquals("Start", service.getAction());
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        assertEquals(SchedulerJjob.class.getName(), job.getService().getClassName());
        // 15 * 60 * 1000 = 900000 ms, a fifteen-minute period.
        assertEquals(15 * 60 * 1000, job.getIntervalMillis());

        // Each further driver needs forgetSignIn first, or the cached record of the previous
        // driver stays.
        forgetSignIn();
        main = signIn("ben", "ben102").get();
        // Each settings mix changes the layout. This one shows the pay button and puts the pay
        // summary at index 4. The next puts weekly pay at 4 and receipts at 5. The last again
        // gives five pages and hides the pay button.
        assertEquals(View.VISIBLE, main.findViewById(R.id.payDetaliesScreenIB).getVisibility());
        assertTrue(page(main, 4) instanceof PaySummaryScreenFragment);
        forgetSignIn();
        main = signIn("carla", "carla103").get();
        assertTrue(page(main, 4) instanceof PaymentScreenSecondFragment);
        assertTrue(page(main, 5) instanceof RecieptScreenFragment);
        forgetSignIn();
        main = signIn("eve", "eve105").get();
        assertEquals(5, ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals(View.GONE, main.findViewById(R.id.payDetaliesScreenIB).getVisibility());
    }

    @Test
    public void logoutEndsSessionAndFailedLogoutKeepsIt() {
        MainFragmentActivity main = signIn("carla", "carla103").get();
        // With the server down, logout fails: the screen stays open and the cached driver is still
        // logged in.
        server.stop();
        main.findViewById(R.id.logoutIB).performClick();
        waitFor(() -> "Internet/Domain Issue.Try Again! ".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(main.isFinishing());
        assertTrue(UserDataSingleton.getInstance(main).isLoggedIn);
    }

    @Test
    public void logoutSignsOutCancelsJobsStopsServiceAndReturnsToLogin() {
        MainFragmentActivity main = signIn("carla", "carla103").get();
        // Clears the services that sign-in started, so the next started service read below is the
        // one logout sent.
        shadowOf(app).clearStartedServices();
        main.findViewById(R.id.logoutIB).performClick();
        waitFor(main::isFinishing);
        assertEquals("0", server.driver("D103").get("signedin"));
        assertFalse(user().getBoolean("QST_DRIVER_LOGGEDIN_STATUS", true));
        assertFalse(UserDataSingleton.getInstance(main).isLoggedIn);
        // A successful logout cancels the jobs, sends Stop to the service and returns to the login
        // screen. The server, the preferences and the cache all then show the driver signed out.
        assertTrue(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().isEmpty());
        assertEquals("Stop", shadowOf(app).getNextStartedService().getAction());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
