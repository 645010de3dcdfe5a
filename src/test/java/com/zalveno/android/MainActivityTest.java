/*
 * Exercises MainActivity under Robolectric with Host as a rule, so each test gets a fresh backend
 * on test-data.json with Initialize.ip_server pointing at it. Tests launch the activity, pump the
 * main looper until the background request is answered and the WebView has been asked for a page,
 * then play the WebView engine's part by calling the WebViewClient callbacks directly. They check
 * the user agent switch and splash on first run, link routing and the in-app history, Back with
 * the exit dialog, pull-to-refresh, and the notification bar's count and blinking.
 */
package com.zalveno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import com.zalveno.android.modul.Initialize;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final Host host = new Host();

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Launches MainActivity and waits until it asks its WebView for the first page. */
    static MainActivity loaded() {
        MainActivity activity = launch();
        // The first load happens only after the backend reply arrives on a background thread, so
        // the looper is pumped until a URL is recorded.
        Host.runUntil(() -> shadowOf(activity.myWebView).getLastLoadedUrl() != null);
        return activity;
    }

    @Test
    public void firstRunLoadsWithTheDesktopAgentThenReloadsWithTheStockOneAndHidesTheSplash() {
        MainActivity activity = loaded();
        WebView web = activity.myWebView;
        assertEquals("http://site.test/home", shadowOf(web).getLastLoadedUrl());
        // On a fresh install the first page is requested with the desktop agent.
        assertEquals(activity.DESKTOP_USER_AGENT, web.getSettings().getUserAgentString());
        assertNotEquals(activity.DESKTOP_USER_AGENT, activity.OLD_USER_AGENT);

        // From here on the engine finishes each page it is asked to load.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        // Finishing the first page swaps in the stock agent while the splash is still up.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://site.test/home");
        assertEquals(activity.OLD_USER_AGENT, web.getSettings().getUserAgentString());
        assertEquals(View.VISIBLE, activity.logoView.getVisibility());

        // The splash hides only on a later turn of the looper, so the test waits for it.
        Host.runUntil(() -> activity.logoView.getVisibility() == View.GONE);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        // isFirst is now stored, which is why a second launch starts straight away with the stock
        // agent.
        assertNotEquals("", Initialize.getStorage(activity, "isFirst"));

        MainActivity second = launch();
        assertEquals(second.OLD_USER_AGENT, second.myWebView.getSettings().getUserAgentString());
    }

    @Test
    public void anUnreadableReplyShowsAToastAndLoadsNothing() throws Exception {
        // A port nobody listens on makes the request fail, and the only visible result is a toast.
        Host.pointAtClosedPort();
        MainActivity activity = launch();
        Host.runUntil(() -> ShadowToast.getLatestToast() != null);
        // Extra looper time shows that no page load is queued after the toast.
        idle(1000);
        assertNull(shadowOf(activity.myWebView).getLastLoadedUrl());
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void anIntentLinkGoesToTheAppThatResolvesItAndAnyOtherLinkIsLoadedAndRecorded() {
        MainActivity activity = loaded();
        WebView web = activity.myWebView;
        ComponentName handler = new ComponentName("com.example.handler", "com.example.handler.Open");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("handler");
        // Registering an activity with a VIEW filter for the handler scheme gives the intent link
        // something to resolve to.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(handler);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(handler, filter);

        String link = "intent://open#Intent;scheme=handler;action=android.intent.action.VIEW;end";
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        assertEquals("handler://open", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("http://site.test/home", shadowOf(web).getLastLoadedUrl());

        // An ordinary link is also overridden, but the activity loads it itself and appends it to
        // webHistory.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://site.test/page"));
        assertEquals("http://site.test/page", shadowOf(web).getLastLoadedUrl());
        assertEquals(Arrays.asList("http://site.test/home", "http://site.test/page"), activity.webHistory);
    }

    @Test
    public void historySkipsRepeatsAndNoHistoryPagesAndBackWalksItThenAsksBeforeExit() {
        MainActivity activity = loaded();
        WebView web = activity.myWebView;
        // The repeated /a is not recorded a second time, and /login is not recorded at all.
        for (String link : new String[]{"http://site.test/a", "http://site.test/a", "http://site.test/login"}) {
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        }
        assertEquals(Arrays.asList("http://site.test/home", "http://site.test/a"), activity.webHistory);

        // Back drops the last entry and loads the one before it.
        activity.onBackPressed();
        assertEquals("http://site.test/home", shadowOf(web).getLastLoadedUrl());
        assertEquals(Arrays.asList("http://site.test/home"), activity.webHistory);

        // With one entry left, Back opens a dialog instead; the negative button keeps the activity
        // open.
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // idle(0) runs the work the click posted before the check.
        idle(0);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    /** What the framework does on the next frame after a scroll. */
    static void scrolled(MainActivity activity) {
        // dispatchOnScrollChanged is not public, so it is called by reflection to reach the scroll
        // listener on the WebView's tree observer.
        ReflectionHelpers.callInstanceMethod(activity.myWebView.getViewTreeObserver(), "dispatchOnScrollChanged");
    }

    @Test
    public void pullToRefreshReloadsAndIsEnabledOnlyAtTheTop() {
        MainActivity activity = launch();
        // A refresh reloads the current page rather than loading a new URL.
        activity.onRefresh();
        assertEquals(1, shadowOf(activity.myWebView).getReloadInvocations());

        // Scrolled away from the top, pull-to-refresh turns off; back at zero it turns on again.
        activity.myWebView.scrollTo(0, 300);
        scrolled(activity);
        assertFalse(activity.swipeRefresh.isEnabled());
        activity.myWebView.scrollTo(0, 0);
        scrolled(activity);
        assertTrue(activity.swipeRefresh.isEnabled());
    }

    static int colour(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void theBarCountsUnshownUnreadNotificationsBlinksWhileAnyAndOpensTheList() {
        // Of the three stored items only id 1 is both unread (status 0) and not yet shown, so the
        // count is 1; id 2 is already shown and id 3 is read.
        Initialize.setStorage(RuntimeEnvironment.getApplication(), "dataNotification", "[{\"id\":1,\"status\":0},"
                + "{\"id\":2,\"status\":0,\"isShown\":true},{\"id\":3,\"status\":1}]");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.checkNotif();
        assertEquals("Ada 1 Pemberitahuan", activity.notificationTxt.getText().toString());
        assertEquals(View.VISIBLE, activity.notificationView.getVisibility());
        // The bar alternates between the two colours every 500 ms while something is counted.
        idle(500);
        assertEquals(Color.parseColor("#983e02"), colour(activity.notificationView));
        idle(500);
        assertEquals(Color.parseColor("#dd6c21"), colour(activity.notificationView));

        Initialize.setStorage(activity, "dataNotification", "[{\"id\":1,\"status\":1}]");
        // The bar rereads storage on its own, and after 4 s of looper time the count is 0.
        idle(4000);
        assertEquals("Ada 0 Pemberitahuan", activity.notificationTxt.getText().toString());
        idle(1500);
        // With nothing counted the blinking stops on the base colour.
        assertEquals(Color.parseColor("#dd6c21"), colour(activity.notificationView));

        activity.notificationView.performClick();
        assertEquals(NotificationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A closed screen rechecks no more.
        controller.pause().stop().destroy();
        // New unread data stored after destroy leaves the text at 0, showing the periodic recheck
        // ended with the screen.
        Initialize.setStorage(activity, "dataNotification", "[{\"id\":1,\"status\":0}]");
        idle(5000);
        assertEquals("Ada 0 Pemberitahuan", activity.notificationTxt.getText().toString());
    }
}
