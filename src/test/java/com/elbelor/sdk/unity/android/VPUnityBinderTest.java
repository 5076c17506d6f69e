/*
 * Drives each VPUnityBinder method as Unity would and checks two outputs: the lines Unity
 * receives, captured by redirecting System.out, and the messages logged under a tag, read from
 * ShadowLog. gInstance and ElbeLor's shared instance outlive each test. So setUp builds a new
 * activity, resets the private lifecycle field and re-runs init, then drains both outputs so a
 * test sees only what it causes. The reading helpers run the main looper first, so results posted
 * to the UI thread are counted. Assertions compare whole lists, so an extra or missing line fails
 * a test just as a wrong one does.
 */
package com.elbelor.sdk.unity.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elbelor.sdk.ElbeLor;
import com.elbelor.sdk.VPAdView;
import com.elbelor.sdk.VPPurchase;
import com.elbelor.sdk.VPReward;
import com.elbelor.sdk.VPVideoActivity;
import com.elbelor.sdk.push.PushManager;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Each job of the binder through VPUnityBinder.gInstance, as Unity calls it, with the SDK stand-in behind it. */
@RunWith(RobolectricTestRunner.class)
public class VPUnityBinderTest {
    /**
     * Prefix of every ad event line Unity receives; the JSON payload follows the space.
     */
    private static final String EVENT = "ElbeLorManager.HandleNativeEvent ";
    /**
     * A 320 by 50 size. ElbeLor.requestAd prepares one ad for any size with both sides above zero,
     * so banners requested with it get item 0.
     */
    private static final String SIZE = "{\"placementWidth\":320,\"placementHeight\":50}";

