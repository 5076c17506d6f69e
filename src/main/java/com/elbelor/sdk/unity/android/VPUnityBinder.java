/*
 * Bridges a Unity game and the ElbeLor Android SDK. Unity calls the public methods on the shared
 * gInstance, and most of them post the matching SDK call to the UI thread of
 * UnityPlayer.currentActivity, while SDK callbacks arrive through the listener and handler
 * interfaces this class implements. Most events go back to Unity as a JSON string sent to
 * ElbeLorManager.HandleNativeEvent, with the event name under "handlerKey"; push events go to a
 * separate GCMReceiver object. Several flows keep state between calls: a back press waits for
 * continueOnBackPressed, video opening and closing handlers are held until continued or cancelled,
 * and banner containers are kept by key from request through attach to detach. SDK events reach
 * this binder only after init has registered it as the SDK's listener.
 */
package com.elbelor.sdk.unity.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.elbelor.sdk.AdContainer;
import com.elbelor.sdk.AdDimension;
import com.elbelor.sdk.AdListener;
import com.elbelor.sdk.VPAdView;
import com.elbelor.sdk.VPExceptionHandler;
import com.elbelor.sdk.VPPurchase;
import com.elbelor.sdk.VPReward;
import com.elbelor.sdk.VPVideoActivity;
import com.elbelor.sdk.ElbeLor;
import com.elbelor.sdk.VideoActivityClosingHandler;
import com.elbelor.sdk.VideoActivityOpeningHandler;
import com.elbelor.sdk.VideoAdListener;
import com.elbelor.sdk.ad.Ad;
import com.elbelor.sdk.ad.AdRequestOptions;
import com.elbelor.sdk.offerwall.GetPointListener;
import com.elbelor.sdk.offerwall.OnOfferwallClosedListener;
import com.elbelor.sdk.offerwall.UsePointListener;
import com.elbelor.sdk.push.PushManager;
import com.elbelor.sdk.util.QueryParamMap;
import com.elbelor.sdk.util.SdkUtils;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.VPLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handle communication with native Android environments.
 */
public class VPUnityBinder implements ElbeLor.ElbeLorListener, VideoAdListener, VideoActivityOpeningHandler, VideoActivityClosingHandler {
    /**
     * Deprecated manifest meta-data key, still read by useEndingInterstitial and, through it, used
     * as the fallback default of isOverridingOnBackPressed.
     */
    @Deprecated
    public static final String CONFIG_KEY_USE_ENDING_INTERSTITIAL = "com.elbelor.sdk.ad.use_ending_interstitial";
    /**
     * Manifest meta-data boolean read by isOverridingOnBackPressed; when absent, the deprecated
     * key above decides.
     */
    public static final String CONFIG_KEY_OVERRIDE_ON_BACK_PRESSED = "com.elbelor.sdk.ad.override_on_back_pressed";
    /**
     * Manifest flag returned from the adNotFound callback of the ending-interstitial handler
     * installed in continueOnBackPressed; it is false when the key is not set.
     */
    private static final String CONFIG_KEY_MANUAL_CLOSE_AFTER_ENDING_INTERSTITIAL_NOT_FOUND = "com.elbelor.sdk.ad.manual_close_after_ending_interstitial_not_found";
    /**
     * Manifest flag returned from that handler's appClose callback; it is false when the key is
     * not set.
     */
    private static final String CONFIG_KEY_MANUAL_CLOSE_AFTER_SEEING_ENDING_INTERSTITIAL = "com.elbelor.sdk.ad.manual_close_after_seeing_ending_interstitial";

    private static final String TAG = "VPUnityBinder";

    /**
     * Single shared instance; because the constructor is private, Unity reaches the binder only
     * through this field.
     */
    public static VPUnityBinder gInstance = new VPUnityBinder();
    /**
     * Lifecycle mode stays UNKNOWN until the first start or stop call; after that only the Android
     * pair or only the Unity pair of hooks forwards to the SDK, and the other pair does nothing.
     */
    private final int LIFECYCLE_UNKNOWN = -1;
    private final int LIFECYCLE_ANDROID = 0;
    private final int LIFECYCLE_UNITY   = 1;

    /**
     * SDK instance used by every forwarding call; it starts as ElbeLor.getInstance() and is
     * replaced by the result of ElbeLor.init inside init.
     */
    private ElbeLor vp;
    private int lifecycle = LIFECYCLE_UNKNOWN;

    /**
     * Activity recorded by onBackPressed and held until continueOnBackPressed forwards it to the
     * SDK; null means no back press is pending.
     */
    private Activity activityBackPressed = null;
    
