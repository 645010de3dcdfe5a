/*
 * Checks Initialize's static storage, date and service helpers and the fromJson factories of both
 * preview types under Robolectric. Storage uses the application context, and the running-service
 * list comes from the ActivityManager shadow. Each test stands alone and needs no backend.
 */
package com.zalveno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.zalveno.android.modul.Initialize;
import com.zalveno.android.modul.listview.ListviewPreview;
import com.zalveno.android.modul.recyclerView.RecyclerViewPreview;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Initialize's storage, dates and service check, and the fromJson of both previews. */
@RunWith(RobolectricTestRunner.class)
public class ModulTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storageGivesEmptyForAnAbsentKeyAndCountsAnEmptyValueAsStored() {
        // An absent key reads as the empty string, so telling absent from empty needs
        // isStorageExist; an empty value still counts as stored.
        assertEquals("", Initialize.getStorage(context, "absent"));
        assertFalse(Initialize.isStorageExist(context, "absent"));
        Initialize.setStorage(context, "empty", "");
        assertTrue(Initialize.isStorageExist(context, "empty"));
        Initialize.setStorage(context, "key", "value");
        assertEquals("value", Initialize.getStorage(context, "key"));
    }

    @Test
    public void datesParseAndFormatBackAndTextThatDoesNotMatchGivesNull() {
        // Text that does not fit the pattern gives null rather than an exception.
        assertNull(Initialize.StringToDate("17/12/2026", "yyyy-MM-dd hh:mm:ss"));
        // hh is the 12-hour field, so 08 parses as eight in the morning and formats back with HH
        // as 08:15.
        Date date = Initialize.StringToDate("2026-12-17 08:15:00", "yyyy-MM-dd hh:mm:ss");
        assertEquals("2026-12-17 08:15", Initialize.DateToString(date, "yyyy-MM-dd HH:mm"));
    }

    @Test
    public void aServiceIsRunningOnlyWhenItsClassIsAmongTheRunningServices() {
        assertFalse(Initialize.isMyServiceRunning(context, MyService.class));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, MyService.class);
        // isMyServiceRunning scans this list and matches by class, so MyService is found and
        // Restarter is not.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
        assertTrue(Initialize.isMyServiceRunning(context, MyService.class));
        assertFalse(Initialize.isMyServiceRunning(context, Restarter.class));
    }

    @Test
    public void fromJsonKeepsEachObjectInOrderAndSkipsOtherItems() throws Exception {
        // The string element is skipped and the two objects keep their order: index 0 holds n=1
        // and index 1 holds n=2.
        JSONArray items = new JSONArray("[{\"n\":1},\"text\",{\"n\":2}]");
        assertEquals(2, ListviewPreview.fromJson(items).size());
        assertEquals(2, ListviewPreview.fromJson(items).get(1).object.getInt("n"));
        assertEquals(2, RecyclerViewPreview.fromJson(items).size());
        assertEquals(1, RecyclerViewPreview.fromJson(items).get(0).object.getInt("n"));
    }
}
