/*
 * Shows one scheduled trip taken from CallDetailSingleton and lets the driver acknowledge it, deny
 * it or move it on by calling the server. onCreate binds the views, attaches click handlers, fills
 * the views from the trip model, then hides buttons based on the trip status and a stored clock-in
 * flag. Address and phone views start navigation and dialer intents. The two request methods send
 * GET requests to driver_schedule.php on the user's domain, show the shared progress dialog while
 * they run, and close the activity when the reply's status is "true".
 */
package com.ellavio.nemt_disptach_hospic_premium.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ellavio.nemt_disptach_hospic_premium.Adapters.ShowCallUpdateInfo;
import com.ellavio.nemt_disptach_hospic_premium.DataModels.SchedualListMangerDataModel.SchedualObjectDataModel;
import com.ellavio.nemt_disptach_hospic_premium.R;
import com.ellavio.nemt_disptach_hospic_premium.Services.GET_CURRENT_LOCATION;
import com.ellavio.nemt_disptach_hospic_premium.SingletonClasses.CallDetailSingleton;
import com.ellavio.nemt_disptach_hospic_premium.SingletonClasses.UserDataSingleton;
import com.ellavio.nemt_disptach_hospic_premium.WebserviceManger.AsyncHttpClient;
import com.ellavio.nemt_disptach_hospic_premium.WebserviceManger.AsyncHttpResponseHandler;
import com.ellavio.nemt_disptach_hospic_premium.WebserviceManger.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONObject;

public class SchedualDetailActivity extends Activity {

    /**
     * Created at the end of onCreate; each request's onStart replaces it with the dialog it shows,
     * and onFinish dismisses that dialog.
     */
    private ProgressDialog progress;

    private TextView sd_appTimeTV, sd_callIdTV, sd_loadedMilesTV, sd_tripTypeTV, sd_tripDateTV, sd_clientNameTV, sd_pickupTimeTV,
            sd_clientLocationTV, sd_clientAddressTV, sd_clientPhoneTV, sd_pickupPhoneTV;

    private TextView pickupInstrTV, sd_dropTimeTV, sd_dropLocationTV, sd_dropAddressTV, sd_destinationPhoneTV, sd_dropInstrTV, sd_weightTV,
            sd_vehiclePrefTV, sd_tripremarksTV;

    private CheckBox sd_stretcherCB, sd_doubleStretcherCB, sd_bariatricStretcherCB, sd_escortCB, sd_wheelChairCB, sd_doubleWheelChairCB,
            sd_oxygenCB;

    private Button callAcknowledgeButton, callCancelButton, callUpdateButton;

    public static boolean CheckCurrentTripstatus = true;
    LinearLayout leg_id_layout;

    /**
     * Filled by doGetUpdateCallStatus. Lati starts as null and Longi as an empty string, and both
     * keep their last values if reading the location fails.
     */
    String Lati, Longi = "";
    /**
     * The model reference is read once, when the activity object is built. Every method here reads
     * and writes that same object.
     */
    private CallDetailSingleton callDetailSingleton = CallDetailSingleton.getInstance();
    private SchedualObjectDataModel schedualObjectDataModel = callDetailSingleton.getSchedualObjectDataModel();

    /**
     * Each request method replaces this with a new client before it sends.
     */
    private AsyncHttpClient asHclient = new AsyncHttpClient();

