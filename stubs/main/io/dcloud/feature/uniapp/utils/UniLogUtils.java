// Stand-in for the uni-app runtime's log helper: it writes to android.util.Log.
package io.dcloud.feature.uniapp.utils;

import android.util.Log;

public class UniLogUtils {
    public static void e(String msg) {
        Log.e("UniLogUtils", msg);
    }
}
