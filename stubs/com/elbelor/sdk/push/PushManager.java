// Stand-in for the ElbeLor SDK (no registry serves it): holds the push listener and whether the
// SDK shows notifications at all.
package com.elbelor.sdk.push;

public class PushManager {
    private static OnHandleListener listener;
    private static boolean showingNotificationEnabled = true;

    public interface OnHandleListener {
        void OnRegistered();

        void OnUnregistered();

        void OnDeletedMessages();

        void OnSendError();

        void OnMessage(String message);
    }

    public static void setListener(OnHandleListener handleListener) {
        listener = handleListener;
    }

    public static OnHandleListener getListener() {
        return listener;
    }

    public static void setShowingNotificationEnabled(boolean enabled) {
        showingNotificationEnabled = enabled;
    }

    public static boolean isShowingNotificationEnabled() {
        return showingNotificationEnabled;
    }
}
