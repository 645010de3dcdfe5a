/*
 * Robolectric tests that build MainActivity, NotificationActivity and MyService through their
 * lifecycles, then check the views, action-bar title and foreground notification each leaves
 * behind.
 */
package com.zalveno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each screen and the service start with the server address on a closed port. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Runs before every test, so each component is built only after Host.pointAtClosedPort has
     * been called.
     */
    @Before
    public void pointAtClosedPort() throws Exception {
        Host.pointAtClosedPort();
    }

    @Test
    public void mainActivityStartsWithItsViews() {
        // setup() runs create, start, postCreate, resume and visible, so the views and their
        // initial visibility are in place before the asserts.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int id : new int[]{R.id.swipeRefresh, R.id.webview, R.id.notificationView, R.id.notificationTxt,
                R.id.notificationCancel, R.id.logoView, R.id.progressBar}) {
            assertNotNull(activity.findViewById(id));
        }
        // Right after setup the notification bar is hidden and the logo is shown.
        assertEquals(View.GONE, activity.notificationView.getVisibility());
        assertEquals(View.VISIBLE, activity.logoView.getVisibility());
    }

    @Test
    public void notificationActivityHasItsTitledActionBar() {
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        assertEquals("Pemberitahuan", activity.getSupportActionBar().getTitle().toString());
        assertNotNull(activity.findViewById(R.id.recyclerView));
    }

    @Test
    public void myServiceRunsInTheForeground() {
        // startCommand(0, 1) calls onStartCommand with flags 0 and start id 1; the shadow records
        // a foreground notification only if the service called startForeground.
        MyService service = Robolectric.buildService(MyService.class).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }
}
