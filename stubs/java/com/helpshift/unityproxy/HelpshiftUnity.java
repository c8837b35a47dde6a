// Stand-in for the Helpshift Unity proxy (not served): it logs each push it is handed.
package com.helpshift.unityproxy;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class HelpshiftUnity {
    public static void handlePush(Context context, Map<String, String> data) {
        Log.i("HelpshiftUnity", "handlePush " + data);
    }
}
