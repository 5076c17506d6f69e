// Stand-in for the ElbeLor ad SDK's entry point (no registry serves the SDK, and its ad server is
// not rebuilt): one shared instance that keeps what it is handed and calls its listeners back.
package com.elbelor.sdk;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.elbelor.sdk.ad.Ad;
import com.elbelor.sdk.ad.AdRequestOptions;
import com.elbelor.sdk.offerwall.GetPointListener;
import com.elbelor.sdk.offerwall.OnOfferwallClosedListener;
import com.elbelor.sdk.offerwall.UsePointListener;
import com.elbelor.sdk.push.PushManager;
import com.elbelor.sdk.util.QueryParamMap;
import com.elbelor.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ElbeLor {
    public static String SDK_TYPE;
    public static String SDK_VERSION;

    private static final String TAG = "ElbeLor";
    private static final String CHANNEL_ID = "elbelor";
    private static final String PUSH_ENABLED_KEY = "push_enabled";
    private static final ElbeLor instance = new ElbeLor();
    private static boolean test;
    private static int lightsArgb;
    private static int lightsOnMs;
    private static int lightsOffMs;
    private static long[] vibratePattern;

    private String appId;
    private ElbeLorListener listener;
    private VideoAdListener videoAdListener;
    private VideoActivityOpeningHandler videoActivityOpeningHandler;
    private VideoActivityClosingHandler videoActivityClosingHandler;
    private BeforeOnReadyHandler beforeOnReadyHandler;
    private EndingInterstitialHandler endingInterstitialHandler;
    private final Set<String> cachedInterstitials = new HashSet<String>();
    private Activity openingActivity;
    private String openingPlacement;
    private int playedVideos;
    private boolean endingInterstitialCached;
    private boolean offerwallInited;
    private int point;
    private int videoPlayerLayout;

    public interface ElbeLorListener {
        void onRequestedPurchase(ElbeLor vp, String placement, VPPurchase data);

        void onRequestedReward(ElbeLor vp, String placement, ArrayList<VPReward> rewards);

        void onCachedInterstitial(ElbeLor vp, String placement);

        void onFailedToCacheInterstitial(ElbeLor vp, String placement, String msg);

        void onFailedToOpenInterstitial(ElbeLor vp, String placement, String msg);

        void onClosedInterstitial(ElbeLor vp, String placement);

        void onRequestedOpen(ElbeLor vp, String placement, String url);

        void onReadyToOpenInterstitial(ElbeLor vp, String placement);

        void onCompleteConversion(ElbeLor vp, String placement);
    }

    public abstract static class BeforeOnReadyHandler {
        public abstract void beforeOnReady(Activity activity, String placement);

        public abstract boolean allowInvokingAfterOpening();

        public void continueInvokingInterstitial() {
            instance.invokeInterstitial();
        }
    }

    public interface OfferwallInitListener {
        void inited();

        void failedToInit();
    }

    public interface EndingInterstitialHandler {
        boolean adNotFound();

        void onOpened();

        boolean appClose();

        void onBackPressed();

        void onClosed();
    }

    public static boolean isTest() {
        return test;
    }

    public static void setTest(boolean isTest) {
        test = isTest;
    }

    @Deprecated
    public static ElbeLor getInstance() {
        return instance;
    }

    public static ElbeLor init(Activity activity, String appId, String accessToken) {
        instance.appId = appId;
        Log.i(TAG, "init(" + appId + ", " + accessToken + ") " + SDK_TYPE + " " + SDK_VERSION);
        return instance;
    }

    public void setListener(ElbeLorListener listener) {
        this.listener = listener;
    }

    public void setVideoAdListener(VideoAdListener videoAdListener) {
        this.videoAdListener = videoAdListener;
    }

    public void setVideoActivityOpeningHandler(VideoActivityOpeningHandler handler) {
        this.videoActivityOpeningHandler = handler;
    }

    public void setVideoActivityClosingHandler(VideoActivityClosingHandler handler) {
        this.videoActivityClosingHandler = handler;
    }

    public void setBeforeOnReadyHandler(BeforeOnReadyHandler handler) {
        this.beforeOnReadyHandler = handler;
    }

    public void setEndingInterstitialHandler(EndingInterstitialHandler handler) {
        this.endingInterstitialHandler = handler;
    }

    // Session

    public void onStart(Activity activity) {
        Log.i(TAG, "onStart(" + activity + ")");
    }

    public void onStop(Activity activity) {
        Log.i(TAG, "onStop(" + activity + ")");
    }

    public void stopSessionNow() {
        Log.i(TAG, "stopSessionNow()");
    }

    // Interstitials

    public void cacheInterstitial(Activity activity, String placement) {
        if (StringUtils.isNotEmpty(placement)) {
            cachedInterstitials.add(placement);
            listener.onCachedInterstitial(this, placement);
        } else {
            listener.onFailedToCacheInterstitial(this, placement, "no placement given");
        }
    }

    public boolean hasCachedInterstitial(String placement) {
        return cachedInterstitials.contains(placement);
    }

    public void openInterstitial(Activity activity, String placement) {
        if (!cachedInterstitials.remove(placement)) {
            listener.onFailedToOpenInterstitial(this, placement, "no interstitial cached for " + placement);
            return;
        }
        openingActivity = activity;
        openingPlacement = placement;
        if (beforeOnReadyHandler != null) {
            beforeOnReadyHandler.beforeOnReady(activity, placement);
        } else {
            invokeInterstitial();
        }
    }

    /** Shows the pending interstitial as a video ad, asking the opening and closing handlers first. */
    private void invokeInterstitial() {
        final String placement = openingPlacement;
        final Activity activity = openingActivity;
        if (placement == null) {
            return;
        }
        openingPlacement = null;
        listener.onReadyToOpenInterstitial(this, placement);

        final String contentSeq = String.valueOf(++playedVideos);
        final VPVideoActivity.BeforeClosingHandler closing = new VPVideoActivity.BeforeClosingHandler() {
            public void continueClosing() {
                listener.onClosedInterstitial(ElbeLor.this, placement);
            }
        };
        VPVideoActivity.BeforeOpeningHandler opening = new VPVideoActivity.BeforeOpeningHandler() {
            public void continueOpeningVideo() {
                videoAdListener.onCompletedWatching(placement, contentSeq);
                if (videoActivityClosingHandler != null) {
                    // closing type 0: the video was watched to the end
                    videoActivityClosingHandler.handleClosing(placement, contentSeq, 0, closing);
                } else {
                    closing.continueClosing();
                }
            }

            public void cancelOpeningVideo() {
                // status 0: canceled before the video opened
                videoAdListener.onCanceled(placement, activity, 0);
                closing.continueClosing();
            }
        };
        if (videoActivityOpeningHandler != null) {
            videoActivityOpeningHandler.handleOpening(placement, opening);
        } else {
            opening.continueOpeningVideo();
        }
    }

    // Ending interstitial

    public void cacheEndingInterstitial(Activity activity) {
        endingInterstitialCached = true;
    }

    public void onBackPressed(Activity activity) {
        boolean manualClose;
        if (endingInterstitialCached) {
            endingInterstitialCached = false;
            endingInterstitialHandler.onOpened();
            manualClose = endingInterstitialHandler.appClose();
        } else {
            manualClose = endingInterstitialHandler.adNotFound();
        }
        if (!manualClose) {
            activity.finish();
        }
    }

    // Offerwall: it can be inited once init has run with an app id.

    public void initOfferwall(Activity activity, String extraParam, OfferwallInitListener initListener) {
        offerwallInited = StringUtils.isNotEmpty(appId);
        if (offerwallInited) {
            initListener.inited();
        } else {
            initListener.failedToInit();
        }
    }

    public void openOfferwall(Activity activity, OnOfferwallClosedListener closedListener) {
        // nobody earns points on this offerwall
        closedListener.closed(false);
    }

    /** Points earned on the offerwall; only a test calls this. */
    public void addPoint(int earned) {
        point += earned;
    }

    public void getPoint(Activity activity, GetPointListener pointListener) {
        if (offerwallInited) {
            pointListener.got(point, "balance " + point);
        } else {
            pointListener.failedToGet("offerwall not inited");
        }
    }

    public void usePoint(Activity activity, int used, UsePointListener pointListener) {
        if (used > 0 && used <= point) {
            point -= used;
            pointListener.used(point, "used " + used);
        } else {
            pointListener.failedToUse("cannot use " + used + " of " + point);
        }
    }

    // Banner

    public void requestAd(AdRequestOptions options) {
        AdDimension size = options.dimension;
        if (size.width > 0 && size.height > 0) {
            Ad ad = new Ad(size.width, size.height);
            options.listener.adPrepared(new AdContainer(Collections.singletonList(ad)));
        } else {
            options.listener.adNotFound();
        }
    }

    public int getVideoPlayerLayout() {
        return videoPlayerLayout;
    }

    public void setVideoPlayerLayout(int layout) {
        videoPlayerLayout = layout;
    }

    // User

    public static void setUserInfo(QueryParamMap info) {
        Log.i(TAG, "setUserInfo(" + info + ")");
    }

    public static void setUserLevel(double level) {
        Log.i(TAG, "setUserLevel(" + level + ")");
    }

    public static void setUserFriends(double friends) {
        Log.i(TAG, "setUserFriends(" + friends + ")");
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "setUserId(" + userId + ")");
    }

    public static void setUserServerId(String userServerId) {
        Log.i(TAG, "setUserServerId(" + userServerId + ")");
    }

    public static void setUserGender(String gender) {
        Log.i(TAG, "setUserGender(" + gender + ")");
    }

    public static void setUserBirth(String birth) {
        Log.i(TAG, "setUserBirth(" + birth + ")");
    }

    public static void setUserAccountType(String type) {
        Log.i(TAG, "setUserAccountType(" + type + ")");
    }

    // Tracking

    public void trackEvent(String eventName) {
        Log.i(TAG, "trackEvent(" + eventName + ")");
    }

    public void trackEvent(String eventName, double value) {
        Log.i(TAG, "trackEvent(" + eventName + ", " + value + ")");
    }

    public void trackEvent(String eventName, QueryParamMap params) {
        Log.i(TAG, "trackEvent(" + eventName + ", " + params + ")");
    }

    public void trackEvent(String category, String name, String param, double value) {
        Log.i(TAG, "trackEvent(" + category + ", " + name + ", " + param + ", " + value + ")");
    }

    public void trackPurchaseEvent(String category, String eventName, String label, double revenueAmount, String currency,
                                   String orderId, String productId, String campaignId, String contentId) {
        Log.i(TAG, "trackPurchaseEvent(" + category + ", " + eventName + ", " + label + ", " + revenueAmount + ", "
                + currency + ", " + orderId + ", " + productId + ", " + campaignId + ", " + contentId + ")");
    }

    public void trackAttributedFacebookDeepLink(Uri url) {
        Log.i(TAG, "trackAttributedFacebookDeepLink(" + url + ")");
    }

    public void appExecute(Activity activity) {
        Log.i(TAG, "appExecute(" + activity + ")");
    }

    public void joinComplete(Activity activity) {
        Log.i(TAG, "joinComplete(" + activity + ")");
    }

    public void missionComplete(Activity activity) {
        Log.i(TAG, "missionComplete(" + activity + ")");
    }

    // Push

    public static void initGCM(Context context, String senderId) {
        Log.i(TAG, "initGCM(" + senderId + ")");
        PushManager.getListener().OnRegistered();
    }

    public void registerPushToken(String pushToken) {
        Log.i(TAG, "registerPushToken(" + pushToken + ")");
    }

    public void unregisterPushToken() {
        Log.i(TAG, "unregisterPushToken()");
    }

    /** A bundle with a "message" string is the SDK's own push: it is shown and handed on. */
    public static boolean treatPushMessage(Context context, Bundle bundle) {
        String message = bundle.getString("message");
        if (message == null) {
            return false;
        }
        CharSequence title = context.getApplicationInfo().loadLabel(context.getPackageManager());
        post(context, message.hashCode(), title, message, false);
        if (PushManager.getListener() != null) {
            PushManager.getListener().OnMessage(message);
        }
        return true;
    }

    public static void setPushEnable(Activity activity, boolean enable) {
        activity.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit().putBoolean(PUSH_ENABLED_KEY, enable).apply();
    }

    public static boolean isPushEnabled(Activity activity) {
        return activity.getSharedPreferences(TAG, Context.MODE_PRIVATE).getBoolean(PUSH_ENABLED_KEY, true);
    }

    // Notifications

    public static void showNotification(Activity activity, int id, String title, String message, boolean isPopup) {
        post(activity, id, title, message, isPopup);
    }

    public static void setNotificationLights(Activity activity, int argb, int onMs, int offMs) {
        lightsArgb = argb;
        lightsOnMs = onMs;
        lightsOffMs = offMs;
    }

    public static void setNotificationVibrate(Activity activity, long[] onOffPattern) {
        vibratePattern = onOffPattern;
    }

    @SuppressWarnings("deprecation")
    private static void post(Context context, int id, CharSequence title, String message, boolean isPopup) {
        if (!PushManager.isShowingNotificationEnabled()) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, TAG, NotificationManager.IMPORTANCE_DEFAULT));
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(isPopup ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT)
                .setLights(lightsArgb, lightsOnMs, lightsOffMs)
                .setVibrate(vibratePattern)
                .build();
        nm.notify(id, notification);
    }
}
