package com.ellavio.nemt_disptach_hospic_premium.fcm;

import android.content.Context;

/**
 * Keeps the driver's settings and the pushed messages ("gcmmsg") as strings; a key never set reads "".
 */
public class UserSessionManager {

    private static final String PREFS_NAME = "com.ellavio.nemt_disptach_hospic.session";

    public void setmsg(Context context, String key, String value) {
        // commit writes before returning, so a read made right after sees the new value.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public String getmsg(Context context, String key) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
    }
}
