package com.zalvilio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start (mvn -B test -Dtest=Start): the host's part under Robolectric. It launches the
 * manifest's MAIN/LAUNCHER activity and prints the page its WebView loaded and its bridge. With
 * -Dupdate.url it also delivers the update alarm (300), as the host does when that falls due, and
 * prints what the check posts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
    Activity activity = Robolectric.buildActivity(
        Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
    WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    System.out.println("page: " + shadowOf(webView).getLastLoadedUrl());
    System.out.println("AzkarBridge: " + (shadowOf(webView).getJavascriptInterface("AzkarBridge") != null ? "registered" : "missing"));
    if (System.getProperty("update.url") == null) return;
    app.sendBroadcast(new Intent(app, UpdateReceiver.class));
    shadowOf(Looper.getMainLooper()).idle();
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    for (int i = 0; i < 100 && nm.getActiveNotifications().length == 0; i++) Thread.sleep(100);
    for (StatusBarNotification n : nm.getActiveNotifications())
      System.out.println("notification: " + n.getNotification().extras.getString(Notification.EXTRA_TEXT));
  }
}
