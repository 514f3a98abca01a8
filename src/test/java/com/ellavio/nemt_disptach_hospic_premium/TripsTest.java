/*
 * Drives the driver's trip screens end to end and checks both the views and what the server
 * recorded. It covers today's and tomorrow's lists, the trip detail screen with its acknowledge,
 * deny and status-update actions, and signature capture. Most tests call start, which signs in,
 * waits for the home page's first polls and rows, and can clock in. The activity it returns is
 * kept in main, which every view helper reads. A row is found by its client-name text and clicked,
 * and the detail screen that click requested is built from its intent, since Robolectric only
 * records started activities. Status changes go through updateDialog and post, and refresh pulls
 * the list to fetch it again.
 */
package com.ellavio.nemt_disptach_hospic_premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ellavio.nemt_disptach_hospic_premium.Activities.MainFragmentActivity;
import com.ellavio.nemt_disptach_hospic_premium.Activities.SchedualDetailActivity;
import com.ellavio.nemt_disptach_hospic_premium.Activities.SignatureActivity;
import com.ellavio.nemt_disptach_hospic_premium.Fragments.LocationMapFragment;
import com.ellavio.nemt_disptach_hospic_premium.Fragments.NextScheduleScreenFragment;
import com.ellavio.nemt_disptach_hospic_premium.Fragments.ScheduleScreenFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TripsTest extends AppTest {

    /**
     * Set by start or signIn; fragment, page, names and started all read it, so each test must set
     * it first.
     */
    private MainFragmentActivity main;

    private MainFragmentActivity start(boolean clockIn) {
        main = signIn("carla", "carla103").get();
        // Lets the home page's first clock polls ("out") land before clocking in.
        long settled = System.currentTimeMillis() + 300;
        // Two polls of each kind plus a filled pending section show that the first list is on
        // screen, so tests can read rows right away.
        waitFor(() -> requests("GetMessages") >= 2 && requests("getPendingSchedule_List") >= 2
                && !names(R.id.pendingScheduleLinearLayout).isEmpty() && System.currentTimeMillis() > settled);
        if (clockIn) {
            main.findViewById(R.id.checkInCheckOutButton).performClick();
            // Clocking in counts as done only once the app has stored UserClockIn as true in that
            // preferences file, opened with mode 0 (private).
            waitFor(() -> main.getSharedPreferences("com.ellavio.nemt_disptach_hospic", 0).getBoolean("UserClockIn", false));
        }
        return main;
    }

    private Fragment fragment(Class<? extends Fragment> cls) {
        // Returns the first attached fragment of that class; when there is none it throws
        // AssertionError naming the class, so the test fails there rather than on a null later.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (cls.isInstance(f)) return f;
        throw new AssertionError(cls);
    }

    private View page(Class<? extends Fragment> cls) {
        // Null if the fragment has no view yet, which would make the callers fail on their next
        // lookup.
        return fragment(cls).getView();
    }

    /** Client names of the rows in a section of today's page. */
    private List<String> names(int section) {
        ViewGroup list = page(ScheduleScreenFragment.class).findViewById(section);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children without a client-name view are skipped, so the list holds only trip rows,
            // in on-screen order.
            TextView name = list.getChildAt(i).findViewById(R.id.rowClientNameTV);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    private static View row(View page, String name) {
        ArrayList<View> found = new ArrayList<>();
        // Text matching here is a case-insensitive substring test, so the assert of exactly one
        // hit guards against a name shown twice or inside a longer one; only the given page is
        // searched.
        page.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(name, 1, found.size());
        // The row is taken to be the name view's direct parent; both the click and the map-button
        // lookup rely on that layout.
        return (View) found.get(0).getParent();
    }

    /** The last started activity of that class, if any, out of all started since the last call. */
    private Intent started(Class<? extends Activity> cls) {
        Intent found = null;
        // Drains the whole queue, so a later call sees only activities started after this one;
        // intents without a component are skipped.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found = i;
        }
        return found;
    }

    private SchedualDetailActivity open(View page, String name) {
        row(page, name).performClick();
        Intent intent = started(SchedualDetailActivity.class);
        // setup runs create, start and resume, so the detail screen's buttons and toasts are in
        // place when this returns.
        return Robolectric.buildActivity(SchedualDetailActivity.class, intent).setup().get();
    }

    private SchedualDetailActivity openToday(String name) {
        return open(page(ScheduleScreenFragment.class), name);
    }

    private void refresh() {
        long before = requests("getPendingSchedule_List");
        pull(page(ScheduleScreenFragment.class).findViewById(R.id.pull_refresh_scrollview));
        // Done when exactly one more list request than before has been made, that is, when the
        // pull's own fetch has gone out.
        waitFor(() -> requests("getPendingSchedule_List") == before + 1);
    }

    private static String text(Activity activity, int id) {
        // The view must be a TextView; any other view fails the cast.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(View root, int id) {
        // Only VISIBLE counts as shown, so INVISIBLE and GONE both give false.
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static boolean shown(Activity activity, int id) {
        return shown(activity.getWindow().getDecorView(), id);
    }

    private AlertDialog updateDialog(Activity detail) {
        detail.findViewById(R.id.callUpdateButton).performClick();
        // Takes the latest dialog shadowed so far, so this must follow the click with no other
        // dialog shown in between.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private void post(AlertDialog dialog, Activity detail) {
        // This is the dialog's own callAcknowledgeButton, the same id as the detail screen's
        // button; the update counts as posted once the detail screen finishes.
        dialog.findViewById(R.id.callAcknowledgeButton).performClick();
        waitFor(detail::isFinishing);
    }

    private void locateAt(String provider, double lat, double lng, long age) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // age backdates the fix, so an age of 60000 gives a fix one minute old.
        location.setTime(System.currentTimeMillis() - age);
        // The provider is enabled before the fix is simulated, for both GPS and network.
        shadowOf(main.getSystemService(LocationManager.class)).setProviderEnabled(provider, true);
        shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(location);
    }

    @Test
    public void todaysTripsFillTheirSectionsAndRowsOpenDetailOrMap() {
        // Not clocked in, since this test only reads the lists and opens rows.
        start(false);
        View today = page(ScheduleScreenFragment.class);
        assertEquals(List.of("Mark Bell"), names(R.id.pendingScheduleLinearLayout));
        assertEquals(List.of("Lena Fox"), names(R.id.currentScheduleLinearLayout));
        assertEquals(List.of("John Carter"), names(R.id.nextScheduleLinearLayout));
        assertEquals(List.of("Maria Lopez", "Omar Hale"), names(R.id.remainingScheduleLinearLayout));
        assertEquals(List.of("Paul Green"), names(R.id.twoManTeamScheduleLinearLayout));
        for (int label : new int[] {R.id.pendingNoSchedualTV, R.id.currentNoSchedualTV, R.id.nextNoSchedualTV,
                R.id.remainingNoSchedualTV, R.id.twoManTeamNoSchedualTV}) {
            assertFalse(shown(today, label));
        }

        SchedualDetailActivity detail = openToday("John Carter");
        assertEquals("7004", text(detail, R.id.sd_callIdTV));
        assertEquals("--", text(detail, R.id.sd_dropTimeTV));

        row(today, "Lena Fox").findViewById(R.id.rowMapButton).performClick();
        // The map button switches the pager to the page at index 3, where the map fragment reads
        // the trip's pick-up and drop addresses into its public fields.
        waitFor(() -> ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem() == 3);
        LocationMapFragment map = (LocationMapFragment) fragment(LocationMapFragment.class);
        assertEquals("3 Birch Ln, Springfield", map.ClientAddress);
        assertEquals("14 Vision Ct, Springfield", map.ClientAddressDrop);
    }

    @Test
    public void tripsOfOnePassGoInOrderOfPickupTime() {
        // Signs in as a different driver without start, so the test waits for the remaining
        // section to fill before reading any section.
        main = signIn("eve", "eve105").get();
        waitFor(() -> names(R.id.remainingScheduleLinearLayout).size() == 2);
        assertEquals(List.of("Bo Kim"), names(R.id.currentScheduleLinearLayout));
        assertEquals(List.of("Ann Lee"), names(R.id.nextScheduleLinearLayout));
        assertEquals(List.of("Di Park", "Cy Dorn"), names(R.id.remainingScheduleLinearLayout));
    }

    @Test
    public void acknowledgingConfirmsTheTripAndARefreshMovesIt() {
        start(true);
        SchedualDetailActivity detail = openToday("Mark Bell");
        assertEquals("7002", text(detail, R.id.sd_callIdTV));
        assertEquals("8 Oak Ave, Springfield", text(detail, R.id.sd_clientAddressTV));
        assertTrue(((CheckBox) detail.findViewById(R.id.sd_escortCB)).isChecked());
        // A trip still waiting in the pending section offers no update button; acknowledging from
        // the detail screen sets the server status from 9 to 5.
        assertFalse(shown(detail, R.id.callUpdateButton));
        detail.findViewById(R.id.callAcknowledgeButton).performClick();
        waitFor(detail::isFinishing);
        assertEquals("5", server.trip("7002").get("status"));

        refresh();
        // After the refresh the pending section is empty and shows its label, and the acknowledged
        // trip now leads the remaining section.
        waitFor(() -> names(R.id.pendingScheduleLinearLayout).isEmpty());
        assertTrue(shown(page(ScheduleScreenFragment.class), R.id.pendingNoSchedualTV));
        assertEquals(List.of("Mark Bell", "Maria Lopez", "Omar Hale"), names(R.id.remainingScheduleLinearLayout));
    }

    @Test
    public void tomorrowsTripsAreListedReadOnly() {
        start(true);
        View tomorrow = page(NextScheduleScreenFragment.class);
        // The empty label is hidden once tomorrow's list has loaded.
        waitFor(() -> !shown(tomorrow, R.id.nextDayNoSchedualTV));
        SchedualDetailActivity detail = open(tomorrow, "Ruth Adams");
        assertEquals("7101", text(detail, R.id.sd_callIdTV));
        // Even clocked in, a trip opened from tomorrow's page offers none of the three actions.
        for (int button : new int[] {R.id.callAcknowledgeButton, R.id.callCancelButton, R.id.callUpdateButton}) {
            assertFalse(shown(detail, button));
        }
        // This client also has a trip today, but row searches only tomorrow's page, so this opens
        // the other trip, with a different call id.
        assertEquals("7102", text(open(tomorrow, "Maria Lopez"), R.id.sd_callIdTV));
    }

    @Test
    public void withoutClockInTheDetailOffersNoAction() {
        start(false);
        SchedualDetailActivity detail = openToday("Mark Bell");
        for (int button : new int[] {R.id.callAcknowledgeButton, R.id.callCancelButton, R.id.callUpdateButton}) {
            assertFalse(shown(detail, button));
        }
        // Without clock-in the detail screen hides every action and shows a toast containing that
        // text.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ClockIn First"));
    }

    @Test
    public void denyTakesTheTripOffAndAStaleScreenStays() {
        start(true);
        SchedualDetailActivity stale = openToday("Mark Bell");
        // Two detail screens for the same trip; the deny from the second leaves the first one
        // stale.
        SchedualDetailActivity detail = openToday("Mark Bell");
        detail.findViewById(R.id.callCancelButton).performClick();
        waitFor(detail::isFinishing);
        // Denying clears the trip's driver on the server.
        assertEquals("", server.trip("7002").get("drv"));

        stale.findViewById(R.id.callAcknowledgeButton).performClick();
        // String.valueOf turns a null toast text into "null", so the wait does not fail while no
        // toast has appeared.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Call status not updated"));
        assertFalse(stale.isFinishing());
        // The stale acknowledge is refused: the screen stays open and the status remains 9.
        assertEquals("9", server.trip("7002").get("status"));
    }

    @Test
    public void acknowledgedTripOffersOnlyArrivedAndSendsTheLocation() {
        start(true);
        locateAt(LocationManager.GPS_PROVIDER, 40.5, -74.25, 0);
        SchedualDetailActivity detail = openToday("Maria Lopez");
        AlertDialog dialog = updateDialog(detail);
        // For this trip the dialog offers only the arrived choice; every pickup and refusal option
        // is hidden.
        assertTrue(shown(dialog.getWindow().getDecorView(), R.id.radio_arrived));
        for (int id : new int[] {R.id.radio_picked, R.id.radio_notAtHome, R.id.radio_trip_noshow, R.id.callnoshow,
                R.id.pickedStatusOptionsLinearLayout}) {
            assertFalse(shown(dialog.getWindow().getDecorView(), id));
        }
        dialog.findViewById(R.id.radio_arrived).performClick();
        post(dialog, detail);
        // Selecting arrived records status 10 together with the fix taken at age 0, compared as
        // strings.
        assertEquals("10", server.trip("7003").get("status"));
        assertEquals("40.5", server.trip("7003").get("lati"));
        assertEquals("-74.25", server.trip("7003").get("langi"));
    }

    @Test
    public void arrivedTripOffersPickupWithChecklistAndRefusals() {
        start(true);
        SchedualDetailActivity detail = openToday("John Carter");
        AlertDialog dialog = updateDialog(detail);
        View v = dialog.getWindow().getDecorView();
        // Here the dialog opens with pickup already checked and shows the checklist and every
        // refusal option.
        assertTrue(((RadioButton) v.findViewById(R.id.radio_picked)).isChecked());
        assertFalse(shown(v, R.id.radio_arrived));
        for (int id : new int[] {R.id.pickedStatusOptionsLinearLayout, R.id.radio_notAtHome, R.id.radio_notGoing,
                R.id.radio_tripCancle, R.id.radio_trip_noshow, R.id.callnoshow}) {
            assertTrue(shown(v, id));
        }
        ((CheckBox) v.findViewById(R.id.paperWorkCheckBox)).setChecked(true);
        ((EditText) v.findViewById(R.id.commentsBoxET)).setText("Walker #2, 50% loaded");
        post(dialog, detail);
        assertEquals("6", server.trip("7004").get("status"));
        assertEquals("Walker #2, 50% loaded", server.trip("7004").get("comments"));
        assertEquals("yes", server.trip("7004").get("paperwork"));
        // The medication box was left unchecked, so it is recorded as no.
        assertEquals("no", server.trip("7004").get("medication"));
        // This pickup posts without starting the signature screen.
        assertEquals(null, started(SignatureActivity.class));
    }

    @Test
    public void noShowSendsTheWholeComment() {
        start(true);
        AlertDialog dialog = updateDialog(openToday("Omar Hale"));
        ((EditText) dialog.findViewById(R.id.commentsBoxET)).setText("Door #4 locked, 100% sure");
        // The no-show button posts straight from the dialog, so the test waits on the server
        // status instead of on the detail screen finishing.
        dialog.findViewById(R.id.callnoshow).performClick();
        waitFor(() -> "7".equals(server.trip("7006").get("status")));
        assertEquals("Door #4 locked, 100% sure", server.trip("7006").get("comments"));
    }

    @Test
    public void pickedUpTripIsDropped() {
        start(true);
        // The newest fix wins, though an older one came in later from another provider.
        locateAt(LocationManager.GPS_PROVIDER, 41.25, -73.5, 0);
        locateAt(LocationManager.NETWORK_PROVIDER, 1, 1, 60000);
        SchedualDetailActivity detail = openToday("Lena Fox");
        detail.findViewById(R.id.callUpdateButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(detail::isFinishing);
        assertEquals("4", server.trip("7005").get("status"));
        assertEquals("41.25", server.trip("7005").get("lati"));
        assertEquals("-73.5", server.trip("7005").get("langi"));
    }

    @Test
    public void pickupTakesTheSignature() {
        start(true);
        SchedualDetailActivity detail = openToday("Maria Lopez");
        // The first post moves the trip on; after the refresh it is in the next section, and the
        // second post starts the signature screen.
        post(updateDialog(detail), detail);
        refresh();
        waitFor(() -> names(R.id.nextScheduleLinearLayout).equals(List.of("Maria Lopez")));
        detail = openToday("Maria Lopez");
        post(updateDialog(detail), detail);
        Intent intent = started(SignatureActivity.class);
        assertEquals("D103", intent.getStringExtra("DriverId"));
        assertEquals(domain(), intent.getStringExtra("DomainUrl"));
        assertEquals("7003", intent.getStringExtra("TripId"));

        SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, intent).setup().get();
        // The drawing pad is the frame's first child.
        View pad = ((FrameLayout) signature.findViewById(R.id.signaturePadFrame)).getChildAt(0);
        View save = signature.findViewById(R.id.saveSignatureButton);
        save.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please take"));
        draw(pad);
        signature.findViewById(R.id.clearSignatureButton).performClick();
        // Cleared so that the next check must find a new toast, not the one from the first save.
        ShadowToast.reset();
        save.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please take"));
        // Saving an empty pad, even after a stroke that was cleared, sends no upload.
        assertEquals(0, requests("upload_signature"));

        draw(pad);
        save.performClick();
        waitFor(signature::isFinishing);
        // getOrDefault turns a missing signature into "", so the check fails unless a non-empty
        // signature was stored.
        assertFalse(server.trip("7003").getOrDefault("signature", "").isEmpty());
    }

    private static void draw(View pad) {
        long t = SystemClock.uptimeMillis();
        // One stroke from (10,10) to (60,40): down, move and up share event time t and meta state
        // 0.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 60, 40, 0));
    }
}
