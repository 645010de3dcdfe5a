/*
 * Runs a foreground service that polls the server every five seconds for the newest notification
 * record, stores any record whose id is above the last seen id, and posts a system notification
 * for it. onStartCommand clears pending callbacks and any in-flight request before it calls
 * startJob. Each poll, whether it succeeds or fails, ends in finishJob, which schedules the next
 * one, so one handler chain drives the loop. The stored "dataNotification" array and "lastNotifID"
 * value are shared with NotificationActivity. On destroy the service sends an explicit broadcast
 * to Restarter, and on task removal it sends a broadcast action.
 */
package com.zalveno.android;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.Toast;

import com.zalveno.android.modul.Initialize;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyService extends Service {
    private String myServiceTitle = "Data Paito";
    String TAG = "MyService";
    /**
     * Used as both the notify id and the badge number, and no shown code changes it, so each new
     * notification replaces the one posted before.
     */
    int notificationId = 0;
    /**
     * Holds the current request so onStartCommand and onDestroy can cancel it.
     */
    Ajax ajax;
    /**
     * Built while the service is created on the main thread, so the delayed polls run there.
     */
    Handler handler = new Handler();
    NotificationCompat.MessagingStyle messagingStyle;
    NotificationManager notificationManager;
    NotificationManagerCompat notificationManagerCompat;

    @Override
    public void onCreate() {
        super.onCreate();

        // From API 26 a foreground notification needs a channel, so that path builds one. Older
        // versions pass an empty Notification under id 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            startForeground(1, new Notification());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Clearing queued polls and cancelling the live request before startJob keeps a repeated
        // start from running two polling chains at once.
        handler.removeCallbacksAndMessages(null);
        if (ajax != null) ajax.cancel(true);
        startJob();
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        sendBroadcast(new Intent("com.android.ServiceStopped"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "OnDestroy");
        handler.removeCallbacksAndMessages(null);
        if (ajax != null) ajax.cancel(true);

        // Explicit intent to Restarter with the "restartservice" action, sent after the handler
        // and request are cleaned up.
        Intent intent = new Intent();
        intent.setAction("restartservice");
        intent.setClass(this, Restarter.class);
        this.sendBroadcast(intent);

    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "com.hometogel";
        String channelName = "Background Service";
        // An IMPORTANCE_NONE channel combined with PRIORITY_MIN keeps the required ongoing
        // notification as unobtrusive as possible.
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(notificationChannel);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setContentTitle("App is running in background")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // Id 2 on this path, id 1 on the pre-O path.
        startForeground(2, notification);
    }

    /**
     * Schedules a single poll after 2000 ms. Unlike onStartCommand, it does not clear pending
     * callbacks first.
     */
    public void restartService() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startJob();
            }
        }, 2000);
    }

    void startJob() {
        try {
            // The body is a one-element array holding {"notif":"1"}, posted to the admin path.
            String url = Initialize.ip_server + "admin/";
            JSONArray jsonArray = new JSONArray();
            JSONObject params = new JSONObject();
            params.put("notif", "1");
            jsonArray.put(params);

            Ajax.TaskListener taskListener = new Ajax.TaskListener() {
                @Override
                public void onFinished(JSONArray result) {
                    Log.d(TAG, result.toString());
                    try {
                        // The first object of the response carries "result" and "data". Only
                        // result 1 with a non-empty data array is handled, and only the first data
                        // element is used.
                        int responseType = result.getJSONObject(0).getInt("result");
                        result.getJSONObject(0).getString("msg");
                        if (responseType == 1) {
                            if (result.getJSONObject(0).getJSONArray("data").length() > 0) {
                                JSONObject obj = result.getJSONObject(0).getJSONArray("data").getJSONObject(0);
                                // The default of -1 makes any id of 0 or more count as new on
                                // first run. For example, if 7 is stored and the server returns 8,
                                // the record is saved and shown and 8 is stored. If it returns 7
                                // again, nothing happens.
                                int lastNotifID = -1;
                                if (Initialize.isStorageExist(getBaseContext(), "lastNotifID")) {
                                    lastNotifID = Integer.parseInt(Initialize.getStorage(getBaseContext(), "lastNotifID"));
                                } else {
                                    Initialize.setStorage(getBaseContext(), "lastNotifID", String.valueOf(-1));
                                }
                                int id = obj.getInt("id");
                                final String title = obj.getString("title");
                                final String content = obj.getString("content");
                                obj.getString("date_saved");
                                if (id > lastNotifID) {
                                    JSONArray array = new JSONArray();
                                    if (Initialize.isStorageExist(getBaseContext(), "dataNotification")) {
                                        array = new JSONArray(Initialize.getStorage(getBaseContext(), "dataNotification"));
                                    }
                                    // Status 0 with isShown false marks the record unread.
                                    // NotificationActivity highlights status 0 and sets every
                                    // record to status 1 when it is destroyed.
                                    obj.put("status", 0);
                                    obj.put("isShown", false);
                                    array.put(obj);
                                    // The array is saved before the notification is posted, and
                                    // lastNotifID is written only afterwards. An exception in
                                    // between leaves the old id, so the same record counts as new
                                    // on the next poll.
                                    Initialize.setStorage(getBaseContext(), "dataNotification", array.toString());
                                    Intent intent = new Intent(getBaseContext(), MainActivity.class);
                                    showNotifications(title, content, intent);
                                    Initialize.setStorage(getBaseContext(), "lastNotifID", String.valueOf(id));
                                }
                                // Every branch ends in finishJob, so polling continues whether or
                                // not there was new data.
                                finishJob();
                            } else {
                                finishJob();
                            }
                        } else {
                            finishJob();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(getBaseContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                        ajax.cancel(true);
                        finishJob();
                    }
                }
            };
            ajax = new Ajax(url, "POST", jsonArray, taskListener);
            ajax.execute();
        } catch (Exception e) {
            e.printStackTrace();
            finishJob();
        }


    }

    /**
     * The 5000 ms delay starts when a poll finishes, so the interval is measured from each
     * response, not from each request.
     */
    void finishJob() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Do something after 5s = 5000ms
                startJob();
            }
        }, 5000);
    }

    void showNotifications(String title, String message, Intent intent) {
        // The channel id is the package name. The channel is created again on every call with the
        // current message as its description, which Android allows for an existing id.
        String channelId = getPackageName();
        if (notificationManagerCompat == null) notificationManagerCompat = NotificationManagerCompat.from(this);
        // Without a channel id this builder serves only pre-O devices. On O and later it is
        // replaced below.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this, channelId);
            NotificationChannel channel = new NotificationChannel(channelId,
                    myServiceTitle,
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(message);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setShowBadge(true);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            if (notificationManager == null) {
                notificationManager = getSystemService(NotificationManager.class);
            }
            notificationManager.createNotificationChannel(channel);
        }
        builder.setContentTitle(title)
                .setSmallIcon(R.drawable.logo)
                .setContentText(message)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .setAutoCancel(true)
                .setNumber(notificationId)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        // Request code 0 and flags 0 give the same PendingIntent for the same target, which opens
        // MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0, intent, 0);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();
        notificationManagerCompat.notify(notificationId, notification);
    }

}
