/*
 * Runs MyService under Robolectric against the backend from Host, whose test data yields a newest
 * notification with id 7. A started service polls through its ajax field; the tests pump the main
 * looper until a poll has stored data or finished, then inspect storage and the
 * NotificationManager shadow. They cover storing and showing the newest notification once, the
 * restart on destroy, and the foreground notification channel on Android 8.
 */
package com.zalveno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;

import com.zalveno.android.modul.Initialize;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    @Rule
    public final Host host = new Host();
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aPollStoresAndShowsTheNewestNotificationOnce() throws Exception {
        MyService service = Robolectric.buildService(MyService.class).create().startCommand(0, 1).get();
        // Polls run in the background, so the test waits until the list is in storage.
        Host.runUntil(() -> Initialize.isStorageExist(app, "dataNotification"));

        JSONArray stored = new JSONArray(Initialize.getStorage(app, "dataNotification"));
        assertEquals(1, stored.length());
        JSONObject newest = stored.getJSONObject(0);
        assertEquals(7, newest.getInt("id"));
        assertEquals(0, newest.getInt("status"));
        // The newest item is stored unread and not yet shown, and lastNotifID keeps its id as
        // text; a later poll that finds the same id shows nothing.
        assertFalse(newest.getBoolean("isShown"));
        assertEquals("7", Initialize.getStorage(app, "lastNotifID"));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(manager).getNotification(0);
        assertEquals("Newest", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Newest content", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The next poll, 5 s later, finds the same newest id.
        manager.cancel(0);
        // Keeping the first Ajax lets the wait below tell a new poll from the old one.
        Ajax firstPoll = service.ajax;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Host.runUntil(() -> service.ajax != firstPoll && service.ajax.getStatus() == AsyncTask.Status.FINISHED);
        // With notification 0 cancelled above, its absence shows the same id was not posted again,
        // and the stored list did not grow.
        assertNull(shadowOf(manager).getNotification(0));
        assertEquals(1, new JSONArray(Initialize.getStorage(app, "dataNotification")).length());
    }

    @Test
    public void restarterStartsMyServiceAgainWhenItIsDestroyedAndTheOldOneStopsPolling() {
        ServiceController<MyService> controller = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        MyService service = controller.get();
        Host.runUntil(() -> service.ajax.getStatus() == AsyncTask.Status.FINISHED);
        Ajax lastPoll = service.ajax;
        // Destroying the service sends the broadcast Restarter answers by starting MyService
        // again; idling delivers it.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The same Ajax after 5 s means the destroyed service scheduled no further poll.
        assertSame(lastPoll, service.ajax);
    }

    @Test
    public void onAndroid8ItRunsInTheForegroundUnderItsOwnChannel() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field set by reflection to take the Android 8 branch, and it
        // is restored in finally so later tests in the same JVM see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O);
        try {
            MyService service = Robolectric.buildService(MyService.class).create().get();
            // The foreground notification uses the service's own channel id.
            assertEquals("com.hometogel", shadowOf(service).getLastForegroundNotification().getChannelId());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
