/*
 * Robolectric tests of the home page: clocking in and out, sending chat messages, taking clock
 * state from the server's polls, showing pushed messages, and leaving state alone when requests
 * fail. Each test calls openHome first. That sets the home view that text, bubbles and send read.
 * Virtual time is pushed on with the main looper's idleFor so the page's scheduled work runs.
 * waitFor or settle then lets replies that arrive on HTTP threads reach the main looper.
 */
package com.ellavio.nemt_disptach_hospic_premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ellavio.nemt_disptach_hospic_premium.Activities.MainFragmentActivity;
import com.ellavio.nemt_disptach_hospic_premium.Fragments.HomeScreenFragment;
import com.ellavio.nemt_disptach_hospic_premium.SingletonClasses.UserDataSingleton;
import com.ellavio.nemt_disptach_hospic_premium.fcm.MyFirebaseMessagingService;
import com.ellavio.nemt_disptach_hospic_premium.fcm.UserSessionManager;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTest {
    /**
     * Captured when the test instance is built, so restoreZone can undo a default zone that a test
     * sets.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Root view of the home fragment; null until openHome runs.
     */
    private View home;

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * A different file from the driver record; the home page keeps its clock state here, under
     * UserClockIn and UserClockInTime.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.ellavio.nemt_disptach_hospic", Context.MODE_PRIVATE);
    }

    /** Signs carla in and waits until the home page has taken the server's clock state from its first polls. */
    private MainFragmentActivity openHome() {
        MainFragmentActivity main = signIn("carla", "carla103").get();
        home = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof HomeScreenFragment).findFirst().get().getView();
        // Treats a stored clock flag together with exactly two GetMessages requests as the sign
        // that the first polls are done.
        waitFor(() -> prefs().contains("UserClockIn")
                && requests("GetMessages") == 2);
        settle();
        return main;
    }

    /**
     * Sleeps so that replies on HTTP threads can arrive, then runs the main looper once to deliver
     * their callbacks. Unlike waitFor, it checks no condition.
     */
    private static void settle() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /**
     * Collects, in display order, the text of each chat row that has a view with this id.
     * R.id.userMessageTV gives the driver's own messages and R.id.adminMessageTV the pushed ones.
     */
    private List<String> bubbles(int id) {
        ViewGroup chat = home.findViewById(R.id.chatMessagesLinearLayout);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < chat.getChildCount(); i++) {
            // Rows of the other kind lack this id and give null, so they are skipped.
            TextView tv = chat.getChildAt(i).findViewById(id);
            if (tv != null) texts.add(tv.getText().toString());
        }
        return texts;
    }

    /**
     * Fills the input field and taps Send, without waiting for any reply.
     */
    private void send(String message) {
        ((TextView) home.findViewById(R.id.userEnterdMessageTV)).setText(message);
        home.findViewById(R.id.messageSendButton).performClick();
    }

    @Test
    public void homeClocksInAndOutAndSendsMessages() throws Exception {
        // Drivers in zones whose offset has changed since 1970 (London was UTC+1 then) see the same timer.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        openHome();
        assertEquals("Carla Nguyen", text(R.id.userFullNameTV));
        assertEquals("Clock In", text(R.id.checkInTimeTV));

        // The first tap clocks in. The label flips to Clock Out, the stored flag turns true and
        // the server records "in" for D103.
        home.findViewById(R.id.checkInCheckOutButton).performClick();
        waitFor(() -> text(R.id.checkInTimeTV).equals("Clock Out"));
        assertTrue(prefs().getBoolean("UserClockIn", false));
        assertEquals("in", server.driver("D103").get("clock"));
        // A real sleep plus a one-second looper advance move both wall time and virtual time on by
        // at least a second, whichever the timer reads. The elapsed time should then show between
        // 00:00:01 and 00:00:09.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(text(R.id.currentCheckInTimeTV), text(R.id.currentCheckInTimeTV).matches("00:00:0[1-9]"));

        home.findViewById(R.id.checkInCheckOutButton).performClick();
        waitFor(() -> text(R.id.checkInTimeTV).equals("Clock In"));
        assertFalse(prefs().getBoolean("UserClockIn", true));
        assertEquals("out", server.driver("D103").get("clock"));

        // Holds &, %, +, #, = and a non-ASCII letter, which break a form or query that is not
        // encoded. The server must store the text unchanged.
        String message = "Late 10 min & 5% slower + caf\u00e9 #2 a=b";
        send(message);
        waitFor(() -> bubbles(R.id.userMessageTV).size() == 1);
        assertEquals(message, bubbles(R.id.userMessageTV).get(0));
        assertEquals(message, server.messages().get(0).get("message"));
        assertEquals("D103", server.messages().get(0).get("drv_code"));
        assertEquals("", text(R.id.userEnterdMessageTV));

        // An empty message must send no request and add no bubble, so the request count is
        // compared before and after.
        int requests = server.requestLog().size();
        send("");
        settle();
        assertEquals(requests, server.requestLog().size());
        assertEquals(1, bubbles(R.id.userMessageTV).size());
    }

    @Test
    public void pollTakesTheServersClockState() throws Exception {
        // A clock-in left from an earlier session that dispatch has since closed.
        prefs().edit().putBoolean("UserClockIn", true).commit();
        // After the first polls the stored flag must be false, taken from the server rather than
        // kept from the old session.
        openHome();
        assertFalse(prefs().getBoolean("UserClockIn", true));
        assertEquals("Clock In", text(R.id.checkInTimeTV));

        // Dispatch clocks the driver in from its side; the next poll takes it over.
        new URL("https://" + domain() + "/android/driver_login.php?action=clockin&driverID=D103").openStream().close();
        // Moves virtual time on thirty seconds so the page's next poll runs and sees the clock-in
        // made on the server side.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> text(R.id.checkInTimeTV).equals("Clock Out"));
        assertTrue(prefs().getBoolean("UserClockIn", false));
        // Taking over a clock-in also stores a start time, not only the flag.
        assertTrue(prefs().getLong("UserClockInTime", 0) > 0);
    }

    @Test
    public void pushedMessagesShowInOrderAtTheNextPoll() {
        MainFragmentActivity main = openHome();
        // Built as a service with a Context so onMessageReceived can reach the preferences.
        MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        fcm.onMessageReceived(new RemoteMessage.Builder("to@fcm").addData("message", "Trip 7002 moved to 8:30").build());
        fcm.onMessageReceived(new RemoteMessage.Builder("to@fcm").addData("message", "Call dispatch").build());
        // The gcm.n.e and gcm.n.body keys make this a notification message, so its text arrives
        // through getNotification().getBody() instead of the "message" data key.
        fcm.onMessageReceived(new RemoteMessage.Builder("to@fcm")
                .addData("gcm.n.e", "1").addData("gcm.n.body", "Roads icy").build());
        // Bubbles already shown by the first polls are kept, so only the three new ones are
        // compared.
        List<String> before = bubbles(R.id.adminMessageTV);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> bubbles(R.id.adminMessageTV).size() == before.size() + 3);
        assertEquals(Arrays.asList("Trip 7002 moved to 8:30", "Call dispatch", "Roads icy"),
                bubbles(R.id.adminMessageTV).subList(before.size(), before.size() + 3));
        // Showing the messages must clear the stored string, so a later poll does not show them
        // again.
        assertEquals("", new UserSessionManager().getmsg(main, "gcmmsg"));
    }

    @Test
    public void aViewMadeAgainKeepsOneLoopEach() {
        MainFragmentActivity main = openHome();
        FragmentManager fragments = main.getSupportFragmentManager();
        // Detaching and reattaching each of the first two pages rebuilds its view. The check is
        // that a rebuilt view does not start a second polling loop beside the first.
        for (int index : new int[] {0, 1}) {
            Fragment page = page(main, index);
            fragments.beginTransaction().detach(page).commitNow();
            fragments.beginTransaction().attach(page).commitNow();
        }
        settle();
        // Counted after the rebuilds settle, as the base for one more cycle of each request.
        long polls = requests("GetMessages"), lists = requests("getPendingSchedule_List");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        waitFor(() -> requests("getPendingSchedule_List") > lists);
        settle();
        // Fifty virtual seconds must yield exactly one more of each request; a second loop would
        // add more.
        assertEquals(polls + 1, requests("GetMessages"));
        assertEquals(lists + 1, requests("getPendingSchedule_List"));
    }

    @Test
    public void refusedOrFailedRequestsChangeNothing() {
        MainFragmentActivity main = openHome();
        // An unknown driver code, set straight on the cached record, makes the server refuse the
        // message. No bubble appears and the text stays in the field for another try.
        UserDataSingleton.getInstance(main).drv_code = "D999";
        send("On my way");
        waitFor(() -> "Message not sent.Try again!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(bubbles(R.id.userMessageTV).isEmpty());
        assertEquals("On my way", text(R.id.userEnterdMessageTV));

        // With the server stopped, requests fail at connection level and show the domain-issue
        // toast instead.
        server.stop();
        send("On my way");
        waitFor(() -> "Internet/Domain Issue.Try Again! ".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(bubbles(R.id.userMessageTV).isEmpty());
        home.findViewById(R.id.checkInCheckOutButton).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Internet/Domain Issue.Try Again! Cant"));
        // A failed clock-in leaves the stored flag false and the label on Clock In.
        assertFalse(prefs().getBoolean("UserClockIn", true));
        assertEquals("Clock In", text(R.id.checkInTimeTV));
    }
}
