package com.ellavio.nemt_disptach_hospic_premium;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ellavio.nemt_disptach_hospic_premium.Activities.LoginActivity;
import com.ellavio.nemt_disptach_hospic_premium.Activities.MainFragmentActivity;
import com.ellavio.nemt_disptach_hospic_premium.SingletonClasses.UserDataSingleton;

import dispatch.DispatchServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts a fresh dispatch stand-in for each test and drives the app from its sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected DispatchServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; domain() reports it.
        server = DispatchServer.start(0);
        // Every test starts signed out, whatever the previous test left behind.
        forgetSignIn();
    }

    /** Clears the stored sign-in; the app's singletons outlive a test in Robolectric's class loader. */
    protected static void forgetSignIn() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.ellavio.nemt_disptach_hospic.user", 0).edit().clear().commit();
        Field instance = UserDataSingleton.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Dropping the static instance makes the next getInstance read the cleared preferences
        // again.
        instance.set(null, null);
    }

    /** Pulls a pull-to-refresh list down and lets go, as a finger does. */
    protected static void pull(View pullToRefreshView) {
        long t = SystemClock.uptimeMillis();
        // Presses at y=10, moves in 15 steps of 40 down to y=600, then lifts there.
        pullToRefreshView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int y = 40; y <= 600; y += 40) {
            pullToRefreshView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        pullToRefreshView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 600, 0));
    }

    /** The fragment of a page of the main screen's pager. */
    protected static <T> T page(MainFragmentActivity main, int index) {
        ViewPager pager = main.findViewById(R.id.viewpager);
        // The caller's assignment decides T; a page of another type fails there with
        // ClassCastException.
        return (T) ((FragmentPagerAdapter) pager.getAdapter()).getItem(index);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** How many requests with this action the stand-in has had. */
    protected long requests(String action) {
        // Matches by substring, so one action name must not be the start of another.
        return server.requestLog().stream().filter(l -> l.contains("action=" + action)).count();
    }

    protected String domain() {
        return "localhost:" + server.port();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs whatever the main looper has queued, including callbacks for responses that
            // have arrived.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails the test once ten seconds pass without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The pause gives the network threads time to deliver replies between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Types the fields and taps Login: the first tap fetches the vehicles. */
    protected LoginActivity fetchVehicles(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.userNameET, user);
        type(login, R.id.userPasswordET, password);
        type(login, R.id.userDomainET, domain());
        // This first tap only fetches vehicles; the vehicle field turns visible when they arrive.
        login.findViewById(R.id.loginButton).performClick();
        View vehicle = login.findViewById(R.id.userVehicalET);
        waitFor(() -> vehicle.getVisibility() == View.VISIBLE);
        return login;
    }

    /** Signs in through the sign-in screen and starts the main screen it opens. */
    protected ActivityController<MainFragmentActivity> signIn(String user, String password) {
        return pickVehicleAndSignIn(fetchVehicles(user, password));
    }

    protected ActivityController<MainFragmentActivity> pickVehicleAndSignIn(LoginActivity login) {
        login.findViewById(R.id.userVehicalET).performClick();
        // Picks the first vehicle in the list dialog.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        login.findViewById(R.id.loginButton).performClick();
        // A successful sign-in finishes the sign-in screen after starting the main screen.
        waitFor(login::isFinishing);
        Intent main = shadowOf(login).getNextStartedActivity();
        // setup takes the main screen through creation to resumed and visible.
        return Robolectric.buildActivity(MainFragmentActivity.class, main).setup();
    }
}
