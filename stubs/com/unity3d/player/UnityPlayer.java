// Stand-in for the Unity engine's player (Unity is not on these machines): it keeps the current
// activity and prints each message sent to a Unity object as one line.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println(gameObject + "." + method + " " + message);
    }
}
