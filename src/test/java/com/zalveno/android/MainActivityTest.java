package com.zalveno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.zalveno.android.modul.Initialize;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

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
        Host.runUntil(() -> shadowOf(activity.myWebView).getLastLoadedUrl() != null);
        return activity;
    }

    @Test
    public void firstRunLoadsWithTheDesktopAgentThenReloadsWithTheStockOneAndHidesTheSplash() {
        MainActivity activity = loaded();
        WebView web = activity.myWebView;
        assertEquals("http://site.test/home", shadowOf(web).getLastLoadedUrl());
        assertEquals(activity.DESKTOP_USER_AGENT, web.getSettings().getUserAgentString());
        assertNotEquals(activity.DESKTOP_USER_AGENT, activity.OLD_USER_AGENT);

        // From here on the engine finishes each page it is asked to load.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://site.test/home");
        assertEquals(activity.OLD_USER_AGENT, web.getSettings().getUserAgentString());
        assertEquals(View.VISIBLE, activity.logoView.getVisibility());

        Host.runUntil(() -> activity.logoView.getVisibility() == View.GONE);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertNotEquals("", Initialize.getStorage(activity, "isFirst"));

        MainActivity second = launch();
        assertEquals(second.OLD_USER_AGENT, second.myWebView.getSettings().getUserAgentString());
    }

    @Test
    public void anUnreadableReplyShowsAToastAndLoadsNothing() throws Exception {
        Host.pointAtClosedPort();
        MainActivity activity = launch();
        Host.runUntil(() -> ShadowToast.getLatestToast() != null);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(shadowOf(activity.myWebView).getLastLoadedUrl());
    }
}
