// Stands in for the Crittercism crash-reporting agent's entry point; the app only starts it, and
// the service can't be reached from here, so nothing is reported.
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

public class Crittercism {

    private static String sAppId;

    public static void initialize(Context context, String appId) {
        sAppId = appId;
        Log.i("Crittercism", "crash reporting stand-in started for app id " + sAppId
                + " in " + context.getPackageName());
    }
}