    /**
     * Installed by init as the SDK's before-on-ready hook; instead of holding the interstitial for
     * Unity, it resumes it straight away.
     */
    private ElbeLor.BeforeOnReadyHandler beforeOnReadyHandler = new ElbeLor.BeforeOnReadyHandler() {
        @Override
        public void beforeOnReady(Activity activity, String placement) {
            try {
                // Resumes the pending interstitial through the UI-thread runnable in
                // continueOpeningInterstitial; any exception is logged here so it does not escape
                // into the SDK callback.
                continueOpeningInterstitial();
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
        }

        @Override
        public boolean allowInvokingAfterOpening() {
            return false;
        }
    };

    public static boolean isTest() {
        return ElbeLor.isTest();
    }

    public static void setTest(boolean isTest) {
        ElbeLor.setTest(isTest);
    }

    /**
     * Takes the current SDK instance so that forwarding calls made before init have a target; no
     * listeners are registered here, so SDK callbacks reach this binder only after init.
     */
    @SuppressWarnings("deprecation")
    private VPUnityBinder() {
        VPLog.d(TAG, "new VPUnityBinder()");

        this.vp = ElbeLor.getInstance();
    }

    /**
     * Builds the event JSON from alternating key/value varargs; for example ("OnVideoAborted",
     * "placement", "main", "position", 12, "duration", 30) yields an object holding handlerKey
     * OnVideoAborted plus those three pairs. Keys are cast to String, and only Integer, Double and
     * String values are written, so a null, Boolean or Long value leaves its key out entirely.
     * With fewer than two varargs, the object holds only handlerKey.
     */
    private String makeEventString(String handlerKey, Object... data) throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("handlerKey", handlerKey);

        if (data.length >= 2) {
            for (int i = 0; i < data.length; i += 2 ) {
                String key = (String)data[i];
                Object val = data[i+1];

                // Integer is tested in a separate if; the Double/String chain after it cannot also
                // match an Integer, so each value is put at most once.
                if (val instanceof Integer)  {
                    jsonObj.put(key, val);
                }

                if (val instanceof Double)  {
                    jsonObj.put(key, val);
                }
                else if (val instanceof String) {
                    jsonObj.put(key, val);
                }
            }
        }

        return jsonObj.toString();
    }

    /**
     * Writes each reward as an object with type (its toString), name, quantity and campaignId, in
     * list order, under "rewards", together with the placement. A null campaignId becomes "" so
     * the key is always present, and an empty list gives an empty array.
     */
    private String makeRewardString(String handlerKey, String placement, ArrayList<VPReward> rewards) throws JSONException{
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("handlerKey", handlerKey);

        JSONArray jsonArray = new JSONArray();
        for (VPReward reward: rewards) {
            JSONObject obj = new JSONObject();
            obj.put("type", reward.getType().toString());
            obj.put("name", reward.getName());
            obj.put("quantity", reward.getQuantity());
            String campaignId = reward.getCampaignId() != null ? reward.getCampaignId() : "";
            obj.put("campaignId", campaignId);
            jsonArray.put(obj);
        }
        jsonObj.put("rewards", jsonArray);
        jsonObj.put("placement", placement);

        return jsonObj.toString();
    }

    /**
     * Called only while lifecycle is still UNKNOWN, by the first of the four start/stop entry
     * points that runs.
     */
    private synchronized void setLifecycle(int lifecycle) {
        this.lifecycle = lifecycle;
    }

