/*
 * Shows an alert dialog in which the driver sets a new status for the trip held by
 * CallDetailSingleton, then reports it to the server. showDialog inflates the layout and must run
 * first: initView binds the widgets and picks the visible choices from the trip's status and three
 * flags from UserSessionManager, then initActions attaches listeners to them. The radio group
 * keeps the chosen code in callUpdateStatus, which the acknowledge button sends through
 * doGetUpdateCallStatus, while the no-show button always sends 7. A reply whose JSON status is
 * "true" clears SchedualDetailActivity.CheckCurrentTripstatus and finishes the host activity.
 */
package com.ellavio.nemt_disptach_hospic_premium.Adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.ellavio.nemt_disptach_hospic_premium.Activities.SchedualDetailActivity;
import com.ellavio.nemt_disptach_hospic_premium.Activities.SignatureActivity;
import com.ellavio.nemt_disptach_hospic_premium.DataModels.SchedualListMangerDataModel.SchedualObjectDataModel;
import com.ellavio.nemt_disptach_hospic_premium.R;
import com.ellavio.nemt_disptach_hospic_premium.Services.GET_CURRENT_LOCATION;
import com.ellavio.nemt_disptach_hospic_premium.SingletonClasses.CallDetailSingleton;
import com.ellavio.nemt_disptach_hospic_premium.SingletonClasses.UserDataSingleton;
import com.ellavio.nemt_disptach_hospic_premium.WebserviceManger.AsyncHttpClient;
import com.ellavio.nemt_disptach_hospic_premium.WebserviceManger.AsyncHttpResponseHandler;
import com.ellavio.nemt_disptach_hospic_premium.WebserviceManger.RequestParams;
import com.ellavio.nemt_disptach_hospic_premium.fcm.UserSessionManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ShowCallUpdateInfo {

    /**
     * Last location read, as text, shared by both send methods.
     */
    String Lati,Longi;
    /**
     * Holds the paperwork, belongings and medication check boxes; it is shown only for the picked
     * choice, and only when the questions flag is "1".
     */
    private LinearLayout pickedStatusOptionsLinearLayout;
    private RadioButton radio_arrived, radio_picked, radio_notAtHome, radio_notGoing, radio_tripCancle, radio_trip_noshow;
    private Button callAcknowledgeButton, callCancelButton,callnoshow;

    /**
     * Created anew by each showDialog call, and dismissed by the cancel and no-show buttons and by
     * a successful acknowledge reply.
     */
    public AlertDialog alert;
    private AlertDialog.Builder alerView;
    private View CallStatusView = null;
    private Activity activity;
    /**
     * Set in showDialog and swapped in each onStart for the dialog that ProgressDialog.show
     * returns. onFinish reads it without a null check, so showDialog must run before either send
     * method.
     */
    private ProgressDialog progress;
    private Context context;

    private AsyncHttpClient asHclient = new AsyncHttpClient();
    private CheckBox paperWorkCheckBox, personalBelongingsCheckBox, medicationCheckBox;
    private RadioGroup callStatusRadioGroup;
    private EditText commentsBoxET;

    /**
     * Answers sent as yes or no. They are refreshed from the check boxes only when acknowledge is
     * pressed with code 6; otherwise they keep their last values ("no" at first), which still go
     * into the acknowledge URL.
     */
    private String paperWorkStr = "no", personalBelonggingsStr = "no", mediacationStr = "no";

    private CallDetailSingleton callDetailSingleton = CallDetailSingleton.getInstance();
    /**
     * Taken from the singleton once, when this object is built, so a model the singleton swaps in
     * later is not seen here.
     */
    private SchedualObjectDataModel schedualObjectDataModel = callDetailSingleton.getSchedualObjectDataModel();
    /**
     * Code to send. 10 is also what the arrived choice sets, so for a trip with status "5",
     * pressing acknowledge without touching the radios sends 10.
     */
    private int callUpdateStatus = 10;
    /**
     * Flags read from UserSessionManager in initView; each is compared case-insensitively with
     * "1".
     */
    String questions,noshow;
    UserSessionManager um;
    String onlynoshow="";

    /**
     * The context only supplies the layout inflater. The activity hosts the dialogs, feeds the
     * singletons and the location helper, and is finished after a successful update.
     */
    public ShowCallUpdateInfo(Context context, Activity initialActivity) {
        this.activity = initialActivity;
        this.context = context;
    }


    public void showDialog() {
        // CREATE LAYOUT INFLATER
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // INFLATE YOUR LAYOUT AND PASS NULL AS ROOT VIEWGROUP
        CallStatusView = inflater.inflate(R.layout.call_status_update_alert, null);
        progress = new ProgressDialog(activity);
        // INITIALIZE VIEWS
        initView();
        // SET ALL LISTENERS
        initActions();

        // CREATE ALERT DIALOG AND SET YOUR CUSTOM VIEW
        alerView = new AlertDialog.Builder(activity);
        alerView.setView(CallStatusView);
        alert = alerView.create();
        alert.show();
    }

    /**
     * Reads the flags anew on each call, so changed settings take effect the next time the dialog
     * opens.
     */
    private void initView() {
        um=new UserSessionManager();
        questions=um.getmsg(activity,"questions");
        noshow=um.getmsg(activity,"noshow");
        onlynoshow=um.getmsg(activity,"onlynoshow");

        pickedStatusOptionsLinearLayout = CallStatusView.findViewById(R.id.pickedStatusOptionsLinearLayout);

        callStatusRadioGroup = CallStatusView.findViewById(R.id.callStatusRadioGroup);
        radio_arrived = CallStatusView.findViewById(R.id.radio_arrived);
        radio_picked = CallStatusView.findViewById(R.id.radio_picked);
        radio_trip_noshow = CallStatusView.findViewById(R.id.radio_trip_noshow);
        radio_notAtHome = CallStatusView.findViewById(R.id.radio_notAtHome);
        radio_notGoing = CallStatusView.findViewById(R.id.radio_notGoing);
        radio_tripCancle = CallStatusView.findViewById(R.id.radio_tripCancle);

        commentsBoxET = CallStatusView.findViewById(R.id.commentsBoxET);
        paperWorkCheckBox = CallStatusView.findViewById(R.id.paperWorkCheckBox);
        personalBelongingsCheckBox = CallStatusView.findViewById(R.id.personalBelongingsCheckBox);
        medicationCheckBox = CallStatusView.findViewById(R.id.medicationCheckBox);
        callAcknowledgeButton = CallStatusView.findViewById(R.id.callAcknowledgeButton);
        callCancelButton = CallStatusView.findViewById(R.id.callCancelButton);
        callnoshow= CallStatusView.findViewById(R.id.callnoshow);


        Log.i("SignatureValue :"," "+schedualObjectDataModel.picksignature);


        // Status "5" offers only the arrived choice. Any other status offers picked, the four
        // other outcomes only when noshow is "1" (otherwise they stay as the layout has them), and
        // the separate no-show button according to onlynoshow.
        if (schedualObjectDataModel.status.equalsIgnoreCase("5")) {
            radio_arrived.setVisibility(View.VISIBLE);
            radio_picked.setVisibility(View.GONE);
            radio_trip_noshow.setVisibility(View.GONE);
            radio_notAtHome.setVisibility(View.GONE);
            radio_notGoing.setVisibility(View.GONE);
            radio_tripCancle.setVisibility(View.GONE);
        } else {
            radio_arrived.setVisibility(View.GONE);
            radio_picked.setVisibility(View.VISIBLE);
            if(noshow.equalsIgnoreCase("1")){

                radio_trip_noshow.setVisibility(View.VISIBLE);
                radio_notAtHome.setVisibility(View.VISIBLE);
                radio_notGoing.setVisibility(View.VISIBLE);
                radio_tripCancle.setVisibility(View.VISIBLE);
            }
                if(onlynoshow.equalsIgnoreCase("1")){
                callnoshow.setVisibility(View.VISIBLE);
            }else {
                callnoshow.setVisibility(View.GONE);
            }

        }


        // Status "10" preselects picked. The listener is not attached until initActions, so
        // setChecked triggers nothing here and callUpdateStatus must be set to 6 by hand.
        if(schedualObjectDataModel.status.equalsIgnoreCase("10")){

            radio_arrived.setEnabled(false);
            radio_picked.setChecked(true);
            callUpdateStatus = 6;
            if(questions.equalsIgnoreCase("1")){
                pickedStatusOptionsLinearLayout.setVisibility(View.VISIBLE);
            }else{
                pickedStatusOptionsLinearLayout.setVisibility(View.GONE);
            }

        }else{
            pickedStatusOptionsLinearLayout.setVisibility(View.GONE);
        }


    }

    private void initActions() {
        // Codes per choice: arrived 10, picked 6, not at home, not going and cancel all 3, no-show
        // 7; an id outside these leaves the code unchanged. Only picked can show the options panel
        // (when questions is "1") and only arrived hides it; the others leave it as it was.
        callStatusRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radio_arrived:
                        pickedStatusOptionsLinearLayout.setVisibility(View.GONE);
                        callUpdateStatus = 10;
                        break;
                    case R.id.radio_picked:
                        if(questions.equalsIgnoreCase("1")){
                            pickedStatusOptionsLinearLayout.setVisibility(View.VISIBLE);
                        }else{
                            pickedStatusOptionsLinearLayout.setVisibility(View.GONE);
                        }

                        callUpdateStatus = 6;
                        break;
                    case R.id.radio_notAtHome:
                        callUpdateStatus = 3;
                        break;
                    case R.id.radio_notGoing:
                        callUpdateStatus = 3;
                        break;
                    case R.id.radio_tripCancle:
                        callUpdateStatus = 3;
                        break;
                    case R.id.radio_trip_noshow:
                        callUpdateStatus = 7;
                        break;
                    default:
                        break;
                }
            }
        });

        callAcknowledgeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check boxes are read only for code 6, matching the extra params
                // doGetUpdateCallStatus adds only for that code.
                if (callUpdateStatus == 6) {
                    if (paperWorkCheckBox.isChecked()) {
                        paperWorkStr = "yes";
                    } else {
                        paperWorkStr = "no";
                    }
                    if (personalBelongingsCheckBox.isChecked()) {
                        personalBelonggingsStr = "yes";
                    } else {
                        personalBelonggingsStr = "no";
                    }
                    if (medicationCheckBox.isChecked()) {
                        mediacationStr = "yes";
                    } else {
                        mediacationStr = "no";
                    }
                }

                doGetUpdateCallStatus();

            }
        });

        callCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog without sending anything.
                alert.dismiss();
            }
        });

        callnoshow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comment text is read while the request is built, before the dialog closes.
                // The dialog does not wait for the reply; a later success finishes the activity.
                doGetUpdateCallStatusNoShow();
                alert.dismiss();

            }
        });

    }


    /**
     * Builds the request from the current choice, comment, location and device time, sends it as a
     * GET, and handles the JSON reply, opening SignatureActivity for code 6 where picksignature
     * calls for it.
     */
    public void doGetUpdateCallStatus() {
        asHclient = new AsyncHttpClient();
        GET_CURRENT_LOCATION gps = new GET_CURRENT_LOCATION(activity);

        // Location errors are swallowed so the update still goes out. Lati and Longi then keep
        // what they held before, and on a first failure the URL carries the text null.
        try {
            Lati = String.valueOf(gps.getLatitude());
            Longi = String.valueOf(gps.getLongitude());

        } catch (Exception e) {
        }
        // Device local time. The space in the pattern becomes %20 when the URL is encoded, while
        // the colons are kept.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dates = dateFormat.format(new Date());
        UserDataSingleton uds = UserDataSingleton.getInstance(activity);
        // The URL below is percent-encoded by hand, so the client's own URL encoding is switched
        // off.
        asHclient.setURLEncodingEnabled(false);
        RequestParams params = new RequestParams();
        params.put("action", "updateCurrentTrip_Status");
        params.put("driverID", uds.drv_code);
        params.put("tripID", schedualObjectDataModel.tdid);
        params.put("tripstatus", callUpdateStatus);
        params.put("comments", commentsBoxET.getText().toString());
        params.put("lati", Lati);
        params.put("langi", Longi);
        params.put("timestamp", dates);
        // The three answers go into params only for code 6, but into the URL for every code.
        if (callUpdateStatus == 6) {
            params.put("paperwork", paperWorkStr);
            params.put("personal_belonging", personalBelonggingsStr);
            params.put("medication", mediacationStr);

        }

        // Example: a comment of a&b c becomes a%26b%20c here, so its ampersand cannot start a new
        // query field. Driver code, trip id, location and the answers are inserted as they are.
        String urlAddress = "https://" + uds.domain + "/android/driver_schedule.php?action=updateCurrentTrip_Status&driverID="
                + uds.drv_code + "&tripID=" + schedualObjectDataModel.tdid + "&tripstatus=" + callUpdateStatus +
                "&comments=" + Uri.encode(commentsBoxET.getText().toString()) + "&paperwork=" + paperWorkStr + "&lati="
                + Lati + "&langi=" + Longi + "&timestamp=" + dates + "&personal_belonging=" + personalBelonggingsStr
                + "&medication=" + mediacationStr;

        // Percent-encodes everything except the listed characters. The comment is encoded on its
        // own first, and '%' is kept, so its escapes stay as they are.
        String url = Uri.encode(urlAddress, "@#&=*+-_.,:!?()/~'%");
        asHclient.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // The ProgressDialog built in showDialog is never shown; it only lets this check
                // pass. It is then replaced by a new non-cancelable dialog, which onFinish later
                // dismisses.
                if (progress != null && !progress.isShowing())
                    progress = ProgressDialog.show(activity, "Updating List", "Please wait...", true, false);
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] response) {
                try {
                    // The body must be UTF-8 JSON with a status field. A parse error or missing
                    // key is only printed, leaving the dialog open with no message.
                    String s = new String(response, "UTF-8");
                    Log.d("Webservices", s);
                    JSONObject jsobj = new JSONObject(s);
                    String status = jsobj.getString("status");
                    // Compared case-insensitively, so "TRUE" also counts as success.
                    if (status.equalsIgnoreCase("true")) {
                        SchedualDetailActivity.CheckCurrentTripstatus = false;
                        Toast.makeText(activity, "Call status updated.", Toast.LENGTH_LONG).show();
                        alert.dismiss();
                        // For code 6, picksignature decides the signature step: "no" skips it,
                        // while "yes" or any other value opens SignatureActivity with the driver,
                        // domain and trip. The host activity is finished in every success case,
                        // after the intent is started.
                        if (callUpdateStatus == 6) {

                            if(schedualObjectDataModel.picksignature.equalsIgnoreCase("yes")){
                                Intent intent = new Intent(activity,SignatureActivity.class);
                                intent.putExtra("DriverId",uds.drv_code);
                                intent.putExtra("DomainUrl",uds.domain);
                                intent.putExtra("TripId",schedualObjectDataModel.tdid);
                                activity.startActivity(intent);

                            } else if(schedualObjectDataModel.picksignature.equalsIgnoreCase("no")){
                                activity.finish();
                            }else
                            {
                                Intent intent = new Intent(activity,SignatureActivity.class);
                                intent.putExtra("DriverId",uds.drv_code);
                                intent.putExtra("DomainUrl",uds.domain);
                                intent.putExtra("TripId",schedualObjectDataModel.tdid);
                                activity.startActivity(intent);

                            }

                        }

                        activity.finish();

                    } else {
                        // Any status other than "true" leaves the dialog open, with its choices
                        // intact, for another attempt.
                        Toast.makeText(activity, "Call status not updated.Kindly go back and refresh call schedule list", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception jsonEx) {
                    jsonEx.printStackTrace();
                }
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
            public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody, Throwable error) {
                // A failure shows a fixed message, and the dialog stays open.
                Toast.makeText(activity.getApplicationContext(), "Internet/Domain Issue.Try Again! ", Toast.LENGTH_LONG).show();
                error.printStackTrace(System.out);
            }
        });

    }

    /**
     * No-show variant. Both params and the URL send status "7", whatever radio is checked.
     */
    public void doGetUpdateCallStatusNoShow() {
        // Same request as doGetUpdateCallStatus, with these differences: the comment is trimmed,
        // the three answers are never sent, and success neither dismisses the dialog nor offers
        // the signature step.
        asHclient = new AsyncHttpClient();
        GET_CURRENT_LOCATION gps = new GET_CURRENT_LOCATION(activity);

        try {
            Lati = String.valueOf(gps.getLatitude());
            Longi = String.valueOf(gps.getLongitude());

        } catch (Exception e) {
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dates = dateFormat.format(new Date());
        UserDataSingleton uds = UserDataSingleton.getInstance(activity);
        asHclient.setURLEncodingEnabled(false);
        RequestParams params = new RequestParams();
        params.put("action", "updateCurrentTrip_Status");
        params.put("driverID", uds.drv_code);
        params.put("tripID", schedualObjectDataModel.tdid);
        params.put("tripstatus", "7");
        params.put("lati", Lati);
        params.put("langi", Longi);
        params.put("timestamp", dates);
        // Trimmed here and in the URL, so a comment of only spaces is sent empty.
        params.put("comments", commentsBoxET.getText().toString().trim());

        String urlAddress = "https://" + uds.domain + "/android/driver_schedule.php?action=updateCurrentTrip_Status&driverID="
                + uds.drv_code + "&tripID=" + schedualObjectDataModel.tdid + "&tripstatus=7" +
                "&comments=" + Uri.encode(commentsBoxET.getText().toString().trim()) + "&lati=" + Lati + "&langi=" + Longi + "&timestamp=" + dates;

        String url = Uri.encode(urlAddress, "@#&=*+-_.,:!?()/~'%");
        asHclient.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                if (progress != null && !progress.isShowing())
                    progress = ProgressDialog.show(activity, "Updating List", "Please wait...", true, false);
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] response) {
                try {
                    String s = new String(response, "UTF-8");
                    Log.d("Webservices", s);
                    JSONObject jsobj = new JSONObject(s);
                    String status = jsobj.getString("status");
                    // Success only finishes the activity; the no-show button has already dismissed
                    // the dialog.
                    if (status.equalsIgnoreCase("true")) {
                        SchedualDetailActivity.CheckCurrentTripstatus = false;
                        Toast.makeText(activity, "Call status updated.", Toast.LENGTH_LONG).show();

                        activity.finish();

                    } else {
                        Toast.makeText(activity, "Call status not updated.Kindly go back and refresh call schedule list", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception jsonEx) {
                    jsonEx.printStackTrace();
                }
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
            public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody, Throwable error) {
                // Unlike doGetUpdateCallStatus, shows the error's own message; a null message
                // appears as the text null.
                Toast.makeText(activity.getApplicationContext(), " " + error.getMessage(), Toast.LENGTH_LONG).show();
                error.printStackTrace(System.out);
            }
        });

    }

}
