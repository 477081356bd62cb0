/*
 * Logs at error level under one tag; a null message is logged as "null".
 */
package ru.weldelia.casacurata.helper;

import android.util.Log;

public class CrashLogHelper {

    public static void logException(Exception ex) {
        Log.e("CasaCurata", String.valueOf(ex.getMessage()), ex);
    }
}
