/*
 * Shows a driver's home screen with a chat list for messages to and from dispatch, and a clock-in
 * control with a running elapsed-time display. Clock state lives in a private SharedPreferences
 * file under the keys UserClockIn and UserClockInTime. The button, the one-second timer, the
 * message poll and the clock-in and clock-out requests all read or write that state. onCreateView
 * builds the views, wires the buttons, fetches messages once and starts two Handler loops.
 * onResume and onPause decide whether the loops do work, and onDestroyView and onDestroy stop
 * them; each server call is a GET whose JSON reply updates the preferences and views on success.
 */
package com.ellavio.nemt_disptach_hospic_premium.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ellavio.nemt_disptach_hospic_premium.R;
import com.ellavio.nemt_disptach_hospic_premium.SingletonClasses.UserDataSingleton;
import com.ellavio.nemt_disptach_hospic_premium.WebserviceManger.AsyncHttpClient;
import com.ellavio.nemt_disptach_hospic_premium.WebserviceManger.AsyncHttpResponseHandler;
import com.ellavio.nemt_disptach_hospic_premium.WebserviceManger.RequestParams;
import com.ellavio.nemt_disptach_hospic_premium.fcm.UserSessionManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.Header;
import org.json.JSONObject;

public class HomeScreenFragment extends Fragment {

    private TextView checkInTimeTV;
    private TextView currentCheckInTimeTV;
    private TextView userFullNameTV;
    private View  adminChatView;
    private EditText userEnterdMessageTV;
    private ImageButton messageSendButton;
    private ImageButton checkInCheckOutButton;
    private LinearLayout chatMessagesLinearLayout;

    private ProgressDialog progress;
    /**
     * Formats the elapsed clock-in time; because the pattern uses HH, an elapsed time of 24 hours
     * or more wraps, so 25 hours shows as 01:00:00.
     */
    private final SimpleDateFormat _sdfWatchTime = new SimpleDateFormat("HH:mm:ss");

    /**
     * Both handlers are bound to the looper of the thread that constructs the fragment, so their
     * runnables run on that thread.
     */
    Handler handlerForAdminMessages = new Handler();
    Handler handlerForCheckInTimer = new Handler();
    /**
     * Set in onResume and cleared in onPause; it starts false, so ticks that fire before the first
     * onResume do nothing.
     */
    private boolean handelrCheck=false;
    /**
     * Each request method replaces this with a new client, so it holds the client of the most
     * recent request.
     */
    private AsyncHttpClient asHclient = new AsyncHttpClient();
    UserSessionManager us;
    String hidepaysummary = "";

    LinearLayout clockinvalue_layout, clockinbuttonvalue_layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The admin bubble below is inflated with no message text set; initView adds it as the
        // first row of the chat list before any message arrives.
        View v = inflater.inflate(R.layout.fragment_home_screen, container, false);
        adminChatView = inflater.inflate(R.layout.infalte_send_message_admin_layout,container,false);
        us = new UserSessionManager();
        hidepaysummary = us.getmsg(getActivity(), "hidepaysummary");
        initView(v);
        initActions();
        // Fetches messages right away, since the loop started next waits 30 seconds before its
        // first fetch; on first display onResume fetches again, so two requests go out close
        // together.
        doGetReciveMsg();
        loopForUpdateMessages();

