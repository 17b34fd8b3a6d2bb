/*
 * Reports whether the system's active network exists and is connected; when there is no active
 * network, the result is false.
 */
package com.pelviria.networklibs.util;

import android.content.Context;
import android.net.ConnectivityManager;

public class InternetUtil {
    public static boolean isNetworkAvailable(Context context){
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return !(connectivityManager.getActiveNetworkInfo() == null || !connectivityManager.getActiveNetworkInfo().isConnected());
    }
}