    private final VPUnityBinder binder = VPUnityBinder.gInstance;
    private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
    private final PrintStream standardOut = System.out;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Autoflush is on, so each println lands in the buffer at once and unityGot sees it.
        System.setOut(new PrintStream(unity, true));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Runs before init, so init itself is made while the binder counts as having had no
        // session call yet.
        resetLifecycle();
        // Re-running init puts back the app id and listener that earlier tests may have changed,
        // such as offerwallFailsUntilInitGivesAnAppId clearing the app id.
        binder.init("app-1", "token-1", "Unity", "1.0");
        // Discards anything init sent to Unity, so the test's first assertion starts from an empty
        // buffer.
        unityGot();
        // Drops init's own log line, which the ElbeLor init always writes under the ElbeLor tag.
        ShadowLog.reset();
    }

    @After
    public void restoreOut() {
        // Without this, System.out would stay pointed at a buffer nobody reads after the test.
        System.setOut(standardOut);
    }

    /** gInstance lives for the whole run: each test starts before the first session call. */
    private void resetLifecycle() throws Exception {
        // The field is private, hence reflection. setInt needs it to be an int field, or setUp
        // throws and every test fails.
        Field lifecycle = VPUnityBinder.class.getDeclaredField("lifecycle");
        lifecycle.setAccessible(true);
        lifecycle.setInt(binder, -1);
    }

    /** The lines Unity received since the last look, with each " written as '. */
    private List<String> unityGot() {
        shadowOf(Looper.getMainLooper()).idle();
        // Quotes become apostrophes so that expected JSON can be written without escaping.
        String out = unity.toString().replace('"', '\'');
        unity.reset();
        // The empty case is handled separately because "".split("\n") gives one empty string,
        // which would read as a blank line received.
        return out.isEmpty() ? Collections.emptyList() : Arrays.asList(out.split("\n"));
    }

    private void assertUnityGot(String... lines) {
        assertEquals(Arrays.asList(lines), unityGot());
    }

    private List<String> logged(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        // Clearing the log makes the next call return only newer messages for any tag.
        ShadowLog.reset();
        return messages;
    }

    private void assertSdkLogged(String... messages) {
        assertEquals(Arrays.asList(messages), logged("ElbeLor"));
    }

    /** Sets a meta-data value, as the app's manifest would. */
    private void setMetaData(String key, boolean value) {
        // Writes into the package info that Robolectric serves to getApplicationInfo, so the
        // binder reads the value as manifest meta-data.
        ApplicationInfo info = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo;
        // The meta-data bundle is null when the manifest declares none, so it is created before
        // the first put.
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putBoolean(key, value);
    }

    private FrameLayout content() {
        return activity.findViewById(android.R.id.content);
    }

    private static String banner(String key, int itemId) {
        // Builds the key a banner was requested under plus the index of one ad in that response.
        // For example, banner("top", 0) gives {"containerId":"top","itemId":0}.
        return "{\"containerId\":\"" + key + "\",\"itemId\":" + itemId + "}";
    }

    private static String attach(int align) {
        // Padding 1, 2, 3, 4 is checked as the view's left, top, right and bottom margins in
        // bannerIsRequestedAttachedAndDetached.
        return "{\"align\":" + align + ",\"padding\":{\"left\":1,\"top\":2,\"right\":3,\"bottom\":4}}";
    }

    // 1. Start

    @Test
    public void initSetsSdkFieldsAndRegistersForEveryCallback() {
        // The listener is cleared first. The cacheInterstitial event reaching Unity then proves
        // that init registered the binder again; with no listener, ElbeLor.cacheInterstitial would
        // throw.
        ElbeLor.getInstance().setListener(null);

        binder.init("app-2", "token-2", "Cocos", "2.1");

        // The platform name is expected with "Android " in front of it.
        assertEquals("Android Cocos", ElbeLor.SDK_TYPE);
        assertEquals("2.1", ElbeLor.SDK_VERSION);
        assertSdkLogged("init(app-2, token-2) Android Cocos 2.1");
        binder.cacheInterstitial("after-init");
        assertUnityGot(EVENT + "{'handlerKey':'OnCacheInterstitial','placement':'after-init'}");
    }

    // 2. Test mode

    @Test
    public void testModeIsKeptByTheSdk() {
        VPUnityBinder.setTest(true);
        assertTrue(VPUnityBinder.isTest());
        VPUnityBinder.setTest(false);
        assertFalse(VPUnityBinder.isTest());
    }

    // 3. Session

    @Test
    public void sessionCallsReachTheSdkAndDestroyEndsIt() {
        binder.unityOnStart();
        binder.unityOnStop();
        binder.destroy();

        // destroy is expected to end the session at once through stopSessionNow.
        assertSdkLogged("onStart(" + activity + ")", "onStop(" + activity + ")", "stopSessionNow()");
    }

    @Test
    public void firstKindOfSessionCallFixesTheMode() throws Exception {
        // The first session call uses the activity form, so the two unity calls after it are
        // expected to be dropped. Only one onStart and one onStop are logged.
        binder.onStart(activity);
        binder.unityOnStart();
        binder.unityOnStop();
        binder.onStop(activity);
        assertSdkLogged("onStart(" + activity + ")", "onStop(" + activity + ")");

        // After a reset, a unity call comes first, so the activity-less onStart and onStop are
        // dropped. The log follows the unity calls' order: onStop, then onStart.
        resetLifecycle();
        binder.unityOnStop();
        binder.onStart();
        binder.onStop();
        binder.unityOnStart();
        assertSdkLogged("onStop(" + activity + ")", "onStart(" + activity + ")");
    }

    @Test
    public void onStartWithoutCurrentActivityIsReported() {
        UnityPlayer.currentActivity = null;

        binder.onStart();

        // Without a current activity, the only ElbeLor line expected is "report"; no onStart is
        // forwarded.
        assertEquals(Arrays.asList("report"), logged("ElbeLor"));
    }

    // 4. Interstitial

    @Test
    public void interstitialIsCachedOpenedWatchedAndClosed() {
        binder.cacheInterstitial("stage");
        assertTrue(binder.hasCachedInterstitial("stage"));

        binder.openInterstitial("stage");

        // ElbeLor.openInterstitial removes the placement from its cache, so one open uses up one
        // cache.
        assertFalse(binder.hasCachedInterstitial("stage"));
        List<String> got = unityGot();
        assertEquals(4, got.size());
        assertEquals(EVENT + "{'handlerKey':'OnCacheInterstitial','placement':'stage'}", got.get(0));
        assertEquals(EVENT + "{'handlerKey':'OnOpenInterstitial','placement':'stage'}", got.get(1));
        // contentSeq counts videos played by the shared ElbeLor instance across the whole run, so
        // its value depends on earlier tests and is matched as any digits.
        assertTrue(got.get(2), got.get(2).matches(
                "ElbeLorManager.HandleNativeEvent \\{'handlerKey':'OnVideoCompletedWatching','placement':'stage','contentSeq':'\\d+'}"));
        assertEquals(EVENT + "{'handlerKey':'OnCloseInterstitial','placement':'stage'}", got.get(3));
    }

    @Test
    public void interstitialFailsWithoutPlacementOrCache() {
        binder.cacheInterstitial("");
        binder.openInterstitial("never-cached");

        // An empty placement fails at caching with ElbeLor's "no placement given". Opening a
        // placement never cached fails with its name in the message.
        assertUnityGot(EVENT + "{'handlerKey':'OnFailToCacheInterstitial','placement':'','error':'no placement given'}",
                EVENT + "{'handlerKey':'OnFailToOpenInterstitial','placement':'never-cached','error':'no interstitial cached for never-cached'}");
    }

    // 5. Ad actions the SDK reports, through the listener it holds

    @Test
    public void adActionsReachUnityWithNullFieldsHandled() {
        ElbeLor vp = ElbeLor.getInstance();

        binder.onRequestedPurchase(vp, "shop", new VPPurchase("gem", "p-1", 3, null, "c-9"));
        binder.onRequestedReward(vp, "gift", new ArrayList<VPReward>(Arrays.asList(
                new VPReward("item", "coin", 5, null), new VPReward("point", "star", 1, "camp-2"))));
        binder.onRequestedReward(vp, "empty", new ArrayList<VPReward>());
        binder.onRequestedOpen(vp, "link", null);
        binder.onCompleteConversion(vp, "install");

        // Null fields must not break the JSON: a null reward campaignId and a null url both arrive
        // as '', and an empty reward list as [].
        assertUnityGot(EVENT + "{'handlerKey':'OnRequestPurchase','placement':'shop','name':'gem','productId':'p-1','quantity':3,'contentId':'c-9'}",
                EVENT + "{'handlerKey':'OnRequestRewards','rewards':[{'type':'item','name':'coin','quantity':5,'campaignId':''},"
                        + "{'type':'point','name':'star','quantity':1,'campaignId':'camp-2'}],'placement':'gift'}",
                EVENT + "{'handlerKey':'OnRequestRewards','rewards':[],'placement':'empty'}",
                EVENT + "{'handlerKey':'OnRequestOpenUrl','placement':'link','url':''}",
                EVENT + "{'handlerKey':'OnCompleteConversion','placement':'install'}");
    }

    // 6. Video ads

    @Test
    public void videoHandlersRunAtMostOnceAndVideoEventsReachUnity() {
        final int[] calls = new int[3];
        binder.handleOpening("clip", new VPVideoActivity.BeforeOpeningHandler() {
            public void continueOpeningVideo() {
                calls[0]++;
            }

            public void cancelOpeningVideo() {
                calls[1]++;
            }
        });
        // cancel is called after continue on the same stored handler. The expected counts [1, 0,
        // 1] show that only the first of the two ran.
        binder.continueOpeningVideo();
        binder.cancelOpeningVideo();
        binder.handleClosing("clip", "content", 0, new VPVideoActivity.BeforeClosingHandler() {
            public void continueClosing() {
                calls[2]++;
            }
        });
        binder.continueClosingVideo();
        // Drops whatever handleOpening and handleClosing sent to Unity, so only the three events
        // below are compared.
        unityGot();
        assertEquals("[1, 0, 1]", Arrays.toString(calls));

        binder.onCanceled("clip", activity, 2);
        binder.onAborted("clip", 10, 30);
        binder.onCompletedWatching("clip", "7");
        assertUnityGot(EVENT + "{'handlerKey':'OnVideoCanceled','placement':'clip','reason':2}",
                EVENT + "{'handlerKey':'OnVideoAborted','placement':'clip','position':10,'duration':30}",
                EVENT + "{'handlerKey':'OnVideoCompletedWatching','placement':'clip','contentSeq':'7'}");
    }

    // 7. Video player layout

    @Test
    public void layoutSettersKeepEachOthersBits() {
        // Title 0x3 and progress 0x50 combine to 0x53. Setting title to 0x91 then gives 0x51:
        // progress's 0x50 is kept and only 1 comes from the new value. Setting progress to 0x2f
        // gives 0x21: title's 1 is kept.
        binder.setVideoPlayerTitleLayout(0x3);
        binder.setVideoPlayerProgressLayout(0x50);
        assertEquals(0x53, ElbeLor.getInstance().getVideoPlayerLayout());

        binder.setVideoPlayerTitleLayout(0x91);
        assertEquals(0x51, ElbeLor.getInstance().getVideoPlayerLayout());
        binder.setVideoPlayerProgressLayout(0x2f);
        assertEquals(0x21, ElbeLor.getInstance().getVideoPlayerLayout());
    }

    // 8. User profile

    @Test
    public void userProfileReachesTheSdk() {
        binder.setUserInfo("{\"level\":7}");
        binder.setUserLevel(12);
        binder.setUserFriends(30);
        binder.setUserId("u-1");
        binder.setUserServerId("s-1");
        binder.setUserGender("f");
        binder.setUserBirth("2000-01-02");
        binder.setUserAccountType("google");

        assertSdkLogged("setUserInfo({level=7})", "setUserLevel(12.0)", "setUserFriends(30.0)", "setUserId(u-1)",
                "setUserServerId(s-1)", "setUserGender(f)", "setUserBirth(2000-01-02)", "setUserAccountType(google)");
    }

    // 9. Event tracking

    @Test
    public void eventsAreTracked() {
        binder.trackEvent("open");
        binder.trackEventDouble("score", 1.5);
        binder.trackEventDouble("game", "win", "stage-3", 2);
        binder.trackEventDict("shop", "{\"item\":\"sword\"}");
        binder.trackPurchaseEvent("iap", "buy", "pack", 0.99, "USD", "o-1", "p-1", "c-1", "t-1");

        assertSdkLogged("trackEvent(open)", "trackEvent(score, 1.5)", "trackEvent(game, win, stage-3, 2.0)",
                "trackEvent(shop, {item=sword})", "trackPurchaseEvent(iap, buy, pack, 0.99, USD, o-1, p-1, c-1, t-1)");
    }

    // 10. Facebook deep link

    @Test
    public void deepLinkIsTrackedUnlessEmpty() {
        binder.trackAttributedFacebookDeepLink("");
        binder.trackAttributedFacebookDeepLink(null);
        binder.trackAttributedFacebookDeepLink("fb://app?ref=ad");

        assertSdkLogged("trackAttributedFacebookDeepLink(fb://app?ref=ad)");
    }

    // 11. Campaign actions

    @Test
    public void campaignActionsReachTheSdk() {
        binder.appExecute();
        binder.joinComplete();
        binder.missionComplete();

        assertSdkLogged("appExecute(" + activity + ")", "joinComplete(" + activity + ")", "missionComplete(" + activity + ")");
    }

    // 12. Offerwall

    @Test
    public void offerwallInitsOpensAndSpendsPoints() {
        binder.initOfferwall("extra");
        binder.openOfferwall();
        ElbeLor.getInstance().addPoint(30);
        // The balance is 30 after addPoint. The uses then run: 10 leaves 20; 25 is more than 20,
        // so ElbeLor refuses it and the balance stays 20; 20 leaves 0.
        binder.getPoint();
        binder.usePoint(10);
        binder.usePoint(25);
        binder.usePoint(20);

        assertUnityGot(EVENT + "{'handlerKey':'OnOfferwallInited'}",
                EVENT + "{'handlerKey':'OnOfferwallClosed','val':0}",
                EVENT + "{'handlerKey':'OnGetPoint','point':30,'msg':'balance 30'}",
                EVENT + "{'handlerKey':'OnUsePoint','point':20,'msg':'used 10'}",
                EVENT + "{'handlerKey':'OnFailedToUsePoint','msg':'cannot use 25 of 20'}",
                EVENT + "{'handlerKey':'OnUsePoint','point':0,'msg':'used 20'}");
    }

    @Test
    public void offerwallFailsUntilInitGivesAnAppId() {
        // Re-initing with an empty app id makes ElbeLor.initOfferwall fail. getPoint then fails
        // because the offerwall never got inited.
        binder.init("", "token-1", "Unity", "1.0");
        binder.initOfferwall("extra");
        binder.getPoint();

        assertUnityGot(EVENT + "{'handlerKey':'OnFailedToInitOfferwall'}",
                EVENT + "{'handlerKey':'OnFailedToGetPoint','msg':'offerwall not inited'}");
    }

    // 13. Banner ads

    @Test
    public void bannerIsRequestedAttachedAndDetached() {
        binder.requestBannerAd("main", SIZE, "top");
        // Code 0 means ads were prepared. items lists each ad's index, here [0] for the one ad
        // ElbeLor makes.
        assertUnityGot(EVENT + "{'handlerKey':'OnBannerResponse','key':'top','code':0,'items':[0]}");

        binder.attachBannerView(banner("top", 0), attach(5));
        VPAdView view = (VPAdView) content().getChildAt(content().getChildCount() - 1);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        // Align 5 maps to the bottom-right corner, the same gravity listed at index 5 in
        // bannerAlignSetsGravityAndBadAttachIsRefused.
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, params.gravity);
        assertEquals("1 2 3 4", params.leftMargin + " " + params.topMargin + " " + params.rightMargin + " " + params.bottomMargin);

        binder.detachBannerView(banner("top", 0), false);
        // The looper is run before the check, so a removal posted to the main thread is counted
        // too.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view.getParent());
    }

    @Test
    public void bannerResponseCodes() {
        // A zero width makes ElbeLor answer adNotFound, expected as code 1 with no items. Text
        // that is not JSON is expected as code 99.
        binder.requestBannerAd("main", "{\"placementWidth\":0,\"placementHeight\":50}", "none");
        binder.requestBannerAd("main", "not json", "bad");

        assertUnityGot(EVENT + "{'handlerKey':'OnBannerResponse','key':'none','code':1}",
                EVENT + "{'handlerKey':'OnBannerResponse','key':'bad','code':99}");
    }

    @Test
    public void bannerAlignSetsGravityAndBadAttachIsRefused() {
        // Index is the align value Unity sends: 0 top center, 1 bottom center, 2 top left, 3 top
        // right, 4 bottom left, 5 bottom right, 6 center.
        int[] gravities = {Gravity.TOP | Gravity.CENTER_HORIZONTAL, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT, Gravity.BOTTOM | Gravity.LEFT,
                Gravity.BOTTOM | Gravity.RIGHT, Gravity.CENTER};
        for (int align = 0; align < gravities.length; align++) {
            binder.requestBannerAd("main", SIZE, "align-" + align);
            binder.attachBannerView(banner("align-" + align, 0), attach(align));
            ViewGroup.LayoutParams params = content().getChildAt(content().getChildCount() - 1).getLayoutParams();
            assertEquals("align " + align, gravities[align], ((FrameLayout.LayoutParams) params).gravity);
        }
        int children = content().getChildCount();

        binder.requestBannerAd("main", SIZE, "refused");
        // Each attach must be refused: align 7 and -1 fall outside 0 to 6, items 1 and -1 are not
        // in a one-ad response, and "unknown" was never requested.
        binder.attachBannerView(banner("refused", 0), attach(7));
        binder.attachBannerView(banner("refused", 0), attach(-1));
        binder.attachBannerView(banner("refused", 1), attach(0));
        binder.attachBannerView(banner("refused", -1), attach(0));
        binder.attachBannerView(banner("unknown", 0), attach(0));

        assertEquals(children, content().getChildCount());
    }

    @Test
    public void detachKeepsAnUnattachedBannerUnlessExiting() {
        binder.requestBannerAd("main", SIZE, "kept");
        // Detaching a banner that was never attached, with false, keeps it, so the attach below
        // still adds a view.
        binder.detachBannerView(banner("kept", 0), false);
        binder.attachBannerView(banner("kept", 0), attach(0));
        int children = content().getChildCount();
        binder.detachBannerView(banner("kept", 0), false);
        assertEquals(children - 1, content().getChildCount());
        // Once an attached banner is detached, it is gone, and attaching it again adds nothing.
        binder.attachBannerView(banner("kept", 0), attach(0));
        assertEquals(children - 1, content().getChildCount());

        binder.requestBannerAd("main", SIZE, "exit");
        // With true, even an unattached banner is dropped, so the attach below is expected to add
        // nothing.
        binder.detachBannerView(banner("exit", 0), true);
        binder.attachBannerView(banner("exit", 0), attach(0));
        assertEquals(children - 1, content().getChildCount());
    }

    // 14. Back button and ending interstitial

    @Test
    public void backPressShowsTheEndingInterstitialAndClosesTheApp() {
        binder.cacheEndingInterstitial();
        binder.onBackPressed(activity);
        assertUnityGot(EVENT + "{'handlerKey':'OnBackPressed'}");
        // The back press only tells Unity; the app closes only when Unity answers with
        // continueOnBackPressed.
        assertFalse(activity.isFinishing());

        binder.continueOnBackPressed();

        assertUnityGot(EVENT + "{'handlerKey':'OnAppClosingAfterEndingInterstitial'}");
        // ElbeLor's onBackPressed finishes the activity unless appClose, or adNotFound when none
        // was cached, returns true.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backPressWithoutEndingInterstitialHonoursManualClose() {
        setMetaData("com.elbelor.sdk.ad.manual_close_after_ending_interstitial_not_found", true);
        // Called before any back press, continueOnBackPressed is expected to send nothing.
        binder.continueOnBackPressed();
        assertUnityGot();

        binder.onBackPressed(activity);
        binder.continueOnBackPressed();
        // The second continue is expected to do nothing, so one back press gives at most one
        // OnEndingInterstitialNotFound.
        binder.continueOnBackPressed();

        assertUnityGot(EVENT + "{'handlerKey':'OnBackPressed'}", EVENT + "{'handlerKey':'OnEndingInterstitialNotFound'}");
        // The manual-close meta-data makes adNotFound report a manual close, so ElbeLor does not
        // finish the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backPressOverrideReadsTheManifest() {
        assertFalse(binder.isOverridingOnBackPressed(activity));
        setMetaData(VPUnityBinder.CONFIG_KEY_USE_ENDING_INTERSTITIAL, true);
        assertTrue(binder.useEndingInterstitial(activity));
        // Turning on the ending interstitial also turns on the back-press override by default,
        // while an explicit false for the override wins.
        assertTrue(binder.isOverridingOnBackPressed(activity));
        setMetaData(VPUnityBinder.CONFIG_KEY_OVERRIDE_ON_BACK_PRESSED, false);
        assertFalse(binder.isOverridingOnBackPressed(activity));
    }

    // 15. Push

    @Test
    public void pushEventsReachUnity() {
        binder.initGCM("sender-1");
        // The listener is read after initGCM, which is expected to register it; ElbeLor.initGCM
        // calls its OnRegistered right away.
        PushManager.OnHandleListener listener = PushManager.getListener();
        listener.OnUnregistered();
        listener.OnDeletedMessages();
        listener.OnSendError();
        Bundle push = new Bundle();
        push.putString("message", "hello");

        assertTrue(VPUnityBinder.treatPushMessage(activity, push));
        assertFalse(VPUnityBinder.treatPushMessage(activity, new Bundle()));
        // Events without an argument end in a space with nothing after it. Deleted-message and
        // error events are expected to carry 0.
        assertUnityGot("GCMReceiver.OnRegistered ", "GCMReceiver.OnUnregistered ", "GCMReceiver.OnDeleteMessages 0",
                "GCMReceiver.OnError 0", "GCMReceiver.OnMessage hello");

        binder.initBaiduPush("baidu-key");
        binder.registerPushToken("token-9");
        binder.unregisterPushToken();
        assertSdkLogged("initGCM(sender-1)", "VPBaiduPush.init(baidu-key)", "registerPushToken(token-9)", "unregisterPushToken()");

        // ElbeLor reads this flag from shared preferences with true as the default when nothing
        // was stored.
        assertTrue(binder.isPushEnabled());
        binder.setPushEnable(false);
        assertFalse(binder.isPushEnabled());
    }

    // 16. Notifications

    @Test
    public void notificationsAreShownWithLightsAndVibrateAndCleared() {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        binder.setNotificationsEnabled(true);
        binder.setNotificationLights(0xff00ff00, 100, 200);
        binder.setNotificationVibrate(new long[] {0, 50});

        binder.showNotification(7, "title", "message", false);

        Notification notification = shadowOf(nm).getNotification(7);
        assertEquals("message", shadowOf(notification).getContentText());
        assertEquals(0xff00ff00, notification.ledARGB);
        assertEquals("[0, 50]", Arrays.toString(notification.vibrate));

        binder.setNotificationsEnabled(false);
        binder.showNotification(8, "title", "message", false);
        // Turned back on before the assertion, so a failure here still leaves notifications
        // enabled for the clearing step and later tests.
        binder.setNotificationsEnabled(true);
        assertNull(shadowOf(nm).getNotification(8));

        binder.clearAllNotifications();
        assertEquals(0, shadowOf(nm).size());
    }

    // 17. Toast

    @Test
    public void toastShowsTheMessage() {
        binder.showToast("saved");
        // The toast is shown through the main thread, so the looper must run before the latest
        // toast is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("saved", ShadowToast.getTextOfLatestToast());
    }

    // 18. Log level

    @Test
    public void logLevelDropsMessagesBelowIt() {
        binder.setLogLevel(Log.VERBOSE);
        binder.setUserInfo("{}");
        assertEquals(Arrays.asList("setUserInfo({})"), logged("VPUnityBinder"));

        binder.setLogLevel(Log.INFO);
        binder.setUserInfo("{}");
        // At INFO, the binder's own setUserInfo line is dropped, so that line is logged below
        // INFO.
        assertEquals(0, logged("VPUnityBinder").size());
    }
}
