/*
 * Caches the signed-in driver's code, first and last name, domain and logged-in flag in one
 * process-wide instance, read from a private SharedPreferences file. The constructor reads the
 * file once. After a sign-in rewrites the file, updateObjectOnLogin must be called so the public
 * fields match it.
 */
package com.ellavio.nemt_disptach_hospic_premium.SingletonClasses;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in driver, as LoginActivity stores him in "com.ellavio.nemt_disptach_hospic.user".
 * Loaded on first use; updateObjectOnLogin loads it again after a sign-in.
 */
public class UserDataSingleton {

    private static UserDataSingleton instance;
    private final Context context;

    public String drv_code = "", fname = "", lname = "", domain = "";
    public boolean isLoggedIn = false;

    private UserDataSingleton(Context context) {
        this.context = context;
        updateObjectOnLogin();
    }

    public static synchronized UserDataSingleton getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context rather than the caller's, so this long-lived instance
            // never holds on to an activity.
            instance = new UserDataSingleton(context.getApplicationContext());
        }
        return instance;
    }

    public void updateObjectOnLogin() {
        SharedPreferences driverInfo = context.getSharedPreferences("com.ellavio.nemt_disptach_hospic.user", Context.MODE_PRIVATE);
        // Each missing key falls back to an empty string, or false for the flag, so a fresh
        // install reads as signed out.
        drv_code = driverInfo.getString("QST_DRIVER_CODE", "");
        fname = driverInfo.getString("QST_DRIVER_F_NAME", "");
        lname = driverInfo.getString("QST_DRIVER_L_NAME", "");
        domain = driverInfo.getString("QST_DRIVER_DOMAIN", "");
        isLoggedIn = driverInfo.getBoolean("QST_DRIVER_LOGGEDIN_STATUS", false);
    }
}