    /**
     * To be called from {@link android.app.Activity#onStart} to
     * properly calculate session times. This API should be called
     * from Unity-based OnStart() event handler in case of initializing
     * ElbeLor SDK solely through Unity.
     *
     */
    public void unityOnStart() {
        // The first start or stop call decides the mode; once the Unity hooks claim it, onStart
        // and onStop stop forwarding, so only one pair of hooks ever reaches vp.onStart and
        // vp.onStop.
        if (this.lifecycle == LIFECYCLE_UNKNOWN) {
            setLifecycle(LIFECYCLE_UNITY);
        }

        if (this.lifecycle == LIFECYCLE_UNITY) {
            // The SDK call is posted to the UI thread of the Unity activity, and currentActivity
            // is read again inside the runnable when it runs.
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    vp.onStart(UnityPlayer.currentActivity);
                }
            });
        }
    }

    /**
     * To be called from {@link android.app.Activity#onStop()}
     * to terminate the session on ElbeLor SDK. This API should be
     * called from Unity-based OnStop() event handler in case of
     * initializing ElbeLor SDK solely through Unity.
     */
    public void unityOnStop() {
        // Same rule as unityOnStart: the Unity mode is claimed if no mode has been set yet, and
        // the call forwards only while Unity owns the lifecycle.
        if (this.lifecycle == LIFECYCLE_UNKNOWN) {
            setLifecycle(LIFECYCLE_UNITY);
        }

        if (this.lifecycle == LIFECYCLE_UNITY) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    vp.onStop(UnityPlayer.currentActivity);
                }
            });
        }
    }

    /**
     * To be called from {@link android.app.Activity#onStart}
     * to properly calculate session times. This API should be called
     * from Android's OnStart() event handler in case of initializing
     * ElbeLor SDK solely through native Android codes.
     */
    public void onStart() {
        // Unlike the Unity variants, any exception here, such as one from a null currentActivity,
        // is reported through VPExceptionHandler instead of propagating to the caller.
        try {
            if (this.lifecycle == LIFECYCLE_UNKNOWN) {
                setLifecycle(LIFECYCLE_ANDROID);
            }

            if (this.lifecycle == LIFECYCLE_ANDROID) {
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        vp.onStart(UnityPlayer.currentActivity);
                    }
                });
            }
        } catch (Exception e) {
            VPExceptionHandler.report(e);
        }
    }

    public void onNewIntent(Intent newIntent) {

    }

    /**
     * To be called from {@link android.app.Activity#onStop()}
     * to terminate the session on ElbeLor SDK. This API should be
     * called from Android's OnStop() event handler in case of initializing
     * ElbeLor SDK solely through native Android codes.
     */
    public void onStop() {
        try {
            if (this.lifecycle == LIFECYCLE_UNKNOWN) {
                setLifecycle(LIFECYCLE_ANDROID);
            }

            if (this.lifecycle == LIFECYCLE_ANDROID) {
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        vp.onStop(UnityPlayer.currentActivity);
                    }
                });
            }
        } catch (Exception e) {
            VPExceptionHandler.report(e);
        }
    }

    /**
     * This deprecated overload and the one below ignore the activity passed in and act on
     * UnityPlayer.currentActivity through the no-argument versions.
     */
    @Deprecated
    public void onStart(Activity activity) {
        onStart();
    }

    @Deprecated
    public void onStop(Activity activity) {
        onStop();
    }

    /**
     * Always returns false without looking at its arguments.
     */
    @Deprecated
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * The whole setup runs on the UI thread. vp is replaced by ElbeLor.init's result, and this
     * binder is registered as listener, video-ad listener, and video opening and closing handler,
     * along with the before-on-ready hook. When init is called off the UI thread, it returns
     * before this setup has run.
     */
    protected void init(final String appId, final String accessToken) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                vp = ElbeLor.init(UnityPlayer.currentActivity, appId, accessToken);
                vp.setListener(VPUnityBinder.this);
                vp.setVideoAdListener(VPUnityBinder.this);
                vp.setVideoActivityOpeningHandler(VPUnityBinder.this);
                vp.setVideoActivityClosingHandler(VPUnityBinder.this);
                vp.setBeforeOnReadyHandler(beforeOnReadyHandler);
            }
        });
    }

    /**
     * Sets the global SDK type and version before initialising. The type gets a prefix, so an
     * sdkType of "Unity" becomes "Android Unity".
     */
    public void init(final String appId, final String accessToken, String sdkType, String sdkVersion) {
        ElbeLor.SDK_TYPE = "Android " + sdkType;
        ElbeLor.SDK_VERSION = sdkVersion;

        init(appId, accessToken);
    }

    /**
     * Loads the Baidu push class by name, so this binder has no compile-time reference to it, and
     * calls its static init(Context, String) with a null receiver. A missing class or method only
     * prints a stack trace and sends nothing to Unity.
     */
    public void initBaiduPush(final String apiKey) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Class<?> baiduPushClass = Class.forName("com.elbelor.sdk.push.VPBaiduPush");

                    Method initMethod = baiduPushClass.getDeclaredMethod("init", Context.class, String.class);
                    initMethod.invoke(null, UnityPlayer.currentActivity, apiKey);

                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
   }

    /**
     * The listener is set before ElbeLor.initGCM so that registration callbacks can reach it. Each
     * push event goes to the Unity object GCMReceiver under a fixed method name, carrying the
     * message text for OnMessage and "" or "0" for the others.
     */
    public void initGCM(final String senderId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    PushManager.setListener(new PushManager.OnHandleListener() {
                        public void OnRegistered() {
                            UnityPlayer.UnitySendMessage("GCMReceiver", "OnRegistered", "");
                        }

                        public void OnUnregistered() {
                            UnityPlayer.UnitySendMessage("GCMReceiver", "OnUnregistered", "");
                        }

                        public void OnDeletedMessages() {
                            UnityPlayer.UnitySendMessage("GCMReceiver", "OnDeleteMessages", "0");
                        }

                        public void OnSendError() {
                            UnityPlayer.UnitySendMessage("GCMReceiver", "OnError", "0");
                        }

                        public void OnMessage(String message) {
                            UnityPlayer.UnitySendMessage("GCMReceiver", "OnMessage", message);
                        }
                    });
                    ElbeLor.initGCM(UnityPlayer.currentActivity.getApplicationContext(), senderId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on the caller's thread, unlike most SDK calls in this class.
     */
    public void showNotification(int id, String title, String message, boolean isPopup) {
        ElbeLor.showNotification(UnityPlayer.currentActivity, id, title, message, isPopup);
    }

    /**
     * Ends the session immediately through stopSessionNow on the UI thread; listeners and banner
     * state are left as they are.
     */
    public void destroy() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                vp.stopSessionNow();
            }
        });
    }
    /**
     * Static and independent of UnityPlayer.currentActivity; returns whatever
     * ElbeLor.treatPushMessage decides for the bundle.
     */
    public static boolean treatPushMessage(Context context, Bundle bundle) {
        return ElbeLor.treatPushMessage(context, bundle);
    }
    public void registerPushToken(final String pushToken) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                vp.registerPushToken(pushToken);
            }
        });
    }

    public void unregisterPushToken() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                vp.unregisterPushToken();
            }
        });
    }

    /**
     * The result comes back asynchronously through the listener methods below, not as a return
     * value.
     */
    public void openInterstitial(final String placement) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                vp.openInterstitial(UnityPlayer.currentActivity, placement);
            }
        });
    }

    /**
     * Public so Unity can also resume a held interstitial; it posts continueInvokingInterstitial
     * to the UI thread and logs any exception instead of rethrowing it.
     */
    public void continueOpeningInterstitial() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    beforeOnReadyHandler.continueInvokingInterstitial();
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }
            }
        });
    }

    /**
     * The outcome is reported later through onCachedInterstitial or onFailedToCacheInterstitial.
     */
    public void cacheInterstitial(final String placement) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                vp.cacheInterstitial(UnityPlayer.currentActivity, placement);
            }
        });
    }

    /**
     * Queried on the caller's thread rather than posted to the UI thread, so Unity gets the answer
     * as a direct return value.
     */
    public boolean hasCachedInterstitial(String placement) {
        return vp.hasCachedInterstitial(placement);
    }

    /**
     * The dict string is parsed by QueryParamMap before it is handed to the SDK.
     */
    public void setUserInfo(String dict) {
        VPLog.v(TAG, "setUserInfo("+dict+")");

        ElbeLor.setUserInfo(new QueryParamMap(dict));
    }

    public void setUserLevel(double level) {
        ElbeLor.setUserLevel(level);
    }

    public void setUserFriends(double nrFriends) {
        ElbeLor.setUserFriends(nrFriends);
    }

    public void setUserId(String userId) {
        ElbeLor.setUserId(userId);
    }

    public void setUserServerId(String userServerId) {
        ElbeLor.setUserServerId(userServerId);
    }

    public void setUserGender(String gender) {
        ElbeLor.setUserGender(gender);
    }

    public void setUserBirth(String birth) {
        ElbeLor.setUserBirth(birth);
    }

    public void setUserAccountType(String type) {
        ElbeLor.setUserAccountType(type);
    }

    /**
     * Event tracking calls go straight to vp on the calling thread, without posting.
     */
    public void trackEvent(String eventName) {
        vp.trackEvent(eventName);
    }

    public void trackEventDouble(String eventName, double eventValue) {
        vp.trackEvent(eventName, eventValue);
    }

    @Deprecated
    public void trackEventDict(String eventName, String jsonParam) {
        VPLog.v(TAG, "trackEventDict("+eventName+","+jsonParam+")");

        vp.trackEvent(eventName, new QueryParamMap(jsonParam));
    }

    public void trackEventDouble(String category, String eventName, String param, double eventValue) {
        vp.trackEvent(category, eventName, param, eventValue);
    }

    /**
     * Posted to the UI thread; the ARGB colour and the on/off durations in milliseconds are passed
     * through unchanged.
     */
    public void setNotificationLights(final int argb, final int onMs, final int offMs) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ElbeLor.setNotificationLights(UnityPlayer.currentActivity, argb, onMs, offMs);
            }
        });
    }

    public void setNotificationVibrate(final long[] onOffPattern) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ElbeLor.setNotificationVibrate(UnityPlayer.currentActivity, onOffPattern);
            }
        });
    }

    public void trackPurchaseEvent(String category, String eventName, String label, double revenueAmount, String currency, String orderId, String productId, String campaignId, String contentId){
        vp.trackPurchaseEvent(category, eventName, label, revenueAmount, currency, orderId, productId, campaignId, contentId);
    }

    /**
     * Values go through makeEventString, so a null campaignId or contentId drops that key, and
     * quantity appears only if it is an Integer, Double or String.
     */
    public void onRequestedPurchase(ElbeLor vp, String placement, VPPurchase data) {
        sendUnityMessage("OnRequestPurchase",
                "placement", placement,
                "name", data.getName(),
                "productId", data.getProductId(),
                "quantity", data.getQuantity(),
                "campaignId", data.getCampaignId(),
                "contentId", data.getContentId());
    }

    /**
     * Rewards use their own builder because makeEventString cannot hold arrays. On JSONException
     * only the method name is logged, and Unity receives nothing.
     */
    public void onRequestedReward(ElbeLor vp, String placement, ArrayList<VPReward> rewards) {
        try {
            String jsondata = makeRewardString("OnRequestRewards", placement, rewards);

            UnityPlayer.UnitySendMessage("ElbeLorManager", "HandleNativeEvent", jsondata);
            VPLog.d(TAG, "onRequestedReward " + jsondata);
        } catch (JSONException e) {
            VPLog.v(TAG, "onRequestedReward");
        }
    }

    public void onCachedInterstitial(ElbeLor vp, String placement) {
        sendUnityMessage("OnCacheInterstitial", "placement", placement);
    }

    public void onFailedToCacheInterstitial(ElbeLor vp, String placement, String msg) {
        sendUnityMessage("OnFailToCacheInterstitial", "placement", placement, "error", msg);
    }

    public void onFailedToOpenInterstitial(ElbeLor vp, String placement, String msg) {
        sendUnityMessage("OnFailToOpenInterstitial", "placement", placement, "error", msg);
    }

    public void onClosedInterstitial(ElbeLor vp, String placement) {
        sendUnityMessage("OnCloseInterstitial", "placement", placement);
    }

    public void onRequestedOpen(ElbeLor vp, String placement, String url) {
        // A null url is replaced by "" because makeEventString would otherwise leave out the "url"
        // key.
        sendUnityMessage("OnRequestOpenUrl", "placement", placement, "url", ((url == null) ? "" : url));
    }

    /**
     * The SDK's ready-to-open callback is reported to Unity under the name OnOpenInterstitial.
     */
    public void onReadyToOpenInterstitial(ElbeLor vp, String placement) {
        sendUnityMessage("OnOpenInterstitial", "placement", placement);
    }

    @Override
    public void onCompleteConversion(ElbeLor vp, String placement) {
        sendUnityMessage("OnCompleteConversion", "placement", placement);
    }

    public void setPushEnable(boolean enable) {
        ElbeLor.setPushEnable(UnityPlayer.currentActivity, enable);
    }

    public boolean isPushEnabled() {
        return ElbeLor.isPushEnabled(UnityPlayer.currentActivity);
    }

    // Offerwall

    public void initOfferwall(final String extraParam) {
        // The outcome comes back as OnOfferwallInited or OnFailedToInitOfferwall, carrying nothing
        // but handlerKey; extraParam is passed through unchanged.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                vp.initOfferwall(UnityPlayer.currentActivity, extraParam, new ElbeLor.OfferwallInitListener() {
                    public void inited() {
                        sendUnityMessage("OnOfferwallInited");
                    }

                    public void failedToInit() {
                        sendUnityMessage("OnFailedToInitOfferwall");
                    }
                });
            }
        });
    }

    public void openOfferwall() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                vp.openOfferwall(UnityPlayer.currentActivity, new OnOfferwallClosedListener() {
                    public void closed(boolean updatedPoint) {
                        // The boolean is sent as 1 or 0 because makeEventString writes no Boolean
                        // values.
                        sendUnityMessage("OnOfferwallClosed", "val", updatedPoint ? 1 : 0);
                    }
                });
            }
        });
    }

    /**
     * Every event reaches Unity as a JSON string through ElbeLorManager.HandleNativeEvent,
     * with the event name under "handlerKey". If building the JSON fails, the event is only logged
     * and Unity receives nothing.
     */
    private void sendUnityMessage(String callbackName, Object... arg) {
        try {
            String jsondata = makeEventString(callbackName, arg);

            UnityPlayer.UnitySendMessage("ElbeLorManager", "HandleNativeEvent", jsondata);
            VPLog.d(TAG, callbackName + " " + jsondata);
        } catch (JSONException e) {
            VPLog.v(TAG, callbackName + " " + e.getLocalizedMessage());
        }
    }

    public void usePoint(final int point) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // On success, the remaining points go under "point" and the message under "msg";
                // on failure only "msg" is sent. A null message drops that key.
                vp.usePoint(UnityPlayer.currentActivity, point, new UsePointListener() {
                    public void used(int remainingPoint, String msg) {
                        sendUnityMessage("OnUsePoint", "point", remainingPoint, "msg", msg);
                    }

                    public void failedToUse(String status) {
                        sendUnityMessage("OnFailedToUsePoint", "msg", status);
                    }
                });
            }
        });
    }

    public void getPoint() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Mirrors usePoint: success sends "point" and "msg", failure sends only "msg".
                vp.getPoint(UnityPlayer.currentActivity, new GetPointListener() {
                    public void got(int remainingPoint, String status) {
                        sendUnityMessage("OnGetPoint", "point", remainingPoint, "msg", status);
                    }

                    public void failedToGet(String status) {
                        sendUnityMessage("OnFailedToGetPoint", "msg", status);
                    }
                });
            }
        });
    }

    public void appExecute() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Posted to the UI thread; this call and the two below send no result back to
                // Unity from this class.
                vp.appExecute(UnityPlayer.currentActivity);
            }
        });
    }

    public void joinComplete() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                vp.joinComplete(UnityPlayer.currentActivity);
            }
        });
    }

    public void missionComplete() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                vp.missionComplete(UnityPlayer.currentActivity);
            }
        });
    }

    /**
     * Changes VPLog's level directly on the caller's thread.
     */
    public void setLogLevel(int level) {
        VPLog.setLevel(level);
    }

    public void cacheEndingInterstitial() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                vp.cacheEndingInterstitial(UnityPlayer.currentActivity);
            }
        });
    }

    @Deprecated
    public boolean useEndingInterstitial(Activity activity) {
        // Reads the deprecated key, defaulting to false when it is missing.
        return getMetaValueFromAndroidManifest(activity, CONFIG_KEY_USE_ENDING_INTERSTITIAL, false);
    }

    public boolean isOverridingOnBackPressed(Activity activity) {
        // The default for the newer key is the deprecated key's value. With only
        // use_ending_interstitial=true in the manifest this returns true, while an explicit
        // override_on_back_pressed=false wins over it.
        return getMetaValueFromAndroidManifest(activity, CONFIG_KEY_OVERRIDE_ON_BACK_PRESSED, useEndingInterstitial(activity));
    }


    /**
     * Returns defaultValue whenever the package info, the meta-data bundle or the key is missing.
     * If the key holds a non-boolean value, Bundle.getBoolean also returns defaultValue.
     */
    private boolean getMetaValueFromAndroidManifest(Activity activity, String key, boolean defaultValue) {
        ApplicationInfo ai;
        try {
            ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA);

            if (ai == null) {
                return defaultValue;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return defaultValue;
        }

        Bundle aBundle = ai.metaData;
        if (aBundle != null) {
            if (aBundle.containsKey(key)) {
                return aBundle.getBoolean(key, defaultValue);
            }
        } else {
            return defaultValue;
        }

        return defaultValue;
    }

    /**
     * Second half of the back-press handshake started by onBackPressed. It does nothing unless an
     * activity is pending; otherwise it installs an ending-interstitial handler, forwards the back
     * press to the SDK and clears the pending activity.
     */
    public void continueOnBackPressed() {
        if (activityBackPressed == null) {
            return;
        }

        // The adNotFound and appClose callbacks tell Unity what happened and return the matching
        // manifest flag, which is false when unset; the other callbacks are left empty.
        vp.setEndingInterstitialHandler(new ElbeLor.EndingInterstitialHandler() {
            @Override
            public boolean adNotFound() {
                VPLog.v(TAG, "OnEndingInterstitialNotFound");
                sendUnityMessage("OnEndingInterstitialNotFound");
                return getMetaValueFromAndroidManifest(UnityPlayer.currentActivity, CONFIG_KEY_MANUAL_CLOSE_AFTER_ENDING_INTERSTITIAL_NOT_FOUND, false);

            }

            @Override
            public void onOpened() {
            }

            @Override
            public boolean appClose() {
                VPLog.v(TAG, "OnAppClosingAfterEndingInterstitial");
                sendUnityMessage("OnAppClosingAfterEndingInterstitial");
                return getMetaValueFromAndroidManifest(UnityPlayer.currentActivity, CONFIG_KEY_MANUAL_CLOSE_AFTER_SEEING_ENDING_INTERSTITIAL, false);
            }

            @Override
            public void onBackPressed() {

            }

            @Override
            public void onClosed() {

            }
        });

        ElbeLor.getInstance().onBackPressed(activityBackPressed);
        // Cleared after forwarding, so a repeated continueOnBackPressed call does nothing and the
        // same press never reaches the SDK twice.
        activityBackPressed = null;
    }

    /**
     * First half of the handshake: the press is only recorded and announced to Unity as
     * OnBackPressed, and nothing reaches the SDK until Unity calls continueOnBackPressed. A second
     * press before that replaces the stored activity.
     */
    public void onBackPressed(Activity activity) {
        VPLog.v(TAG, "onBackPressed : "+activity.toString());
        activityBackPressed = activity;
        sendUnityMessage("OnBackPressed");
    }
