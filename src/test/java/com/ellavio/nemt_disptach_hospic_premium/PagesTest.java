/*
 * Robolectric tests of the main screen's other pages: pay summary, weekly pay list, route map and
 * receipt upload. They also check replies that reach fragments after their activity is destroyed.
 * Each test signs a driver in through AppTest, takes a pager page with page(main, index), then
 * checks its views, the toasts and what the test dispatch server logged or stored. Page indexes
 * depend on the driver, because the pager follows per-driver settings: index 4 is the pay summary
 * for one driver and weekly pay for another.
 */
package com.ellavio.nemt_disptach_hospic_premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ellavio.nemt_disptach_hospic_premium.Activities.MainFragmentActivity;
import com.ellavio.nemt_disptach_hospic_premium.Fragments.HomeScreenFragment;
import com.ellavio.nemt_disptach_hospic_premium.Fragments.LocationMapFragment;
import com.ellavio.nemt_disptach_hospic_premium.Fragments.PaySummaryScreenFragment;
import com.ellavio.nemt_disptach_hospic_premium.Fragments.PaymentScreenSecondFragment;
import com.ellavio.nemt_disptach_hospic_premium.Fragments.RecieptScreenFragment;
import com.ellavio.nemt_disptach_hospic_premium.Fragments.ScheduleScreenFragment;
import com.ellavio.nemt_disptach_hospic_premium.SingletonClasses.UserDataSingleton;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Pay summary, weekly pay, map and receipt pages; failures that arrive after the main screen is gone. */
public class PagesTest extends AppTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void paySummaryShowsPeriodsAndYesterdayAndRefreshes() {
        MainFragmentActivity main = signIn("ben", "ben102").get();
        View page = ((PaySummaryScreenFragment) page(main, 4)).getView();
        waitFor(() -> text(page, R.id.yesterday_status).equals("Submitted"));
        // Periods are expected to start on this week's Monday (today, if today is Monday) and on
        // the Monday a week earlier.
        LocalDate monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        assertTrue(text(page, R.id.currentPayPeriodLabel).startsWith("Current Pay Period (" + monday + " to "));
        assertTrue(text(page, R.id.lastPayPeriodLabel).startsWith("Last Pay Period (" + monday.minusWeeks(1) + " to "));
        // Each figure must be non-empty and must not contain the text "null".
        for (int id : new int[]{R.id.currentPay_totalHours, R.id.currentPay_payableAmount, R.id.lastPay_last_miles, R.id.yesterday_amount}) {
            assertFalse(text(page, id).isEmpty() || text(page, id).contains("null"));
        }

        long before = requests("getpay_detail");
        // One pull gesture must bring exactly one more getpay_detail request.
        pull(page.findViewById(R.id.pull_refresh_scrollview));
        waitFor(() -> requests("getpay_detail") == before + 1);

