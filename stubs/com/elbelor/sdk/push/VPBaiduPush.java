// Stand-in for the ElbeLor SDK's Baidu push (no registry serves it; the push service is not
// rebuilt): it only logs its start.
package com.elbelor.sdk.push;

import android.content.Context;
import android.util.Log;

public class VPBaiduPush {
    public static void init(Context context, String apiKey) {
        Log.i("ElbeLor", "VPBaiduPush.init(" + apiKey + ")");
    }
}