// VideoAdListener

    public void onCanceled(String placement, Activity activity, int status) {
        VPLog.v(TAG, "onCanceled("+status+")");
        // The Activity argument is not forwarded; Unity receives only the placement and the
        // integer status under "reason".
        sendUnityMessage("OnVideoCanceled", "placement", placement, "reason", status);
    }

    public void onCompletedWatching(String placement, String contentSeq) {
        VPLog.v(TAG, "onCompletedWatching("+placement+")");
        sendUnityMessage("OnVideoCompletedWatching", "placement", placement, "contentSeq", contentSeq);
    }

    public void onAborted(String placement, int playedDuration, int duration) {
        VPLog.v(TAG, "onAborted("+playedDuration+", "+duration+")");
        // playedDuration is sent under the key "position", next to the full duration.
        sendUnityMessage("OnVideoAborted", "placement", placement, "position", playedDuration, "duration", duration);
    }

// VideoActivityOpeningHandler
    private VPVideoActivity.BeforeOpeningHandler videoOpeningHandler = null;

    /**
     * Stores the gate the SDK hands over and continues straight away, so a video opens without
     * waiting for Unity.
     */
    public void handleOpening(String placement, VPVideoActivity.BeforeOpeningHandler beforeOpeningHandler) {
        VPLog.v(TAG, "handleOpening("+placement+")");
        videoOpeningHandler = beforeOpeningHandler;

        continueOpeningVideo();
    }

    /**
     * Posted to the main looper. The runnable reads the stored handler only when it runs and
     * clears it afterwards, so among several continue or cancel calls only the first to run acts,
     * and the rest find null.
     */
    public void continueOpeningVideo() {
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (videoOpeningHandler != null) {
                    videoOpeningHandler.continueOpeningVideo();
                }
                videoOpeningHandler = null;
            }
        });
    }

    /**
     * Follows the same one-shot rule as continueOpeningVideo, but cancels the opening instead.
     */
    public void cancelOpeningVideo() {
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (videoOpeningHandler != null) {
                    videoOpeningHandler.cancelOpeningVideo();
                }
                videoOpeningHandler = null;
            }
        });
    }

    // VideoActivityClosingHandler
    private VPVideoActivity.BeforeClosingHandler videoClosingHandler = null;

    /**
     * placement is only logged, and content and closingType are unused; the gate is stored and
     * continued at once.
     */
    public void handleClosing(String placement, String content, int closingType, VPVideoActivity.BeforeClosingHandler beforeClosingHandler) {
        VPLog.v(TAG, "handleClosing("+placement+")");
        videoClosingHandler = beforeClosingHandler;

        continueClosingVideo();
    }

    /**
     * Same one-shot pattern as continueOpeningVideo: the stored closing handler is continued on
     * the main looper and then cleared.
     */
    public void continueClosingVideo() {
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (videoClosingHandler != null) {
                    videoClosingHandler.continueClosing();
                }
                videoClosingHandler = null;
            }
        });
    }

    /**
     * Shown with the application context of the Unity activity; nothing is shown if that context
     * is null.
     */
    public void showToast(final String message) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context context = UnityPlayer.currentActivity.getApplicationContext();
                if (context != null) {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void clearAllNotifications() {
        // Runs on the caller's thread and cancels every notification this app has shown, not only
        // the SDK's.
        NotificationManager nm = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancelAll();
        }
    }

    public void setNotificationsEnabled(boolean enabled) {
        PushManager.setShowingNotificationEnabled(enabled);
    }

    public void trackAttributedFacebookDeepLink(String url) {
        // An empty url is skipped; otherwise it is parsed with Uri.parse and passed to the SDK.
        if (StringUtils.isNotEmpty(url)) {
            vp.trackAttributedFacebookDeepLink(Uri.parse(url));
        }
    }

    /**
     * Banner state by Unity key: first is the AdContainer stored when the ad is prepared, and
     * second is the VPAdView once attached, null until then. attachBannerView and detachBannerView
     * look entries up by the containerId they receive.
     */
    private Map<String, Pair<AdContainer, VPAdView>> bannerContainers = new HashMap<String, Pair<AdContainer, VPAdView>>();

    /**
     * Sends OnBannerResponse with "code" 99 when the request failed, 1 when no ad was found, and 0
     * on success. Success adds "items" listing the valid indices; for example, a container with 3
     * ads gives [0,1,2], the itemId values attachBannerView accepts. If building the JSON fails,
     * Unity gets nothing.
     */
    private void sendBannerCallback(final String trackId, final AdContainer ad, final boolean error) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject data = new JSONObject();
                try {
                    data.put("handlerKey", "OnBannerResponse");
                    data.put("key", trackId);

                    if (error) {
                        data.put("code", 99);
                    } else if (ad == null) {
                        data.put("code", 1);
                    } else {
                        data.put("code", 0);

                        JSONArray items = new JSONArray();
                        for(int i = 0; i < ad.getAdList().size(); i++) {
                            items.put(i);
                        }
                        data.put("items", items);
                    }

                    UnityPlayer.UnitySendMessage("ElbeLorManager", "HandleNativeEvent", data.toString());
                } catch (Exception ignore) {
                    // Do nothing
                }
            }
        });
    }

    public void setVideoPlayerTitleLayout(int layoutAlignment) {
        // Replaces only the low four bits. For example, current 0x23 and alignment 5 give (0x23 &
        // ~0xf) | 5 = 0x25, leaving the progress bits 0x20 intact; any higher bits of
        // layoutAlignment are discarded.
        int currentLayout = ElbeLor.getInstance().getVideoPlayerLayout();

        // the title alignment occupies the lowest four bits
        currentLayout = (currentLayout & ~0xf) | (layoutAlignment & 0xf);

        ElbeLor.getInstance().setVideoPlayerLayout(currentLayout);
    }

    public void setVideoPlayerProgressLayout(int layoutAlignment) {
        // The alignment is masked with 0xf0, not shifted, so callers must pass it already placed
        // in bits 4 to 7. From 0x25, passing 0x30 gives 0x35, while passing 3 clears the progress
        // bits and gives 0x05.
        int currentLayout = ElbeLor.getInstance().getVideoPlayerLayout();

        // the progress alignment occupies bits 4 to 7
        currentLayout = (currentLayout & ~0xf0) | (layoutAlignment & 0xf0);

        ElbeLor.getInstance().setVideoPlayerLayout(currentLayout);
    }

    /**
     * Depth-first search of the view tree that returns the first UnityPlayer found, or null.
     */
    private UnityPlayer findUnityPlayerView(View v) {
        if (v instanceof UnityPlayer) {
            return (UnityPlayer) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;

            for(int i = 0; i < vg.getChildCount(); i++) {
                UnityPlayer player = findUnityPlayerView(vg.getChildAt(i));

                if (player != null) {
                    return player;
                }
            }
        }

        return null;
    }

    /**
     * placementSize must be JSON with integer placementWidth and placementHeight; for example,
     * {"placementWidth":320,"placementHeight":50} requests a 320x50 custom size. Any parse or
     * build error is logged and reported as code 99, and adNotFound reports code 1.
     */
    public void requestBannerAd(String placement, String placementSize, final String key) {
        try {
            JSONObject data = new JSONObject(placementSize);

            int width = data.getInt("placementWidth");
            int height = data.getInt("placementHeight");

            AdDimension dimension = AdDimension.custom(width, height);

            AdRequestOptions ado = new AdRequestOptions.Builder(UnityPlayer.currentActivity, placement, dimension, new AdListener() {

                @Override
                public void adPrepared(AdContainer adContainer) {
                    Log.d(TAG, "adPrepared");

                    // The prepared container is stored under key with no view yet, replacing any
                    // earlier pair for that key; attachBannerView needs this entry.
                    bannerContainers.put(key, new Pair<AdContainer, VPAdView>(adContainer, null));

                    sendBannerCallback(key, adContainer, false);
                }

                @Override
                public void adNotFound() {
                    Log.d(TAG, "adNotFound");
                    sendBannerCallback(key, null, false);
                }


            }).build();

            ElbeLor.getInstance().requestAd(ado);
        } catch (Exception e) {
            Log.e(TAG, "request ERROR : " + e.getLocalizedMessage());
            sendBannerCallback(key, null, true);
        }
    }

    @SuppressLint("RtlHardcoded")
    public void attachBannerView(String placement, String attachStr) {
        try {
            // Here placement is JSON holding containerId, the key used in requestBannerAd, and
            // itemId, an index from the "items" list; attachStr holds align and a padding object.
            JSONObject data = new JSONObject(placement);
            JSONObject attach = new JSONObject(attachStr);

            final String key = data.getString("containerId");
            final int itemId = data.getInt("itemId");

            final Pair<AdContainer, VPAdView> entry = bannerContainers.get(key);

            if (entry == null || entry.first == null) {
                Log.e(TAG, "Error while BannerView.Attach(). SDK cannot find the banner information of the given ad item.");
                return;
            }

            final AdContainer container = entry.first;

            // An out-of-range itemId, or below it an align outside 0 to 6, returns silently
            // without any message to Unity.
            if (itemId >= container.getAdList().size() || itemId < 0)  {
                return;
            }

            final Ad ad = container.getAdList().get(itemId);

            final int align = attach.getInt("align");
            if (align < 0 || align > 6) {
                return;
            }

            JSONObject p = attach.getJSONObject("padding");
            final int leftPadding = p.getInt("left");
            final int topPadding = p.getInt("top");
            final int rightPadding = p.getInt("right");
            final int bottomPadding = p.getInt("bottom");

            // The view is built and added on the main thread, so the map entry gets its view only
            // once this runnable runs.
            SdkUtils.runOnMainThread(new Runnable() {

                @Override
                public void run() {
                    final VPAdView view = new VPAdView(UnityPlayer.currentActivity);
                    view.load(ad);

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

                    // The padding values become layout margins, in pixels.
                    params.setMargins(leftPadding, topPadding, rightPadding, bottomPadding);

                    // Align codes: 0 is top-centre (default branch), 1 bottom-centre, 2 top-left,
                    // 3 top-right, 4 bottom-left, 5 bottom-right and 6 centre.
                    switch (align) {
                        case 1:
                            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                            break;

                        case 2:
                            params.gravity = Gravity.TOP | Gravity.LEFT;
                            break;

                        case 3:
                            params.gravity = Gravity.TOP | Gravity.RIGHT;
                            break;
                        case 4:
                            params.gravity = Gravity.BOTTOM | Gravity.LEFT;
                            break;
                        case 5:
                            params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                            break;

                        case 6:
                            params.gravity = Gravity.CENTER;
                            break;

                        default:
                            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                            break;
                    }

                    // The banner is added last to the activity's content FrameLayout, so it is
                    // drawn over the existing Unity view.
                    FrameLayout layout = UnityPlayer.currentActivity.findViewById(android.R.id.content);

                    findUnityPlayerView(layout);
                    layout.addView(view, params);

                    // Records the view so detachBannerView can later remove and destroy it.
                    bannerContainers.put(key, new Pair<AdContainer, VPAdView>(container, view));
                }
            });

        } catch (Exception e) {
            Log.w(TAG, e.getLocalizedMessage());
        }

    }

    /**
     * placement carries the same containerId and itemId as in attachBannerView. itemId must parse
     * but is not used, so the container's single recorded view is detached.
     */
    public void detachBannerView(String placement, final boolean exitingApp) {
        try {
            JSONObject data = new JSONObject(placement);
            final String key = data.getString("containerId");

            // the item index is only required to be present
            data.getInt("itemId");

            final Pair<AdContainer, VPAdView> entry = bannerContainers.get(key);

            if (entry == null || entry.first == null) {
                return;
            }

            // With an attached view, removal and destroy are posted to the main thread and the
            // entry is dropped. Without one, the entry is kept for a later attach, unless
            // exitingApp is true, in which case it is dropped too.
            if (entry.second != null) {
                final VPAdView adView = entry.second;
                SdkUtils.runOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        ViewGroup vg = (ViewGroup) adView.getParent();

                        if (vg != null) {
                            vg.removeView(adView);
                        }

                        adView.destroy();
                    }
                });
            } else if (!exitingApp) {
                // don't do anything
                return;
            }
            // The map entry is removed at once; the posted runnable keeps its own reference to the
            // view.
            bannerContainers.remove(key);
        } catch (Exception e) {
            Log.w(TAG, e.getLocalizedMessage());
        }
    }
}