    /**
     * Views must be bound before initActions, updateView and checkCallStatus run, because all
     * three use the fields. The progress dialog exists before any click can start a request.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_schedual_detail_screen);
        initView();
        initActions();
        updateView();
        checkCallStatus();
        progress = new ProgressDialog(this);
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
    }

    private void initView()
    {

        leg_id_layout = findViewById(R.id.leg_id_layout);

        sd_appTimeTV = findViewById(R.id.sd_appTimeTV);
        sd_callIdTV = findViewById(R.id.sd_callIdTV);
        sd_loadedMilesTV = findViewById(R.id.sd_loadedMilesTV);
        sd_tripTypeTV = findViewById(R.id.sd_tripTypeTV);
        sd_tripDateTV = findViewById(R.id.sd_tripDateTV);
        sd_clientNameTV = findViewById(R.id.sd_clientNameTV);
        sd_pickupTimeTV = findViewById(R.id.sd_pickupTimeTV);
        sd_clientLocationTV = findViewById(R.id.sd_clientLocationTV);
        sd_clientAddressTV = findViewById(R.id.sd_clientAddressTV);
        sd_clientPhoneTV = findViewById(R.id.sd_clientPhoneTV);
        sd_pickupPhoneTV = findViewById(R.id.sd_pickupPhoneTV);
        pickupInstrTV = findViewById(R.id.pickupInstrTV);
        sd_dropTimeTV = findViewById(R.id.sd_dropTimeTV);
        sd_dropLocationTV = findViewById(R.id.sd_dropLocationTV);
        sd_dropAddressTV = findViewById(R.id.sd_dropAddressTV);
        sd_destinationPhoneTV = findViewById(R.id.sd_destinationPhoneTV);
        sd_dropInstrTV = findViewById(R.id.sd_dropInstrTV);
        sd_weightTV = findViewById(R.id.sd_weightTV);
        sd_vehiclePrefTV = findViewById(R.id.sd_vehiclePrefTV);
        sd_tripremarksTV = findViewById(R.id.sd_tripremarksTV);

        sd_stretcherCB = findViewById(R.id.sd_stretcherCB);
        sd_doubleStretcherCB = findViewById(R.id.sd_doubleStretcherCB);
        sd_bariatricStretcherCB = findViewById(R.id.sd_bariatricStretcherCB);
        sd_escortCB = findViewById(R.id.sd_escortCB);
        sd_wheelChairCB = findViewById(R.id.sd_wheelChairCB);
        sd_doubleWheelChairCB = findViewById(R.id.sd_doubleWheelChairCB);
        sd_oxygenCB = findViewById(R.id.sd_oxygenCB);

        callAcknowledgeButton = findViewById(R.id.callAcknowledgeButton);
        callCancelButton = findViewById(R.id.callCancelButton);
        callUpdateButton = findViewById(R.id.callUpdateButton);

    }

    private void initActions()
    {

        // Acknowledge and deny share one request method and differ only in the action value sent
        // to the server.
        callAcknowledgeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doGetUpdateCallAckDeny("updateAcknowledge_status");
            }
        });

        callCancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doGetUpdateCallAckDeny("denytrip_status");
            }
        });

        callUpdateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Status 5, 2 or 10 opens the ShowCallUpdateInfo dialog, built with this activity
                // for both arguments. Status 6 asks for drop confirmation. Any other status makes
                // the click do nothing.
                if(schedualObjectDataModel.status.equalsIgnoreCase("5") || schedualObjectDataModel.status.equalsIgnoreCase("2") || schedualObjectDataModel.status.equalsIgnoreCase("10"))
                {
                    ShowCallUpdateInfo showCallUpdateInfo = new ShowCallUpdateInfo(SchedualDetailActivity.this,SchedualDetailActivity.this);
                    showCallUpdateInfo.showDialog();
                }
                else if(schedualObjectDataModel.status.equalsIgnoreCase("6"))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SchedualDetailActivity.this);
                    builder.setMessage("You are going to drop patient at assigned location");
                    builder.setCancelable(false);
                    builder.setPositiveButton("Drop Patient",new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doGetUpdateCallStatus();
                            dialog.cancel();
                        }
                    });
                    // Cancel also finishes the activity, so declining the drop returns to the
                    // previous screen instead of staying on the details.
                    builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            finish();
                        }
                    });
                    AlertDialog cancelAlert = builder.create();
                    // Because both the builder and the dialog are set non-cancelable, back or an
                    // outside touch cannot close it, and one of the two buttons must be chosen.
                    cancelAlert.setCancelable(false);
                    cancelAlert.show();
                }
            }
        });

        // Navigation uses pck_add_withoutroom rather than the displayed pck_add. If no app handles
        // the google.navigation URI, the exception is caught and printed, and nothing else
        // happens.
        sd_clientAddressTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("google.navigation:q=" + schedualObjectDataModel.pck_add_withoutroom));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        sd_clientPhoneTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // ACTION_DIAL only opens the dialer with the number filled in and places no
                    // call. Any failure to start it is ignored without a message.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + schedualObjectDataModel.trip_tel));
                    startActivity(intent);
                } catch (Exception e) {

                }
            }
        });

        sd_dropAddressTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same navigation pattern as the pickup address, using drp_add_withoutroom.
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("google.navigation:q=" + schedualObjectDataModel.drp_add_withoutroom));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        sd_destinationPhoneTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same dialer pattern, using the destination number d_phnum.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + schedualObjectDataModel.d_phnum));
                    startActivity(intent);
                } catch (Exception e) {

                }
            }
        });

        sd_pickupPhoneTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same dialer pattern, using pickup_tel.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + schedualObjectDataModel.pickup_tel));
                    startActivity(intent);
                } catch (Exception e) {

                }
            }
        });
    }

    private void updateView()
    {
        // The leg layout is only ever made visible here, never hidden, so with an empty ccode it
        // keeps the visibility set in the layout file. The same ccode is also shown in the
        // loaded-miles view.
        if(!schedualObjectDataModel.ccode.isEmpty()){
            leg_id_layout.setVisibility(View.VISIBLE);
        }

        sd_appTimeTV.setText(schedualObjectDataModel.org_apptime);
        sd_callIdTV.setText(schedualObjectDataModel.tdid);
        sd_loadedMilesTV.setText(schedualObjectDataModel.ccode);
        sd_tripTypeTV.setText(schedualObjectDataModel.type);
        sd_tripDateTV.setText(schedualObjectDataModel.date);
        sd_clientNameTV.setText(schedualObjectDataModel.trip_user);


        // When wc is "1" (case-insensitive), the pickup time view shows "WC" instead of pck_time.
        if(schedualObjectDataModel.wc.equalsIgnoreCase("1"))
        {
            sd_pickupTimeTV.setText("WC");
        }
        else
        {
            sd_pickupTimeTV.setText(schedualObjectDataModel.pck_time);
        }

        sd_clientLocationTV.setText(schedualObjectDataModel.picklocation);

        sd_clientAddressTV.setText(schedualObjectDataModel.pck_add);
        sd_pickupPhoneTV.setText(schedualObjectDataModel.pickup_tel);
        sd_clientPhoneTV.setText(schedualObjectDataModel.trip_tel);
        pickupInstrTV.setText(schedualObjectDataModel.pickup_instruction);


        // Only the exact string "11:59 PM" (case-insensitive) is replaced by "--". Any other
        // value, including the same time written another way, is shown as it is.
        if(schedualObjectDataModel.drp_time.equalsIgnoreCase("11:59 PM")){
            sd_dropTimeTV.setText("--");
        }
        else{
            sd_dropTimeTV.setText(schedualObjectDataModel.drp_time);
        }

        sd_dropLocationTV.setText(schedualObjectDataModel.droplocation);
        sd_dropAddressTV.setText(schedualObjectDataModel.drp_add);
        sd_destinationPhoneTV.setText(schedualObjectDataModel.d_phnum);
        sd_dropInstrTV.setText(schedualObjectDataModel.destination_instruction);


        sd_weightTV.setText(schedualObjectDataModel.patient_weight);
        sd_vehiclePrefTV.setText(schedualObjectDataModel.v_pref);
        sd_tripremarksTV.setText(schedualObjectDataModel.trip_remarks);

        // Any non-empty string checks the box, whatever its content. Boxes are never unchecked
        // here, so an empty value leaves the layout's default state.
        if(!schedualObjectDataModel.stretcher.isEmpty()){
            sd_stretcherCB.setChecked(true);
        }

        if(!schedualObjectDataModel.dstretcher.isEmpty()){
            sd_doubleStretcherCB.setChecked(true);
        }

        if(!schedualObjectDataModel.bar_stretcher.isEmpty()){
            sd_bariatricStretcherCB.setChecked(true);
        }

        if(!schedualObjectDataModel.escort.isEmpty()){
            sd_escortCB.setChecked(true);
        }

        if(!schedualObjectDataModel.wchair.isEmpty()){
            sd_wheelChairCB.setChecked(true);
        }

        if(!schedualObjectDataModel.dwchair.isEmpty()){
            sd_doubleWheelChairCB.setChecked(true);
        }

        if(!schedualObjectDataModel.oxygen.isEmpty()){
            sd_oxygenCB.setChecked(true);
        }

    }

    private void checkCallStatus()
    {

        // Status 9 hides only the update button and leaves acknowledge and deny as they are.
        if(schedualObjectDataModel.status.equalsIgnoreCase("9")){
            callUpdateButton.setVisibility(View.GONE);
        }
        // These statuses hide acknowledge and deny but keep the update button, matching the
        // statuses the update click handles.
        if(schedualObjectDataModel.status.equalsIgnoreCase("5") || schedualObjectDataModel.status.equalsIgnoreCase("10") || schedualObjectDataModel.status.equalsIgnoreCase("6") || schedualObjectDataModel.status.equalsIgnoreCase("2")){
            callAcknowledgeButton.setVisibility(View.GONE);
            callCancelButton.setVisibility(View.GONE);
        }

        SharedPreferences prefs = getSharedPreferences(
                "com.ellavio.nemt_disptach_hospic", Context.MODE_PRIVATE);

        // A missing key reads as false, so a driver with no stored flag is treated as not clocked
        // in.
        boolean UserClockIn = prefs.getBoolean("UserClockIn", false);

        // This runs after the status checks and hides all three buttons whatever the status. For
        // example, status 6 while not clocked in leaves no buttons.
        if(schedualObjectDataModel.nextDayTrip || !UserClockIn){
            callUpdateButton.setVisibility(View.GONE);
            callAcknowledgeButton.setVisibility(View.GONE);
            callCancelButton.setVisibility(View.GONE);
        }

        // The reminder appears only when the driver is not clocked in and the trip is not a
        // next-day trip, so next-day trips hide the buttons without any message.
        if(UserClockIn==false && schedualObjectDataModel.nextDayTrip == false)
        {
            Toast.makeText(SchedualDetailActivity.this, "You have to ClockIn First, For update call status.", Toast.LENGTH_LONG).show();
        }
    }



    /**
     * Sends the given action with the driver code and trip id. On a "true" reply it closes the
     * activity; otherwise it leaves the screen open with a message.
     */
    public void doGetUpdateCallAckDeny(String action ) {

        asHclient = new AsyncHttpClient();
        UserDataSingleton userDataSingleton = UserDataSingleton.getInstance(this);

        asHclient.setURLEncodingEnabled(false);


        RequestParams params = new RequestParams();
        params.put("action", action);
        params.put("driverID", userDataSingleton.drv_code);
        params.put("tripID", schedualObjectDataModel.tdid);


        // The action, driver code and trip id are joined into the query string without encoding.
        // The same three values are also placed in params.
        String urlAddress = "https://" + userDataSingleton.domain + "/android/driver_schedule.php?action=" + action + "&driverID=" + userDataSingleton.drv_code + "&tripID=" + schedualObjectDataModel.tdid;
        asHclient.get(urlAddress, params, new AsyncHttpResponseHandler() {

            @Override
            public void onRetry(int retryNo) {


            }

            @Override
            public void onStart() {
                // The dialog is shown only when one exists and is not already visible. Storing the
                // shown dialog back into progress lets onFinish dismiss that same instance.
                if (progress != null && !progress.isShowing())
                    progress = ProgressDialog.show(SchedualDetailActivity.this, "Updating List", "Please wait...", true, false);


            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {

            }

            @Override
            public void onFinish() {

                // onFinish dismisses whatever dialog progress holds at that moment.
                if (progress.isShowing())
                    progress.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {

                // On a network or HTTP failure the activity stays open, so the driver can press
                // the button again.
                Toast.makeText(getApplicationContext(),
                        "Internet/Domain Issue.Try Again! ", Toast.LENGTH_LONG).show();
                error.printStackTrace(System.out);

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {

                try {
                    String response = new String(responseBytes, "UTF-8");
                    Log.d("Webservices", response);

                    // The body must be a JSON object with a "status" key. A parse error or a
                    // missing key throws and lands in the catch below, which shows no message.
                    JSONObject responseObj = new JSONObject(response);

                    String status = responseObj.getString("status");

                    // Only "true" (case-insensitive) counts as success. Any other status keeps the
                    // activity open and asks the driver to refresh the list.
                    if (status.equalsIgnoreCase("true")) {


                        Toast.makeText(SchedualDetailActivity.this, "Call status updated.", Toast.LENGTH_LONG).show();
                        finish();

                    } else {

                        Toast.makeText(SchedualDetailActivity.this, "Call status not updated.Kindly go back and refresh call schedule list", Toast.LENGTH_LONG).show();

                    }
                } catch (Exception e) {
                    // Errors are only printed, so the driver gets no feedback on this path.
                    e.printStackTrace();

                }

            }

        });

    }



    /**
     * Reached from the "Drop Patient" confirmation. Sends tripstatus 4 with the device location
     * and local time for the trip in the model.
     */
    public void doGetUpdateCallStatus() {

        asHclient = new AsyncHttpClient();

        GET_CURRENT_LOCATION gps = new GET_CURRENT_LOCATION(SchedualDetailActivity.this);
        try
        {
            // If GET_CURRENT_LOCATION throws, the catch is empty and the request still goes out
            // with the previous Lati and Longi values.
            Lati = String.valueOf(gps.getLatitude());
            Longi = String.valueOf(gps.getLongitude());

        }
        catch (Exception e)
        {
        }

        // HH is the 24-hour clock and the device's default time zone applies, so 2:05:09 in the
        // afternoon is written as 14:05:09.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String cur_tim = dateFormat.format(new Date());


        UserDataSingleton userDataSingleton = UserDataSingleton.getInstance(this);

        asHclient.setURLEncodingEnabled(false);

        RequestParams params = new RequestParams();
        params.put("action", "updateCurrentTrip_Status");
        params.put("driverID", userDataSingleton.drv_code );
        params.put("tripID", schedualObjectDataModel.tdid);
        params.put("lati", Lati);
        params.put("langi", Longi);
        params.put("timestamp", cur_tim );
        params.put("tripstatus", "4");

        // All seven values are concatenated into the query string. Unlike the acknowledge and deny
        // URL, this one is passed through Uri.encode before sending.
        String urlAddress = "https://" +userDataSingleton.domain+"/android/driver_schedule.php?action=updateCurrentTrip_Status&driverID=" +userDataSingleton.drv_code + "&tripID=" +schedualObjectDataModel.tdid+ "&lati=" +Lati+ "&langi=" +Longi+ "&timestamp=" +cur_tim+"&tripstatus=4";
        // Encode only characters outside the URL syntax set (e.g. the space in the timestamp)
        String encodedurl = Uri.encode(urlAddress, "@#&=*+-_.,:!?()/~'%");
        // Because ':' and '/' are in the allowed set, the scheme and path stay intact. Because '%'
        // is allowed, any escapes already in the values are not encoded a second time.
        asHclient.get(encodedurl, params, new AsyncHttpResponseHandler() {

            @Override
            public void onRetry(int retryNo) {


            }

            @Override
            public void onStart() {
                // Same progress handling as in doGetUpdateCallAckDeny, reusing the shared progress
                // field.
                if (progress != null && !progress.isShowing())
                    progress = ProgressDialog.show(SchedualDetailActivity.this, "Updating List", "Please wait...", true, false);


            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {

            }

            @Override
            public void onFinish() {

                if (progress.isShowing())
                    progress.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {

                // A failure leaves the drop unrecorded and the screen open, so the driver can
                // confirm again from the update button.
                Toast.makeText(getApplicationContext(),
                        "Internet/Domain Issue.Try Again! ", Toast.LENGTH_LONG).show();
                error.printStackTrace(System.out);

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {

                try {
                    String response = new String(responseBytes, "UTF-8");
                    Log.d("Webservices", response);

                    JSONObject responseObj = new JSONObject(response);

                    String status = responseObj.getString("status");

                    // A "true" status closes the activity. Any other reply, or a body that fails
                    // to parse, leaves it open with the model unchanged.
                    if (status.equalsIgnoreCase("true")) {


                        Toast.makeText(SchedualDetailActivity.this, "Call status updated.", Toast.LENGTH_LONG).show();
                        finish();

                    } else {

                        Toast.makeText(SchedualDetailActivity.this, "Call status not updated.Kindly go back and refresh call schedule list", Toast.LENGTH_LONG).show();

                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }

            }

        });

    }

}
