/*
 * Runs the driver sign-in screen. On creation it requests a Firebase messaging token, asks for
 * runtime permissions on API 23 and up, and wires the views. Login takes two presses of the login
 * button: the first reads the fields, saves or clears the remembered credentials and fetches the
 * vehicle list from the typed domain; after a vehicle is picked in the dialog, the next press
 * sends the login request. A successful login stores the returned settings and driver details,
 * opens MainFragmentActivity, finishes this screen and sends the token to the backend. The fields
 * vehicalListUpdated and selectVehical carry the state between the two presses.
 */
package com.ellavio.nemt_disptach_hospic_premium.Activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.ellavio.nemt_disptach_hospic_premium.DataModels.VehicleObjectDataModel;
import com.ellavio.nemt_disptach_hospic_premium.R;
import com.ellavio.nemt_disptach_hospic_premium.SingletonClasses.UserDataSingleton;
import com.ellavio.nemt_disptach_hospic_premium.WebserviceManger.AsyncHttpClient;
import com.ellavio.nemt_disptach_hospic_premium.WebserviceManger.AsyncHttpResponseHandler;
import com.ellavio.nemt_disptach_hospic_premium.WebserviceManger.RequestParams;
import com.ellavio.nemt_disptach_hospic_premium.fcm.UserSessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {


    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST = 100;
    private CheckBox rememberMeCheckButton;
    private Button loginButton, hybridWebLinkButton;
    private Button userVehicalET;
    private EditText userNameET, userPasswordET, userDomainET;
    private ProgressDialog progress;
    /**
     * Labels shown in the vehicle picker, in the same index order as vehicleObjectDataModelList;
     * null until the first vehicle response is parsed.
     */
    private CharSequence[] vehicleStringList;
    /**
     * Set to true only after every vehicle row has been parsed. Together with selectVehical it
     * decides which step the login button runs.
     */
    private Boolean vehicalListUpdated = false;
    /**
     * Parsed vehicles; a picker index stored in selectVehical is used directly as an index into
     * this list.
     */
    private List<VehicleObjectDataModel> vehicleObjectDataModelList = new ArrayList<>();
    /**
     * -1 means no vehicle has been picked yet; otherwise it holds the index of the dialog item the
     * user tapped.
     */
    private int selectVehical = -1;
    /**
     * phoneIMINum is filled in onResume and stays "" if phone-state permission was never granted;
     * the other three hold the trimmed field values read by updateStrings or restored from
     * preferences.
     */
    private String userNameStr = "", userPasswordStr = "", userDomainStr = "", phoneIMINum = "";
    /**
     * Filled asynchronously by a Firebase callback, so it can still be null when a login response
     * arrives.
     */
    String FCMToken;
    /**
     * Replaced with a new client by each request method before it is used.
     */
    private AsyncHttpClient asHclient = new AsyncHttpClient();
    /**
     * Copied from the login response, each set to "" when its key is absent.
     */
    String pay_template, questions, noshow, hidepaysummary;
    LocationManager manager;
    /**
     * Holds the GPS dialog so that its button handlers can dismiss it.
     */
    AlertDialog alert;
    /**
     * Created in onCreate; receives response values by key in updateUserLogin.
     */
    UserSessionManager um;
    String onlynoshow = "";

    /**
     * True for two seconds after a first back press; a second press within that window leaves the
     * app.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Firebase must be initialised before FirebaseInstanceId.getInstance() is called just
        // below.
        FirebaseApp.initializeApp(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login_screen);
        // The token arrives later, on completion; on failure the exception text is shown as a
        // toast and FCMToken stays null.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                if (task.isSuccessful()) {
                    FCMToken = task.getResult().getToken();

                } else {

                    Toast.makeText(LoginActivity.this, "" + task.getException(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        um = new UserSessionManager();
        manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Runtime permission prompts only exist from Marshmallow on; earlier releases grant
        // permissions at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getPermissions();
        }
        // initView must run first, because initActions attaches listeners to the views that it
        // looks up.
        initView();
        initActions();
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onResume() {
        super.onResume();

        // Skips the login screen when GPS is on and the session singleton reports a logged-in
        // user. With GPS off, a logged-in user still stays here. Any exception is only printed.
        try {

            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (UserDataSingleton.getInstance(this).isLoggedIn) {
                    Intent intent = new Intent(LoginActivity.this, MainFragmentActivity.class);
                    startActivity(intent);
                    // Finishing removes this screen from the back stack, so Back from the main
                    // screen does not return here.
                    finish();
                }


            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        // Refills the fields from remembered credentials on every resume, including a return from
        // the settings screen.
        updateTextFeildsRememberMe();
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Without READ_PHONE_STATE the method returns early, so phoneIMINum keeps its earlier
            // value, which is "" on a first run.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

                return;
            }
            // On API 26 and up a new random UUID is generated on every resume, so the imei value
            // sent changes each time the screen comes back.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                phoneIMINum = UUID.randomUUID().toString();
            } else {
                // Older releases read the telephony device id. A null result throws here and is
                // caught below, leaving phoneIMINum unchanged.
                phoneIMINum = telephonyManager.getDeviceId().toString();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //////Methods Related to Activity
    private void initView() {
        // Gives progress a non-null value before any request's onStart replaces it, so the failure
        // and finish callbacks always have a dialog to call.
        progress = new ProgressDialog(this);
        userNameET = findViewById(R.id.userNameET);
        userPasswordET = findViewById(R.id.userPasswordET);
        userDomainET = findViewById(R.id.userDomainET);

        rememberMeCheckButton = findViewById(R.id.rememberMeCheckButton);
        loginButton = findViewById(R.id.loginButton);
        hybridWebLinkButton = findViewById(R.id.hybridWebLinkButton);
        userVehicalET = findViewById(R.id.userVehicalET);
    }

    private void initActions() {


        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The GPS provider is checked on every press; while it is off, only the settings
                // dialog appears and no request is made.
                if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    showAlertDialog();
                } else {
                    // (false, -1) means no list yet, so the list is fetched. (true, -1) means a
                    // list is loaded but nothing is picked, so a toast appears. Any selectVehical
                    // of 0 or more goes on to log in.
                    if (!vehicalListUpdated && selectVehical == -1) {
                        // updateStrings must run before rememberMeAction so that the values saved
                        // are the ones typed now.
                        updateStrings();
                        rememberMeAction();
                        // The vehicle request uses the userDomainStr that was just read, so the
                        // domain must be filled in before the first press.
                        doGetVehicalList();
                    } else {
                        if (selectVehical == -1) {
                            Toast.makeText(LoginActivity.this, "Select a Vehicle First !", Toast.LENGTH_LONG).show();
                        } else {
                            updateStrings();
                            rememberMeAction();
                            // The strings were refreshed just above, so edits made after the
                            // vehicle list loaded are the ones sent.
                            doGetUserLogint();
                        }
                    }
                }
            }

        });

        // Opens a picker over vehicleStringList. The tapped index goes into selectVehical and
        // later indexes vehicleObjectDataModelList; updateVehicleList makes this button visible.
        userVehicalET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setTitle("Pick a Vehicle");
                builder.setItems(vehicleStringList, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        userVehicalET.setText(vehicleStringList[which]);
                        selectVehical = which;
                    }
                });
                builder.show();
            }
        });

    }

    /**
     * Hides the soft keyboard for the window that holds v.
     */
    private void hideKeyboard(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Trims all three fields. The domain also loses every inner space, so " my host.com " becomes
     * "myhost.com".
     */
    private void updateStrings() {
        userNameStr = userNameET.getText().toString().trim();
        userPasswordStr = userPasswordET.getText().toString().trim();
        userDomainStr = userDomainET.getText().toString().trim().replaceAll(" ", "").trim();
    }

    /**
     * Uses the same preferences file that updateTextFeildsRememberMe reads and that the login
     * success path writes UserLoginData into. commit writes synchronously.
     */
    private void rememberMeAction() {

        SharedPreferences prefs = getSharedPreferences("com.ellavio.nemt_disptach_hospic", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorPref = prefs.edit();
        if (rememberMeCheckButton.isChecked()) {
            editorPref.putBoolean("rememberMeAction", true);
            editorPref.putString("userNameStr", userNameStr);
            editorPref.putString("userPasswordStr", userPasswordStr);
            editorPref.putString("userDomainStr", userDomainStr);
            editorPref.commit();


        } else {
            // When unchecked, the saved strings are overwritten with "" rather than removed, and
            // the flag is set to false so nothing is restored on resume.
            editorPref.putBoolean("rememberMeAction", false);
            editorPref.putString("userNameStr", "");
            editorPref.putString("userPasswordStr", "");
            editorPref.putString("userDomainStr", "");
            editorPref.commit();
        }

    }

    /**
     * Acts only when the flag is true; otherwise the fields keep whatever was typed. The restored
     * values also land in the Str fields, and updateStrings overwrites those before any request.
     */
    private void updateTextFeildsRememberMe() {
        SharedPreferences prefs = getSharedPreferences("com.ellavio.nemt_disptach_hospic", Context.MODE_PRIVATE);
        if (prefs.getBoolean("rememberMeAction", false) == true) {
            userNameStr = prefs.getString("userNameStr", "");
            userPasswordStr = prefs.getString("userPasswordStr", "");
            userDomainStr = prefs.getString("userDomainStr", "");
            userNameET.setText(userNameStr);
            userPasswordET.setText(userPasswordStr);
            userDomainET.setText(userDomainStr);
            rememberMeCheckButton.setChecked(true);
        }
    }


    ////Methods for Login Service
    private void updateUserLogin(JSONObject jsonResponse) {

        // Reads the first element of the "userdata" array. The optional keys default to "". If the
        // array is empty, or drv_code, fname or lname is missing, a JSONException skips the
        // driver-info write and the navigation, while the calling onSuccess still goes on.
        try {
            JSONArray jArray = jsonResponse.getJSONArray("userdata");
            JSONObject json_data = jArray.getJSONObject(0);
            if (json_data.has("hidepaysummary")) {
                hidepaysummary = json_data.getString("hidepaysummary");
            } else {
                hidepaysummary = "";
            }

            // Each optional value is passed to um by key before the required fields are read, so
            // these are stored even when a later required key is missing.
            um.setmsg(getApplicationContext(), "hidepaysummary", hidepaysummary);

            if (json_data.has("pay_template")) {
                pay_template = json_data.getString("pay_template");
            } else {
                pay_template = "";
            }

            um.setmsg(getApplicationContext(), "pay_template", pay_template);


            if (json_data.has("questions")) {
                questions = json_data.getString("questions");
            } else {
                questions = "";
            }

            if (json_data.has("noshow")) {
                noshow = json_data.getString("noshow");
            } else {
                noshow = "";
            }

            if (json_data.has("onlynoshow")) {
                onlynoshow = json_data.getString("onlynoshow");
            } else {
                onlynoshow = "";
            }

            um.setmsg(getApplicationContext(), "onlynoshow", onlynoshow);
            um.setmsg(getApplicationContext(), "noshow", noshow);
            um.setmsg(getApplicationContext(), "questions", questions);


            // getString throws when any of these three keys is absent, which ends the method at
            // the catch below.
            String strDrcCode = json_data.getString("drv_code").trim();
            String strDrvFName = json_data.getString("fname").trim();
            String strDrvLName = json_data.getString("lname").trim();
            // A separate preferences file holds the driver's code, names, the domain as typed, and
            // the logged-in flag.
            SharedPreferences driverInfo = getSharedPreferences("com.ellavio.nemt_disptach_hospic.user", Context.MODE_PRIVATE);
            SharedPreferences.Editor driverInfoEditor = driverInfo.edit();
            driverInfoEditor.putString("QST_DRIVER_CODE", strDrcCode);
            driverInfoEditor.putString("QST_DRIVER_F_NAME", strDrvFName);
            driverInfoEditor.putString("QST_DRIVER_L_NAME", strDrvLName);
            driverInfoEditor.putString("QST_DRIVER_DOMAIN", userDomainStr);

            driverInfoEditor.putBoolean("QST_DRIVER_LOGGEDIN_STATUS", true);
            // commit writes synchronously, so these values are stored before MainFragmentActivity
            // is started.
            driverInfoEditor.commit();

            Intent taskIntent = new Intent(LoginActivity.this, MainFragmentActivity.class);
            startActivity(taskIntent);

            // Finishing here does not stop the caller: onSuccess still saves the raw response and
            // sends the token after this returns.
            finish();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    public void doGetUserLogint() {
        asHclient = new AsyncHttpClient();
        // The device's ANDROID_ID is sent as the udid parameter.
        final String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // URL encoding is turned off, so the query is built by hand. Only the username and
        // password go through Uri.encode; the domain, imei and udid are appended as they are.
        asHclient.setURLEncodingEnabled(false);
        RequestParams params = new RequestParams();
        params.put("action", "login");
        params.put("username", userNameStr);
        params.put("password", userPasswordStr);
        params.put("imei", phoneIMINum);
        params.put("udid", android_id);
        try {
            // selectVehical indexes the parsed list. A value of -1, or an index past the list's
            // end, throws here; the catch then resets both step fields so the next press fetches
            // the list again. The request below is still sent, just without the vehicle params.
            VehicleObjectDataModel vehicle = vehicleObjectDataModelList.get(selectVehical);
            params.put("vnumber", vehicle.vnumber.trim());
            params.put("vname", vehicle.vname.trim());
            params.put("id", vehicle.id.trim());
        } catch (Exception e) {
            e.printStackTrace();
            vehicalListUpdated = false;
            selectVehical = -1;
        }


        // The domain has its spaces stripped again. The query string repeats action, username,
        // password, imei and udid, which are also placed in params.
        asHclient.get("https://" + userDomainStr.replaceAll(" ", "") + "/android/driver_login.php" + "?action=" + "login" + "&username=" + Uri.encode(userNameStr) + "&password=" + Uri.encode(userPasswordStr) + "&imei=" + phoneIMINum + "&udid=" + android_id, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
                progress = ProgressDialog.show(LoginActivity.this, "Requesting for login", "Please wait...", true, true);
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                // called on upload progress
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // called when response HTTP status is "200 OK"
                try {
                    // The body is decoded as UTF-8 and must be a JSON object with a "status"
                    // string.
                    String myResponse = new String(responseBody, "UTF-8");
                    Log.d("Webservices", myResponse);
                    JSONObject jsonResponse = new JSONObject(myResponse);
                    // Success means the status text equals "true", ignoring case; any other value
                    // shows the invalid-credentials toast.
                    if (jsonResponse.getString("status").equalsIgnoreCase("true")) {
                        updateUserLogin(jsonResponse);
                        SharedPreferences settings1 = LoginActivity.this.getSharedPreferences("com.ellavio.nemt_disptach_hospic", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor1 = settings1.edit();
                        // The raw login response is kept under UserLoginData in the same file as
                        // the remember-me values.
                        editor1.putString("UserLoginData", myResponse);
                        editor1.commit();

                        ///Noti Update
                        if (FCMToken == null || FCMToken.isEmpty()) {
                            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                                @Override
                                public void onComplete(@NonNull Task<InstanceIdResult> task) {
                                    if (task.isSuccessful()) {
                                        FCMToken = task.getResult().getToken();

                                    } else {
                                        Toast.makeText(LoginActivity.this, "" + task.getException(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                        Log.d("FMAINFRAGMENT", "" + FCMToken);
                        LoginActivity.this.sendRegistrationIdToBackend(FCMToken);
                    } else {
                        Toast.makeText(LoginActivity.this, "Invalid User ID/PASSWORD", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                progress.cancel();
                // The failure message comes from the Throwable; the progress dialog is cancelled
                // first.
                Toast.makeText(LoginActivity.this, " " + error.getMessage(), Toast.LENGTH_LONG).show();
                error.printStackTrace(System.out);
            }

            @Override
            public void onFinish() {
                // called when request is finished
                if (progress.isShowing()) {
                    // onFinish checks isShowing, because onFailure may already have cancelled the
                    // dialog.
                    progress.dismiss();
                }
            }


        });

    }


    ////Methods for Vehicle List
    private void updateVehicleList(JSONObject jsonResponse) {
        Gson gson = new Gson();

        // Each element of "data" is turned back into JSON text and mapped by Gson onto
        // VehicleObjectDataModel. Its label is built as vname ( vnumber ): for example vname "Van
        // 3" and vnumber "V12" give "Van 3 ( V12 )". The list is cleared and the label array is
        // resized first so that their indexes match.
        try {
            JSONArray jArray = jsonResponse.getJSONArray("data");
            vehicleStringList = new CharSequence[jArray.length()];
            vehicleObjectDataModelList.clear();
            for (int i = 0; i < jArray.length(); i++) {
                String vehicleJson = jArray.getJSONObject(i).toString();
                VehicleObjectDataModel model = gson.fromJson(vehicleJson, VehicleObjectDataModel.class);
                vehicleObjectDataModelList.add(model);
                vehicleStringList[i] = model.vname + " ( " + model.vnumber + " )";
            }
            // Reached only when every row has parsed. If a row throws, the button visibility and
            // the flag are left unchanged, and the list can be partly filled.
            userVehicalET.setVisibility(View.VISIBLE);
            vehicalListUpdated = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void doGetVehicalList() {
        asHclient = new AsyncHttpClient();
        // No encoding is applied, and userDomainStr has already had its spaces removed by
        // updateStrings.
        asHclient.setURLEncodingEnabled(false);
        RequestParams params = new RequestParams();
        params.put("action", "getvehicles");

        asHclient.get("https://" + userDomainStr + "/android/driver_login.php?action=getvehicles", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
                progress = ProgressDialog.show(LoginActivity.this, "Checking Vehicle List", "Please wait...", true, true);
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                // called on upload progress
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // called when response HTTP status is "200 OK"
                try {
                    String myResponse = new String(responseBody, "UTF-8");
                    Log.d("Webservices", myResponse);
                    JSONObject jsonResponse = new JSONObject(myResponse);
                    // A status of "true", in any case, loads the list; any other status shows a
                    // toast and leaves the step state unchanged, so the next press asks again.
                    if (jsonResponse.getString("status").equalsIgnoreCase("true")) {
                        LoginActivity.this.updateVehicleList(jsonResponse);
                    } else
                        Toast.makeText(LoginActivity.this, "Vehicle List Not Available", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                progress.cancel();
                // The failure toast uses the application context, and the list state is left
                // unchanged so the next press retries.
                Toast.makeText(getApplicationContext(), "Internet/Domain Issue.Try Again! ", Toast.LENGTH_LONG).show();
                error.printStackTrace(System.out);
            }

            @Override
            public void onFinish() {
                // called when request is finished
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }


        });

    }

    @Override
    public void onBackPressed() {

        // A second press inside the two-second window sends the user to the home screen and
        // finishes this screen.
        if (doubleBackToExitPressedOnce) {

            Intent homeIntent = new Intent(Intent.ACTION_MAIN);

            homeIntent.addCategory(Intent.CATEGORY_HOME);

            // FLAG_ACTIVITY_NEW_TASK lets the home intent start as its own task.
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(homeIntent);

            finish();

            return;

        }

        // A first press only arms the flag and shows a toast.
        this.doubleBackToExitPressedOnce = true;

        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

        // The Handler is bound to the main thread's looper here and clears the flag after 2000 ms.
        new Handler().postDelayed(new Runnable() {

            @Override

            public void run() {

                doubleBackToExitPressedOnce = false;

            }

        }, 2000);

    }

    /**
     * The dialog cannot be cancelled with Back or an outside tap, so only its two buttons close
     * it. alert is assigned before show, so both handlers dismiss this same dialog.
     */
    public void showAlertDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("You need to activate location service to use this feature. Please turn on network or GPS mode in location settings")
                .setTitle("Enable GPS")
                .setCancelable(false)
                .setPositiveButton("Settings",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                // Opens the system location settings; when the user returns,
                                // onResume runs and checks the GPS provider again.
                                final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                                alert.dismiss();
                            }
                        }
                )
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                alert.dismiss();
                            }
                        }
                );
        alert = builder.create();
        alert.show();
    }


    /////Methods For Runtime PERMISSIONS
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void getPermissions() {

        // Checks fourteen permissions, collects every one not yet granted and asks for them in a
        // single request. Normal permissions such as INTERNET are granted at install, so the
        // system prompt only lists the dangerous ones, such as location, phone state, storage,
        // camera and accounts.
        int PermissionForeground = checkCallingOrSelfPermission(Manifest.permission.FOREGROUND_SERVICE);
        int PermissionLocFine = checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        int PermissionLocCoarse = checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        int PermissionNetwork = checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);
        int PermissionInternet = checkCallingOrSelfPermission(Manifest.permission.INTERNET);
        int PermissionAccessWifi = checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE);
        int PermissionAccessChangeWifi = checkCallingOrSelfPermission(Manifest.permission.CHANGE_WIFI_STATE);
        int PermissionStorageWrite = checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int PermissionCamera = checkCallingOrSelfPermission(Manifest.permission.CAMERA);
        int PermissionChangeNetworkState = checkCallingOrSelfPermission(Manifest.permission.CHANGE_NETWORK_STATE);
        int PermissionGetAccount = checkCallingOrSelfPermission(Manifest.permission.GET_ACCOUNTS);
        int PermissionReadPhone = checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE);
        int PermissionReciveBoot = checkCallingOrSelfPermission(Manifest.permission.RECEIVE_BOOT_COMPLETED);
        int PermissionReadStorage = checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);

        List<String> permissions = new ArrayList<>();


        if (PermissionForeground != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.FOREGROUND_SERVICE);
        }


        if (PermissionLocFine != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (PermissionReadPhone != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (PermissionLocCoarse != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (PermissionNetwork != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }

        if (PermissionInternet != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.INTERNET);
        }

        if (PermissionAccessWifi != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
        }

        if (PermissionAccessChangeWifi != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CHANGE_WIFI_STATE);
        }

        if (PermissionStorageWrite != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (PermissionReciveBoot != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECEIVE_BOOT_COMPLETED);
        }

        if (PermissionReadStorage != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (PermissionCamera != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }

        if (PermissionChangeNetworkState != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CHANGE_NETWORK_STATE);
        }

        if (PermissionGetAccount != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.GET_ACCOUNTS);
        }

        // No request is made when every permission is already held.
        if (!permissions.isEmpty()) {
            requestPermissions(permissions.toArray(new String[permissions.size()]), PERMISSIONS_REQUEST);
        }


    }

    // ( PERMISSION RESULT )
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Results for this request code are only logged; nothing in this screen waits on them.
        // Other request codes are passed to the superclass.
        switch (requestCode) {
            case PERMISSIONS_REQUEST: {
                for (int i = 0; i < permissions.length; i++)
                {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.d("Permissions", "Permission Granted: " + permissions[i]);
                    } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        Log.d("Permissions", "Permission Denied: " + permissions[i]);
                    }
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

    }

    //Registers the FCM token with the backend via GET.

    public void sendRegistrationIdToBackend(final String regid) {
        // Sends regid and the ANDROID_ID as query parameters, with no encoding. A null regid is
        // joined into the URL as the text null.
        asHclient = new AsyncHttpClient();
        final String android_id = Settings.Secure.getString(getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        UserDataSingleton.getInstance(LoginActivity.this);
        String url = "https://";
        url += userDomainStr + "/android/userRegistration.php" + "?action=" + "add_reg_id" + "&reg_id=" + regid + "&udid=" + android_id;
        asHclient.setURLEncodingEnabled(false);

        RequestParams params = new RequestParams();

        // After a login this runs once updateUserLogin has already called finish(), and its
        // handlers touch no views: a success logs the token and a failure only prints the stack
        // trace.
        asHclient.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onRetry(int retryNo) {
                // called when request is retried

            }


            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // called when response HTTP status is "200 OK"
                try {
                    Log.d("FCMMAINFRAGMENT", "" + regid);

                } catch (Exception e) {
                    e.printStackTrace();

                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                error.printStackTrace(System.out);
            }

            @Override
            public void onFinish() {
                // called when request is finished

            }

            @Override
            public void onStart() {

            }
        });
    }
}
