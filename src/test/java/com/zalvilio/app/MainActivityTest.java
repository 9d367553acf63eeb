/*
 * Launches MainActivity under Robolectric and drives it mostly through the JavaScript bridge the
 * WebView registers as AzkarBridge, checking alarms, preferences, intents, sensors and downloads
 * through Robolectric shadows. The @Before method runs before each test, so each test starts with
 * a resumed activity, its WebView and its bridge. The static helpers webView, bridge, alarms and
 * kind are shared with AlarmReceiverTest. Alarms are told apart by request code: 200 to 202 for
 * the repeating reminders, 203 for khatma, 300 for the update check, 1000 plus the row for prayer
 * notices and 3000 plus the row for adhan.
 */
package com.zalvilio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences notif = app.getSharedPreferences("notif", Context.MODE_PRIVATE);
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView webView;
  private MainActivity.Bridge bridge;

  static WebView webView(MainActivity a) {
    // The activity's content view holds the WebView as its first child; bridge() and both test
    // classes rely on this.
    return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
  }

  static MainActivity.Bridge bridge(MainActivity a) {
    // Returns the object the activity added with addJavascriptInterface under the name the page
    // calls, "AzkarBridge".
    return (MainActivity.Bridge) shadowOf(webView(a)).getJavascriptInterface("AzkarBridge");
  }

  /** The alarms now set, by request code. */
  static Map<Integer, ScheduledAlarm> alarms(Context c) {
    // Keys by PendingIntent request code; if two scheduled alarms shared a code, the later one in
    // the shadow's list would win.
    Map<Integer, ScheduledAlarm> m = new HashMap<>();
    for (ScheduledAlarm a : shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
      m.put(shadowOf(a.operation).getRequestCode(), a);
    return m;
  }

  /**
   * Reads the kind extra that AlarmReceiver dispatches on.
   */
  static String kind(ScheduledAlarm a) { return shadowOf(a.operation).getSavedIntent().getStringExtra("kind"); }

  @Before
  public void open() {
    // A stale channel "cannon1" exists before launch; the first test expects it to have been
    // deleted by the end of setup().
    app.getSystemService(NotificationManager.class)
        .createNotificationChannel(new NotificationChannel("cannon1", "old", NotificationManager.IMPORTANCE_DEFAULT));
    // setup() runs create, start, postCreate, resume and visible, so the page is loaded and the
    // bridge registered before any test body runs.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    webView = webView(activity);
    bridge = bridge(activity);
  }

  @Test
  public void opensThePageWithTheBridge() throws Exception {
    assertEquals("file:///android_asset/web/index.html", shadowOf(webView).getLastLoadedUrl());
    // Opening the asset shows the loaded page exists in the app's assets, not just that its URL
    // was requested.
    app.getAssets().open("web/index.html").close();
    assertNotNull(bridge);
    assertNull(app.getSystemService(NotificationManager.class).getNotificationChannel("cannon1"));
    // A receiver for download completion is registered at startup; the install test depends on it.
    assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
    shadowOf(webView).setCanGoBack(true);
    // Back goes back in the WebView while it has history, and finishes the activity once it has
    // none.
    activity.onBackPressed();
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    shadowOf(webView).setCanGoBack(false);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void linksLeaveThePageForTheDialerAndTheBrowser() {
    WebViewClient client = shadowOf(webView).getWebViewClient();
    // tel: links open the dialer and https links open a browser view, both returning true; the
    // app's own asset URLs return false and stay in the WebView, starting nothing.
    assertTrue(client.shouldOverrideUrlLoading(webView, "tel:123"));
    assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
    assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/"));
    assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/web/index.html#x"));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void themeKeepsDayOrNightOnly() {
    // Only "day" or "night" is stored: the later "blue" is ignored, and the "ui" preference keeps
    // night.
    bridge.setTheme("night");
    bridge.setTheme("blue");
    assertEquals("night", app.getSharedPreferences("ui", Context.MODE_PRIVATE).getString("theme", ""));
    assertEquals("night", bridge.getTheme());
  }

  @Test
  public void versionCodeIsTheManifests() {
    // Matches versionCode 2; the update tests treat a remote versionCode of 2 as the same version
    // and 3 as newer.
    assertEquals(2, bridge.versionCode());
  }

  @Test
  public void asksForNotificationsOnlyWhenNotGranted() {
    shadowOf(activity).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // With the permission granted, askNotif requests nothing; after denial it requests
    // POST_NOTIFICATIONS.
    bridge.askNotif();
    assertNull(shadowOf(activity).getLastRequestedPermission());
    shadowOf(activity).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    bridge.askNotif();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
  }

  @Test
  public void reminderSettingsArmAndCancelTheRepeatingAlarms() throws Exception {
    // Four switches, then morning and evening as minutes of the day (300 = 05:00, 1080 = 18:00),
    // then the zikr interval in hours: 4 becomes 4 * 3600000 ms on alarm 202. Alarms 200 and 201
    // repeat daily, and 300 repeats every half day.
    bridge.setPrefs(true, true, true, true, 300, 1080, 4);
    bridge.setMotQuiet(false);
    Map<Integer, ScheduledAlarm> a = alarms(app);
    assertEquals(AlarmManager.INTERVAL_DAY, a.get(200).interval);
    assertEquals(AlarmManager.INTERVAL_DAY, a.get(201).interval);
    assertEquals(4 * 3600000L, a.get(202).interval);
    assertEquals(AlarmManager.INTERVAL_HALF_DAY, a.get(300).interval);
    assertEquals("azkar", kind(a.get(200)));
    assertEquals("mot", kind(a.get(202)));
    // getPrefs echoes the stored values back as JSON, including motQuiet from its separate setter.
    org.json.JSONObject p = new org.json.JSONObject(bridge.getPrefs());
    assertEquals(300, p.getInt("morning"));
    assertEquals(1080, p.getInt("evening"));
    assertFalse(p.getBoolean("motQuiet"));

    // Switching all four off removes alarms 200, 201, 202 and 300.
    bridge.setPrefs(false, false, false, false, 300, 1080, 4);
    a = alarms(app);
    for (int req : new int[] {200, 201, 202, 300}) assertFalse(a.containsKey(req));
  }

  @Test
  public void zikrIntervalStaysWithin15And1439Minutes() {
    bridge.setPrefs(false, false, true, false, 360, 1020, 4);
    // setMotMin clamps to 15..1439 minutes: 5 becomes 15 (900000 ms) and 5000 becomes 1439
    // (86340000 ms). The value is stored as motMin and applied to alarm 202.
    bridge.setMotMin(5);
    assertTrue(bridge.getPrefs().contains("\"motMin\":15,"));
    assertEquals(15 * 60000L, alarms(app).get(202).interval);
    bridge.setMotMin(5000);
    assertEquals(1439 * 60000L, alarms(app).get(202).interval);
  }

  @Test
  public void khatmaReminderIsDailyAtItsMinute() throws Exception {
    // 1200 minutes past midnight is 20:00; khatma alarm 203 fires then and repeats daily, and
    // passing false cancels it.
    bridge.setKhatma(true, 1200);
    ScheduledAlarm a = alarms(app).get(203);
    java.util.Calendar at = java.util.Calendar.getInstance();
    at.setTimeInMillis(a.triggerAtTime);
    assertEquals(20, at.get(java.util.Calendar.HOUR_OF_DAY));
    assertEquals(0, at.get(java.util.Calendar.MINUTE));
    assertEquals(AlarmManager.INTERVAL_DAY, a.interval);
    assertEquals("khatma", kind(a));
    assertTrue(new org.json.JSONObject(bridge.getKhatma()).getBoolean("on"));
    bridge.setKhatma(false, 1200);
    assertFalse(alarms(app).containsKey(203));
  }

  @Test
  public void prayerRowsSetAdhanOrNoticeAlarmsForFutureTimes() {
    long now = System.currentTimeMillis();
    // Prayer notices are on, and adhan is on for rows 0 and 2. The rows are 0 at +1 h, 1 at +2 h,
    // 2 one hour past, and 10 at +25 h (90000000 ms).
    notif.edit().putBoolean("prayers", true).putBoolean("adhan_0", true).putBoolean("adhan_2", true).commit();
    bridge.setPrayers("[[0," + (now + 3600000) + ",\"الفجر\"],[1," + (now + 7200000) + ",\"الشروق\"],"
        + "[2," + (now - 3600000) + ",\"الظهر\"],[10," + (now + 90000000) + ",\"الفجر\"]]");
    Map<Integer, ScheduledAlarm> a = alarms(app);
    // Row 0 gets adhan alarm 3000 at its exact time and no notice 1000; row 1, without adhan, gets
    // notice 1001; row 2 is past, so neither 1002 nor 3002 is set.
    assertEquals("adhan", kind(a.get(3000)));
    assertEquals(now + 3600000, a.get(3000).triggerAtTime);
    // Row 10 is adhan alarm 3010 but carries body "0", the index AdhanService plays by, and
    // adhan_0 is what let it be armed.
    assertEquals("0", shadowOf(a.get(3010).operation).getSavedIntent().getStringExtra("body"));
    assertEquals("prayer", kind(a.get(1001)));
    assertFalse(a.containsKey(1000));
    assertFalse(a.containsKey(3001));
    assertFalse(a.containsKey(3002));
    assertFalse(a.containsKey(1002));
  }

  @Test
  public void aPrayerMovedIntoThePastLosesItsOldNotice() {
    long now = System.currentTimeMillis();
    notif.edit().putBoolean("prayers", true).commit();
    // A notice armed for a future time must be cancelled when the same row is resent with a time
    // 10 minutes past; otherwise the old alarm would still fire.
    bridge.setPrayers("[[3," + (now + 3600000) + ",\"العصر\"]]");
    assertTrue(alarms(app).containsKey(1003));
    bridge.setPrayers("[[3," + (now - 600000) + ",\"العصر\"]]");
    assertFalse(alarms(app).containsKey(1003));
  }

  @Test
  public void adhanSettingsAreStoredAndRearmed() {
    // The prayer rows arrive before any adhan switch is on, so no adhan alarm exists yet.
    bridge.setPrayers("[[0," + (System.currentTimeMillis() + 3600000) + ",\"الفجر\"]]");
    assertFalse(alarms(app).containsKey(3000));
    // The "on" array mixes 1, 0 and true: 1 and true are stored as on and 0 as off. sel and
    // silentOk go to adhanSel and adhanSilentOk, and the stored prayer rows are rearmed, which now
    // gives adhan alarm 3000.
    bridge.setAdhan("{\"on\":[1,0,true,0,0,0],\"sel\":\"a\",\"silentOk\":true}");
    assertTrue(notif.getBoolean("adhan_0", false));
    assertFalse(notif.getBoolean("adhan_1", true));
    assertTrue(notif.getBoolean("adhan_2", false));
    assertEquals("a", notif.getString("adhanSel", ""));
    assertTrue(notif.getBoolean("adhanSilentOk", false));
    assertEquals("adhan", kind(alarms(app).get(3000)));
  }

  @Test
  public void adhanPreviewStartsTheServiceAndStopStopsIt() {
    // The flag picks the index the preview plays: true gives idx 0 and false gives idx 2;
    // adhanStop sends the ACT_STOP action to the same service.
    bridge.adhanPreview(true);
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(AdhanService.class.getName(), started.getComponent().getClassName());
    assertEquals(0, started.getIntExtra("idx", -1));
    bridge.adhanPreview(false);
    assertEquals(2, shadowOf(app).getNextStartedService().getIntExtra("idx", -1));
    bridge.adhanStop();
    assertEquals(AdhanService.ACT_STOP, shadowOf(app).getNextStartedService().getAction());
  }

  @Test
  public void installOpensTheInstallerOnlyForTheAnnouncedSha() throws Exception {
    DownloadManager dm = app.getSystemService(DownloadManager.class);
    String sha = " DD37C2D7274F7EA982CB83390C36918FEE9CE8889073C44B68CDC00BDB8C3E04 ";
    bridge.install("https://example.org/app.apk", sha);
    bridge.install("https://example.org/app.apk", sha);
    // Two installs make two download requests (ids 0 and 1); only the later one may open the
    // installer when it completes.
    assertEquals(2, shadowOf(dm).getRequestCount());
    downloaded(dm, 0, "apk");
    // id 0 belongs to the earlier request, so its completion opens nothing.
    assertNull(shadowOf(activity).getNextStartedActivity());
    downloaded(dm, 1, "apk");
    // The current request's file passes the hash check and is handed on by the package-archive
    // MIME type.
    Intent open = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, open.getAction());
    assertEquals("application/vnd.android.package-archive", open.getType());

    bridge.install("https://example.org/app.apk", sha);
    // Changed contents fail the hash check, so no installer opens and only a toast appears.
    downloaded(dm, 2, "apk, changed");
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertEquals("ملف التحديث غير سليم", ShadowToast.getTextOfLatestToast());
  }

  /** What DownloadManager does when a download completes: the file, its status, the broadcast. */
  private void downloaded(DownloadManager dm, long id, String content) throws Exception {
    // Writes where the download lands, update.apk in the app's external files dir "update", the
    // file the completion handler reads.
    try (FileOutputStream out = new FileOutputStream(new File(activity.getExternalFilesDir("update"), "update.apk"))) {
      out.write(content.getBytes("UTF-8"));
    }
    // Marks the shadow request successful, so a status lookup for this id reports success.
    shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    // The broadcast is queued on the main looper; idling the looper runs the receiver before the
    // asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void compassSendsHeadingPlusDeclinationUntilOffOrPause() {
    SensorManager sm = app.getSystemService(SensorManager.class);
    // A rotation-vector sensor is added first; without one the compass reports null, as the next
    // test shows.
    Sensor rv = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
    shadowOf(sm).addSensor(rv);
    // Turning the compass on passes the latitude and longitude, which feed the magnetic
    // declination.
    bridge.compass(true, 64.1, -21.9);
    // A quarter turn about the vertical axis: azimuth -90 degrees.
    shadowOf(sm).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(rv).setValues(new float[] {0, 0, (float) Math.sin(Math.PI / 4)}).build());
    // The heading is the number between the last "(" and the final ")" of the evaluated JavaScript
    // call.
    String js = shadowOf(webView).getLastEvaluatedJavascript();
    double deg = Double.parseDouble(js.substring(js.lastIndexOf('(') + 1, js.length() - 1));
    float declination = new GeomagneticField(64.1f, -21.9f, 0, System.currentTimeMillis()).getDeclination();
    // Azimuth -90 is normalised to 270, and the declination for 64.1, -21.9 at sea level and now
    // is added; a declination of -12.5, for instance, would give 257.5.
    assertEquals(270 + declination, deg, 0.01);
    // Switching off unregisters the listener, switching on again registers it, and pausing the
    // activity unregisters it too.
    bridge.compass(false, 0, 0);
    assertTrue(shadowOf(sm).getListeners().isEmpty());
    bridge.compass(true, 64.1, -21.9);
    assertFalse(shadowOf(sm).getListeners().isEmpty());
    controller.pause();
    assertTrue(shadowOf(sm).getListeners().isEmpty());
  }

  @Test
  public void compassWithoutSensorSendsNull() {
    bridge.compass(true, 21.4, 39.8);
    // No rotation-vector sensor is registered, so the page's __hdg hook gets null.
    assertEquals("window.__hdg&&window.__hdg(null)", shadowOf(webView).getLastEvaluatedJavascript());
  }

  @Test
  public void backupIsSharedAndCopied() {
    // share wraps an ACTION_SEND text intent in a chooser; copy puts the text on the clipboard as
    // the first item of the primary clip.
    bridge.share("{\"a\":1}");
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("{\"a\":1}", send.getStringExtra(Intent.EXTRA_TEXT));
    bridge.copy("{\"b\":2}");
    assertEquals("{\"b\":2}",
        app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
  }
}