        // The server has no pay for D999, so calling the fetch directly must show the no-details
        // toast.
        UserDataSingleton.getInstance(main).drv_code = "D999";
        ((PaySummaryScreenFragment) page(main, 4)).doGetPayDetailes();
        waitFor(() -> "No Payment Deailes Available".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void weeklyPayListsTheChosenWeek() {
        MainFragmentActivity main = signIn("carla", "carla103").get();
        View page = ((PaymentScreenSecondFragment) page(main, 4)).getView();
        // Holds the week choices; from the row counts checked below, index 2 is last week and
        // index 1 this week.
        Spinner week = page.findViewById(R.id.sp_county);
        ListView list = page.findViewById(R.id.list_payment);

        week.setSelection(2);
        // Last week gives seven rows. The first row is its Monday, formatted month-day-year with
        // two-digit month and day.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 7);
        LocalDate monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).minusWeeks(1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(String.format("%02d-%02d-%d", monday.getMonthValue(), monday.getDayOfMonth(), monday.getYear()),
                text(row, R.id.tv_date1));
        assertFalse(text(row, R.id.tv_miles1).isEmpty());

        week.setSelection(1);
        // This week gives one row per day so far, Monday being 1 in DayOfWeek; on a Wednesday that
        // is three rows.
        waitFor(() -> list.getAdapter().getCount() == LocalDate.now().getDayOfWeek().getValue());
        // A week with no pay empties the list that the previous reply filled.
        UserDataSingleton.getInstance(main).drv_code = "D999";
        week.setSelection(2);
        waitFor(() -> "No Data!".equals(ShadowToast.getTextOfLatestToast()));
        // The refused reply must empty the list, not leave the previous week's rows.
        assertEquals(0, list.getCount());
        // Runs the looper for half a second so any late reply lands before the count is taken.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
        long before = requests("getpay_detail");
        // Index 0 must send no request and just show an empty list.
        week.setSelection(0);
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(before, requests("getpay_detail"));
    }

    @Test
    public void failuresArrivingAfterTheMainScreenIsGoneShowNothing() throws Exception {
        // Two main screens from two sign-ins; forgetSignIn between them makes the second sign-in
        // load the second driver afresh.
        ActivityController<MainFragmentActivity> ben = signIn("ben", "ben102");
        forgetSignIn();
        ActivityController<MainFragmentActivity> carla = signIn("carla", "carla103");
        // A plain TCP socket on loopback accepts the app's HTTPS connections, and each request
        // stays pending until the test answers it.
        try (ServerSocket notTls = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // accept gives up after ten seconds instead of hanging the test.
            notTls.setSoTimeout(10000);
            // Both activities read the same cached driver record, so pointing its domain at this
            // port sends all four pages' requests here.
            UserDataSingleton.getInstance(carla.get()).domain = "localhost:" + notTls.getLocalPort();
            ((HomeScreenFragment) page(ben.get(), 0)).doGetReciveMsg();
            ((ScheduleScreenFragment) page(ben.get(), 1)).doGetCallList();
            ((PaySummaryScreenFragment) page(ben.get(), 4)).doGetPayDetailes();
            ((PaymentScreenSecondFragment) page(carla.get(), 4)).doGetPayment("1");
            // Waits until all four requests have connected before the screens are torn down.
            List<Socket> requests = new ArrayList<>();
            while (requests.size() < 4) requests.add(notTls.accept());
            shadowOf(Looper.getMainLooper()).idle();
            // Both screens are destroyed while their requests are pending, and earlier toasts are
            // reset, so any toast counted below came from a late failure.
            ben.pause().stop().destroy();
            carla.pause().stop().destroy();
            ShadowToast.reset();
            for (Socket request : requests) {
                // A plain HTTP reply where a TLS handshake is expected makes each request fail.
                request.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
                request.close();
            }
            long end = System.currentTimeMillis() + 1000;
            // One second of looper running lets the failures be delivered.
            waitFor(() -> System.currentTimeMillis() > end);
            assertEquals(0, ShadowToast.shownToastCount());
        }
    }

    @Test
    public void mapPageShowsRouteBetweenTripAddresses() {
        MainFragmentActivity main = signIn("carla", "carla103").get();
        LocationMapFragment map = page(main, 3);
        WebView web = map.getView().findViewById(R.id.mapWebView);
        // Before any trip address is given, the map loads nothing and shows the no-address text.
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, map.getView().findViewById(R.id.mapNoAddressTV).getVisibility());

        // Asking for a route switches the pager to the map page at index 3 and loads a URL with
        // both addresses.
        main.showLocationOnMapFragment("12 Elm St, Springfield", "400 Main St & 2nd");
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals(3, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        String url = shadowOf(web).getLastLoadedUrl();
        // Spaces, commas and & must be percent-encoded, so ", " becomes "%2C%20" and an ampersand
        // in an address cannot split the query.
        assertTrue(url, url.contains("origin=12%20Elm%20St%2C%20Springfield"));
        assertTrue(url, url.contains("destination=400%20Main%20St%20%26%202nd"));
    }

    @Test
    public void receiptPhotoAndAmountAreUploaded() {
        MainFragmentActivity main = signIn("carla", "carla103").get();
        View page = ((RecieptScreenFragment) page(main, 5)).getView();
        EditText amount = page.findViewById(R.id.recieptAmountET);

        // Upload is refused first without a photo, then without an amount; no upload_receipt
        // request goes out until both are present.
        page.findViewById(R.id.uploadRecieptButton).performClick();
        assertEquals("Take a photo of the receipt first", ShadowToast.getTextOfLatestToast());

        page.findViewById(R.id.takePhotoButton).performClick();
        // The photo returns through the activity result as the "data" extra, the thumbnail form a
        // capture intent gives.
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        ImageView image = page.findViewById(R.id.recieptImageView);
        assertEquals(photo, ((BitmapDrawable) image.getDrawable()).getBitmap());

        page.findViewById(R.id.uploadRecieptButton).performClick();
        assertEquals("Enter the receipt amount", ShadowToast.getTextOfLatestToast());
        assertEquals(0, requests("upload_receipt"));

        amount.setText("12.50");
        page.findViewById(R.id.uploadRecieptButton).performClick();
        // A cleared amount field marks a finished upload. The server must hold the amount exactly
        // as typed, along with the driver code.
        waitFor(() -> amount.getText().length() == 0);
        assertEquals("12.50", server.receipts().get(0).get("amount"));
        assertEquals("D103", server.receipts().get(0).get("drv_code"));
        // The photo stays shown after the upload.
        assertNotNull(image.getDrawable());
    }
}
