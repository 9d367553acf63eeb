/*
 * Runs UpdateReceiver against a local HTTP server that serves a manifest JSON, points the receiver
 * there through the update.url system property, and counts how many times the manifest is fetched.
 * check() gives the receiver a pending result so it can finish its broadcast off the calling
 * thread, waits for that, and returns what was posted. The app's own versionCode is 2, so only an
 * Android versionCode above 2 is announced.
 */
package com.zalvilio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateReceiverTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private HttpServer server;
  private String manifest;
  private int requests;

  @Before
  public void serve() throws Exception {
    // Port 0 takes any free port; the real port is read back when building update.url.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/manifest.json", ex -> {
      // Counts fetches, so tests can tell a skipped check from one that fetched and found nothing
      // new.
      requests++;
      byte[] b = manifest.getBytes("UTF-8");
      ex.sendResponseHeaders(200, b.length);
      ex.getResponseBody().write(b);
      ex.close();
    });
    server.start();
    // The receiver's manifest address comes from this property, which is cleared after each test.
    System.setProperty("update.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/manifest.json");
  }

  @After
  public void stop() {
    server.stop(0);
    System.clearProperty("update.url");
  }

  /** The update alarm (300) falling due: the receiver runs until it finishes its broadcast. */
  private List<Notification> check() throws Exception {
    // A pending result is created through Robolectric's helper and set on the receiver, so work
    // the receiver continues after onReceive returns can still finish the broadcast; its future
    // completes on finish(), and the wait is bounded at 20 seconds.
    BroadcastReceiver.PendingResult result = ReflectionHelpers.callStaticMethod(ShadowBroadcastPendingResult.class, "create",
        from(int.class, 0), from(String.class, null), from(Bundle.class, null), from(boolean.class, false));
    UpdateReceiver receiver = new UpdateReceiver();
    receiver.setPendingResult(result);
    receiver.onReceive(app, new Intent(app, UpdateReceiver.class));
    ((ShadowBroadcastPendingResult) org.robolectric.shadow.api.Shadow.extract(result)).getFuture().get(20, TimeUnit.SECONDS);
    return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
  }

  @Test
  public void aNewerVersionIsAnnouncedOnce() throws Exception {
    manifest = "{\"android\":{\"versionCode\":3,\"versionName\":\"1.2\"}}";
    List<Notification> posted = check();
    assertEquals(1, posted.size());
    // Version 3 is above the app's 2, so one notification names version 1.2; a second check
    // fetches again but still leaves a single notification.
    assertTrue(posted.get(0).extras.getString(Notification.EXTRA_TEXT).contains("1.2"));
    assertEquals(1, check().size());
    assertEquals(2, requests);
  }

  @Test
  public void sameVersionMissingAndroidOrSwitchedOffPostNothing() throws Exception {
    manifest = "{\"android\":{\"versionCode\":2,\"versionName\":\"1.1\"}}";
    // Same versionCode 2 and a manifest without an android entry both fetch and post nothing; with
    // upd off nothing is posted and nothing is fetched, so only two requests are seen.
    assertEquals(0, check().size());
    manifest = "{\"ios\":{\"versionCode\":3}}";
    assertEquals(0, check().size());
    manifest = "{\"android\":{\"versionCode\":3,\"versionName\":\"1.2\"}}";
    app.getSharedPreferences("notif", Context.MODE_PRIVATE).edit().putBoolean("upd", false).commit();
    assertEquals(0, check().size());
    assertEquals(2, requests);
  }
}
