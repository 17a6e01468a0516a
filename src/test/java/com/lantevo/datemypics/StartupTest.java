package com.lantevo.datemypics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.lantevo.datemypics.server.AppServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Jobs 1 to 4: login, the main screen, the interstitial ad and push notifications. */
public class StartupTest extends AppTestBase {

    @Test
    public void loginOpensMainScreenOnSettingsThenCamera() throws Exception {
        MainScreenActivity main = login();
        assertEquals(1, server.sessions.size());
        assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());

        MainScreenActivity again = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        assertEquals(1, ((ViewPager) again.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void failedLoginShowsToastAndStays() throws Exception {
        server.stop();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_btn).performClick();
        idleUntil(() -> "Network Error! Please try again!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        MainScreenActivity main = login();
        main.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void adShowsOnFirstResumeAndEveryTenth() throws Exception {
        GlobalVars.setAdvFreq(0);
        login();
        idleUntil(() -> ShadowLog.getLogsForTag("InterstitialAd").size() == 1);
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").get(0).msg.contains("ca-app-pub-test/1"));

        ActivityController<MainScreenActivity> controller = Robolectric.buildActivity(MainScreenActivity.class).setup();
        for (int i = 0; i < 8; i++) {
            controller.pause().resume();
        }
        idleUntil(() -> GlobalVars.getAdvFreq() == 10);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
        controller.pause().resume();
        idleUntil(() -> ShadowLog.getLogsForTag("InterstitialAd").size() == 2);
    }

    @Test
    public void failedAdLoadLogsReason() throws Exception {
        server.stop();
        server = new AppServer("");
        System.setProperty("server.url", server.url());
        GlobalVars.setAdvFreq(0);
        login();
        idleUntil(() -> !ShadowLog.getLogsForTag("InterstitialSample").isEmpty());
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("InterstitialSample").get(0);
        assertEquals(Log.DEBUG, item.type);
        assertEquals("onAdFailedToLoad (Invalid request)", item.msg);
    }

    @Test
    public void pushBecomesNotificationThatOpensLogin() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "hello"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());

        GcmIntentService service = Robolectric.buildService(GcmIntentService.class, started).create().get();
        service.onHandleIntent(started);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("Received: hello", shadowOf(notification).getContentText().toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), opens.getComponent().getClassName());

        service.onHandleIntent(new Intent().putExtra("message_type", "send_error").putExtra("error", "x"));
        assertTrue(shadowOf(shadowOf(nm).getNotification(1)).getContentText().toString().startsWith("Send error: "));
        service.onHandleIntent(new Intent().putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
        assertTrue(shadowOf(shadowOf(nm).getNotification(1)).getContentText().toString().startsWith("Deleted messages on server: "));
    }
}
