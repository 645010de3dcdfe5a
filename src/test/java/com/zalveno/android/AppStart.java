package com.zalveno.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stub.Backend;

/**
 * The start: runs the app under Robolectric, its host here (mvn test -Dtest=AppStart). It starts the
 * backend stand-in with the data file given by -Dstub.data (default stubs/server-data.json), launches
 * MainActivity and does the host's part: it runs the main looper, starts the services the app asks for
 * and tells the WebViewClient when the page it was asked to load has finished. It prints each screen
 * and saves it as a PNG under target/screens/, then uses the app as a person would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    MyService service;

    @Test
    public void start() throws Exception {
        Backend backend = Host.backend(new File(System.getProperty("stub.data", "stubs/server-data.json")));
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // As the WebView engine would, each page the WebView is asked to load finishes.
            shadowOf(main.myWebView).performSuccessfulPageLoadClientCallbacks();
            run(() -> main.logoView.getVisibility() == View.GONE && service != null
                    && service.ajax.getStatus() == AsyncTask.Status.FINISHED);
            runFor(5);
            printMain(main, "1-main");

            System.out.println("-- tap the notification bar");
            main.notificationView.performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            ActivityController<NotificationActivity> list = Robolectric.buildActivity(NotificationActivity.class, next).setup();
            run(() -> list.get().mAdapter != null);
            runFor(1);
            System.out.println("== " + list.get().getTitle());
            for (int i = 0; i < list.get().recyclerView.getChildCount(); i++) {
                View row = list.get().recyclerView.getChildAt(i);
                boolean highlighted = row.getBackground() instanceof ColorDrawable
                        && ((ColorDrawable) row.getBackground()).getColor() == Color.parseColor("#2780b8");
                System.out.println("  " + Host.text(row, R.id.titleTxt) + " | " + Host.text(row, R.id.dateTxt) + " | "
                        + Host.text(row, R.id.contentTxt) + (highlighted ? "  [unread, highlighted]" : ""));
            }
            save(list.get(), "2-notifications");

            System.out.println("-- press Back");
            list.get().onBackPressed();
            list.pause().stop().destroy();
            runFor(5);
            printMain(main, "3-main-after-back");
        } finally {
            backend.stop();
        }
    }

    /** Runs the main looper until done holds, starting each service the app asks to start. */
    void run(BooleanSupplier done) {
        Host.runUntil(() -> {
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (service == null) {
                    service = Robolectric.buildService(MyService.class, started).create().get();
                }
                service.onStartCommand(started, 0, 1);
            }
            return done.getAsBoolean();
        });
    }

    void runFor(int seconds) {
        long until = android.os.SystemClock.uptimeMillis() + seconds * 1000L;
        run(() -> android.os.SystemClock.uptimeMillis() >= until);
    }

    void printMain(MainActivity main, String screen) throws Exception {
        System.out.println("== Main screen");
        System.out.println("  WebView URL: " + shadowOf(main.myWebView).getLastLoadedUrl());
        System.out.println("  user agent: " + main.myWebView.getSettings().getUserAgentString());
        System.out.println("  splash shown: " + (main.logoView.getVisibility() == View.VISIBLE)
                + ", progress bar shown: " + (main.progressBar.getVisibility() == View.VISIBLE));
        System.out.println("  notification bar: " + main.notificationTxt.getText());
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification posted : shadowOf(manager).getAllNotifications()) {
            System.out.println("  system notification: " + posted.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + posted.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        save(main, screen);
    }

    static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screen saved: " + file);
    }
}