        return v;
    }

    private void initView(View v){
        clockinbuttonvalue_layout = v.findViewById(R.id.clockinbuttonvalue_layout);
        clockinvalue_layout = v.findViewById(R.id.clockinvalue_layout);
        userFullNameTV = v.findViewById(R.id.userFullNameTV);
        checkInTimeTV = v.findViewById(R.id.checkInTimeTV);
        currentCheckInTimeTV = v.findViewById(R.id.currentCheckInTimeTV);

        userEnterdMessageTV = v.findViewById(R.id.userEnterdMessageTV);
        messageSendButton = v.findViewById(R.id.messageSendButton);
        checkInCheckOutButton = v.findViewById(R.id.checkInCheckOutButton);
        chatMessagesLinearLayout = v.findViewById(R.id.chatMessagesLinearLayout);
        chatMessagesLinearLayout.addView(adminChatView);

        // Only the value "1", in any letter case, hides the clock-in time and button rows; an
        // empty or any other value shows them.
        if(hidepaysummary.equalsIgnoreCase("1")){
            clockinvalue_layout.setVisibility(View.GONE);
            clockinbuttonvalue_layout.setVisibility(View.GONE);
        }else{
            clockinvalue_layout.setVisibility(View.VISIBLE);
            clockinbuttonvalue_layout.setVisibility(View.VISIBLE);
        }

        // The image and label show the action the next press takes: when not clocked in the label
        // reads Clock In with the clock_out image, and the reverse when clocked in. The poll and
        // the clock requests set the same pairs.
        boolean userClockIn = getActivity().getSharedPreferences("com.ellavio.nemt_disptach_hospic",Context.MODE_PRIVATE).getBoolean("UserClockIn", false);
        if(!userClockIn){
            checkInCheckOutButton.setImageResource(R.drawable.clock_out);
            checkInTimeTV.setText("Clock In");
        }else{
            checkInCheckOutButton.setImageResource(R.drawable.clock_in);
            checkInTimeTV.setText("Clock Out");
        }

        // The font is loaded from the app's assets each time the view is created and is applied
        // only to the running timer text.
        Typeface face = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/TickingTimebombBB_ital.ttf");
        currentCheckInTimeTV.setTypeface(face);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the name is refreshed from the singleton's fname and lname
        // whenever the fragment becomes visible again; a null field shows as the text null.
        UserDataSingleton singleton = UserDataSingleton.getInstance(getActivity());
        userFullNameTV.setText(singleton.fname+" "+singleton.lname);

    }


    @Override
    public void onResume() {
        super.onResume();

         // Fetches right away on resume rather than waiting up to 30 seconds for the next loop
         // tick.
         doGetReciveMsg();
        handelrCheck = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        handelrCheck = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView starts both loops again with the new view.
        handlerForAdminMessages.removeCallbacksAndMessages(null);
        handlerForCheckInTimer.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // onDestroyView has removed the loops' queued callbacks; with the handlers nulled, neither
        // loop in loopForUpdateMessages posts again.
        handlerForAdminMessages =null;
        handlerForCheckInTimer=null;
    }


    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
    }




    /**
     * Needs both handler fields set, as they are from construction until onDestroy; a call after
     * onDestroy throws a NullPointerException that the catch blocks only print.
     */
    public void loopForUpdateMessages() {
        try {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    if(handelrCheck){

                        doGetReciveMsg();

                    }
                    if(handlerForAdminMessages != null) {
                        // The runnable posts itself again every 30 seconds while the handler field
                        // is set. onDestroyView removes it and onDestroy nulls the field, which
                        // ends the chain. handelrCheck only skips the request while the fragment is
                        // paused; the loop keeps running.
                        handlerForAdminMessages.postDelayed(this, 30000);
                    }
                }
            };
            // The first run comes 30 seconds after onCreateView, which has already fetched once.
            handlerForAdminMessages.postDelayed(runnable, 30000);
        }catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    if(handelrCheck){
                        // The preferences are read on each tick, so a clock-in or clock-out stored
                        // by any request shows within about a second.
                        updateCheckInTime();
                    }
                    if(handlerForCheckInTimer != null) {
                        // One-second tick for the clock-in timer. It stops the same way as the
                        // message loop.
                        handlerForCheckInTimer.postDelayed(this, 1000);
                    }
                }
            };
            handlerForCheckInTimer.postDelayed(runnable, 1000);
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void updateCheckInTime(){

        // user check in time
        try {
            // UserClockInTime defaults to 0 when never written. The text is set only while
            // UserClockIn is true, and both places here that set the flag to true store the time
            // in the same commit, so the default is not what gets shown.
            boolean userClockIn = getActivity().getSharedPreferences("com.ellavio.nemt_disptach_hospic",Context.MODE_PRIVATE).getBoolean("UserClockIn", false);
            SharedPreferences userCheckInData = getActivity().getSharedPreferences("com.ellavio.nemt_disptach_hospic",Context.MODE_PRIVATE);
            long mills = userCheckInData.getLong("UserClockInTime", 0);
            Date date = new Date();
            // Milliseconds since the stored clock-in instant, using the device clock for both
            // ends.
            long currentTime = date.getTime() - mills;
            Calendar mCalendar = Calendar.getInstance();
            TimeZone mTimeZone = mCalendar.getTimeZone();
            int mGMTOffset = mTimeZone.getOffset(currentTime);
            // The elapsed milliseconds are formatted as if they were a clock time, and the
            // formatter uses the local zone, so the zone's offset at that instant is taken off first. For
            // example, 90,000 ms elapsed in a zone at UTC+5 is 90,000 - 18,000,000 ms, which
            // formats as 00:01:30 rather than 05:01:30.
            currentTime = currentTime - mGMTOffset;
            // When clocked out the text is left as it was, so the last elapsed time stays on
            // screen until the next clock-in.
            if(userClockIn){
                currentCheckInTimeTV.setText(_sdfWatchTime.format(new Date(currentTime)));
            }
        }catch (Exception e){
            // Any exception, such as getActivity returning null after the fragment is detached, is
            // printed and that tick is skipped.
            e.printStackTrace();
        }
    }

    // init onclick actions
    private void initActions(){


        messageSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               sendMessage();
            }
        });

        checkInCheckOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice follows the stored flag at press time, not the label, so a state
                // change applied by the message poll decides which request is sent.
                boolean userClockIn = getActivity().getSharedPreferences("com.ellavio.nemt_disptach_hospic",Context.MODE_PRIVATE).getBoolean("UserClockIn", false);
                if(!userClockIn){
                    doGetClockIn();
                }else{
                   doGetClockOut();

                }
            }
        });

    }

    private void sendMessage(){
        String message = userEnterdMessageTV.getText().toString();
        // Empty text sends nothing; text made only of spaces is not empty and is sent.
        if(!message.isEmpty()) {
            doGetSendSms(message);
        }
    }

    public void updateSendSms(){

        // Called after the server accepts a message; it reads the input field again at this moment
        // to build the user bubble, then clears the field.
        String message = userEnterdMessageTV.getText().toString();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the root's XML layout parameters are dropped and addView
        // gives the row the LinearLayout's default parameters.
        View userChatView = inflater.inflate(R.layout.infalte_send_message_user_layout,null);
        TextView userMessage = userChatView.findViewById(R.id.userMessageTV);
        userMessage.setText(message);
        chatMessagesLinearLayout.addView(userChatView);
        userEnterdMessageTV.setText("");
    }

    /**
     * Appends one admin bubble per call, so rows build up for the life of the view; the message
     * scrolls inside its own TextView.
     */
    public void updateRecivedMsg(String message){

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View adminChatView = inflater.inflate(R.layout.infalte_send_message_admin_layout,null);

        TextView tv = adminChatView.findViewById(R.id.adminMessageTV);
        tv.setText(message);
        tv.setMovementMethod(new ScrollingMovementMethod());

        chatMessagesLinearLayout.addView(adminChatView);
    }

    public  void  doGetSendSms( final String message) {
        asHclient = new AsyncHttpClient();
        UserDataSingleton singleton = UserDataSingleton.getInstance(getActivity());
        asHclient.setURLEncodingEnabled(false);
        RequestParams params = new RequestParams();
        // The driver code and message go into the params and also into the URL's query string
        // below.
        params.put("driverMessage",message);
        params.put("driverID",singleton.drv_code);
        // the message is encoded on its own so '&', '=' or '#' in it stay part of the value
        String URL = "https://"+singleton.domain+"/android/driver_message.php?driverID="+singleton.drv_code+"&driverMessage="+Uri.encode(message);
        // This pass percent-encodes anything outside letters, digits and the listed characters,
        // such as spaces in the domain or driver code. '%' is in the list, so escapes from the
        // first pass survive: a message of "a b&c" becomes a%20b%26c and this pass leaves it
        // unchanged.
        URL = Uri.encode(URL,"@#&=*+-_.,:!?()/~'%");
        asHclient.get(URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {

                progress = new ProgressDialog(getActivity());
                if (progress != null) {
                    if (!progress.isShowing()) {
                        // Shown with cancelable false, so the dialog stays until onFinish
                        // dismisses it.
                        progress = ProgressDialog.show(getActivity(), "Updating List", "Please wait...", true, false);
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = new String(responseBody, "UTF-8");
                    Log.d("Webservices", response);
                    JSONObject object = new JSONObject(response);
                    String status = object.getString("status");
                    // Only a status of "true", in any letter case, adds the user bubble and clears
                    // the input; any other status keeps the text for another try and shows a
                    // toast.
                    if(status.equalsIgnoreCase("true")){
                        updateSendSms();
                    }else{
                        Toast.makeText(HomeScreenFragment.this.getActivity(), "Message not sent.Try again!",  Toast.LENGTH_LONG).show();

                    }

                } catch (Exception ex) {
                    // A body that is not JSON or has no status lands here and is only printed,
                    // with no toast.
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), "Internet/Domain Issue.Try Again! ", Toast.LENGTH_LONG).show();
                }
                error.printStackTrace(System.out);
            }

            @Override
            public void onFinish() {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    public  void  doGetReciveMsg() {
        asHclient = new AsyncHttpClient();

        UserDataSingleton singleton = UserDataSingleton.getInstance(getActivity());

        asHclient.setURLEncodingEnabled(false);
        RequestParams params = new RequestParams();
        params.put("action", "GetMessages");
        params.put("driverID",singleton.drv_code);
        String URL = "https://"+singleton.domain+"/android/driver_schedule.php?action=GetMessages&driverID="+singleton.drv_code;
        asHclient.get(URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // Read before the reply is parsed so the clockstatus branch below can tell
                    // whether local state already matches the server.
                    boolean userClockIn = getActivity().getSharedPreferences("com.ellavio.nemt_disptach_hospic",Context.MODE_PRIVATE).getBoolean("UserClockIn", false);
                    String response = new String(responseBody, "UTF-8");
                    Log.d("Webservices", response);
                    JSONObject object = new JSONObject(response);
                    String status = object.getString("status");
                    // getString throws if the key is absent, which skips both the message display
                    // and the clock update below.
                    String clockstatus = object.getString("clockstatus");

                    // Incoming messages come from the session store under gcmmsg, not from this
                    // reply; the poll only triggers their display.
                    String gcmMessage = us.getmsg(getActivity(), "gcmmsg");

                    if (!gcmMessage.isEmpty()) {

                        // Messages are joined with '^', escaped here because split takes a regex.
                        // "Hi^Pick up at 3" gives two bubbles, and split drops trailing empty
                        // pieces, so "Hi^" gives one.
                        List<String> messages = Arrays.asList(gcmMessage.split("\\^"));

                        for (int i = 0; i <  messages.size(); i++) {
                            updateRecivedMsg(messages.get(i));
                        }
                        // Cleared after display so the next poll does not show the same messages
                        // again.
                        us.setmsg(getActivity(), "gcmmsg", "");
                    }
                    // A clockstatus other than in or out, in any letter case, leaves the stored
                    // state and views unchanged.
                    if(clockstatus.equalsIgnoreCase("in")){
                        // The start time is stamped with the device's current time only on a
                        // change from clocked out to in; if already clocked in, the earlier time
                        // is kept so the timer keeps counting from it.
                        if(!userClockIn){
                            SharedPreferences.Editor editor = getActivity().getSharedPreferences("com.ellavio.nemt_disptach_hospic",Context.MODE_PRIVATE).edit();
                            editor.putBoolean("UserClockIn",true);
                            editor.putLong("UserClockInTime", new Date().getTime());
                            editor.commit();
                            checkInCheckOutButton.setImageResource(R.drawable.clock_in);
                            checkInTimeTV.setText("Clock Out");
                        }
                    }else if(clockstatus.equalsIgnoreCase("out")){

                        // Writes the flag and resets the views on every poll that reports out,
                        // even when already clocked out; UserClockInTime is left as it was.
                        SharedPreferences.Editor editor = getActivity().getSharedPreferences("com.ellavio.nemt_disptach_hospic",Context.MODE_PRIVATE).edit();
                        editor.putBoolean("UserClockIn",false);
                        editor.commit();

                      checkInCheckOutButton.setImageResource(R.drawable.clock_out);
                     checkInTimeTV.setText("Clock In");
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), "Internet/Domain Issue.Try Again! Cant recive Message ", Toast.LENGTH_LONG).show();
                }
                error.printStackTrace(System.out);
            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }


    /**
     * The flag and start time are stored only when the reply's status is "true", so a failed or
     * refused request leaves the button and timer unchanged.
     */
    public  void  doGetClockIn() {
        asHclient = new AsyncHttpClient();
        UserDataSingleton singleton = UserDataSingleton.getInstance(getActivity());
        asHclient.setURLEncodingEnabled(false);
        RequestParams params = new RequestParams();
        params.put("action","clockin");
        params.put("driverID",singleton.drv_code);
        String URL = "https://"+singleton.domain+"/android/driver_login.php?action=clockin&driverID="+singleton.drv_code;
        asHclient.get(URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {


                // Unlike the send-message dialog this one is cancelable, so the user can dismiss
                // it while the request runs.
                progress = ProgressDialog.show(HomeScreenFragment.this.getActivity(), "Clock In",
                        "Please wait...", true,true);

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = new String(responseBody, "UTF-8");
                    Log.d("Webservices", response);
                    JSONObject object = new JSONObject(response);
                    String clockstatus = object.getString("status");

                    if(clockstatus.equalsIgnoreCase("true")){
                        // clockin saving list
                        SharedPreferences.Editor editor = getActivity().getSharedPreferences("com.ellavio.nemt_disptach_hospic",Context.MODE_PRIVATE).edit();
                        editor.putBoolean("UserClockIn",true);
                        // The start time is the device time when the reply arrives, and
                        // updateCheckInTime measures elapsed time from it on each tick.
                        editor.putLong("UserClockInTime", new Date().getTime());
                        // commit writes to storage before returning, and the flag and time go in
                        // together so the timer never sees one without the other.
                        editor.commit();

                        checkInCheckOutButton.setImageResource(R.drawable.clock_in);
                        checkInTimeTV.setText("Clock Out");

                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), "Internet/Domain Issue.Try Again! Cant recive Message ", Toast.LENGTH_LONG).show();
                }
                error.printStackTrace(System.out);
            }

            @Override
            public void onFinish() {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    /**
     * Works like doGetClockIn for clocking out; on a "true" status only the flag is cleared, and
     * the stored start time stays until the next clock-in overwrites it.
     */
    public  void  doGetClockOut() {
        asHclient = new AsyncHttpClient();
        UserDataSingleton singleton = UserDataSingleton.getInstance(getActivity());
        asHclient.setURLEncodingEnabled(false);
        RequestParams params = new RequestParams();
        params.put("action","clockout");
        params.put("driverID",singleton.drv_code);
        String URL = "https://"+singleton.domain+"/android/driver_login.php?action=clockout&driverID="+singleton.drv_code;
        asHclient.get(URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {


                progress = ProgressDialog.show(HomeScreenFragment.this.getActivity(), "Clock Out",
                        "Please wait...", true,true);

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = new String(responseBody, "UTF-8");
                    Log.d("Webservices", response);
                    JSONObject object = new JSONObject(response);
                    String clockstatus = object.getString("status");

                    if(clockstatus.equalsIgnoreCase("true")){
                        SharedPreferences.Editor editor = getActivity().getSharedPreferences("com.ellavio.nemt_disptach_hospic",Context.MODE_PRIVATE).edit();
                        editor.putBoolean("UserClockIn",false);
                        editor.commit();

                        // Restores the clocked-out pair, Clock In with the clock_out image,
                        // matching what initView shows when the flag is false.
                        checkInCheckOutButton.setImageResource(R.drawable.clock_out);
                        checkInTimeTV.setText("Clock In");

                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), "Internet/Domain Issue.Try Again! Cant recive Message ", Toast.LENGTH_LONG).show();
                }
                error.printStackTrace(System.out);
            }

            @Override
            public void onFinish() {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }


}
