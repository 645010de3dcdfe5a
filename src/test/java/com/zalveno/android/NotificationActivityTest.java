/*
 * Opens NotificationActivity on two stored notifications, one unread and one read, and checks the
 * rows it builds with the title, date and content the test data gives for those ids. It checks the
 * highlight on the unread row, that a reused row view loses it, and that closing the screen marks
 * every stored item read and shown.
 */
package com.zalveno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalveno.android.modul.Initialize;
import com.zalveno.android.modul.recyclerView.RecyclerViewAdapter;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {
    @Rule
    public final Host host = new Host();

    @Test
    public void listsTheRowsHighlightsTheUnreadOneAndMarksAllReadOnClose() throws Exception {
        Initialize.setStorage(RuntimeEnvironment.getApplication(), "dataNotification",
                "[{\"id\":7,\"status\":0,\"isShown\":false},{\"id\":5,\"status\":1,\"isShown\":true}]");
        ActivityController<NotificationActivity> controller = Robolectric.buildActivity(NotificationActivity.class).setup();
        RecyclerView list = controller.get().recyclerView;
        // Rows appear only after the background request returns, so the test waits for both.
        Host.runUntil(() -> list.getChildCount() == 2);

        View newest = list.getChildAt(0);
        assertEquals("Newest", Host.text(newest, R.id.titleTxt));
        assertEquals("2026-12-17 08:15:00", Host.text(newest, R.id.dateTxt));
        assertEquals("Newest content", Host.text(newest, R.id.contentTxt));
        // The unread row (status 0) gets the blue background; the read row has none.
        assertEquals(Color.parseColor("#2780b8"), ((ColorDrawable) newest.getBackground()).getColor());
        View older = list.getChildAt(1);
        assertEquals("Older", Host.text(older, R.id.titleTxt));
        assertNull(older.getBackground());
        // Scrolled off and reused for the read row, the unread row's view turns plain again.
        controller.get().mAdapter.bindViewHolder((RecyclerViewAdapter.ViewHolder) list.getChildViewHolder(newest), 1);
        assertNull(newest.getBackground());
        assertNotEquals(Color.WHITE, ((TextView) newest.findViewById(R.id.titleTxt)).getCurrentTextColor());

        // Closing the screen runs the path that rewrites storage, checked item by item below.
        controller.pause().stop().destroy();
        JSONArray stored = new JSONArray(Initialize.getStorage(RuntimeEnvironment.getApplication(), "dataNotification"));
        for (int i = 0; i < stored.length(); i++) {
            assertEquals(1, stored.getJSONObject(i).getInt("status"));
            assertTrue(stored.getJSONObject(i).getBoolean("isShown"));
        }
    }
}
