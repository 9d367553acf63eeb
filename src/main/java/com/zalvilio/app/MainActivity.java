/*
 * Hosts one full-screen WebView that loads the bundled page and exposes a bridge object through
 * which page script reads and writes settings, drives the compass, previews adhan audio, shares or
 * copies text and starts an update download. Settings written by the bridge go to
 * SharedPreferences and are then passed to NotifScheduler.rearm so alarms follow them. Native code
 * talks back to the page through evaluateJavascript calls to the optional window.__zikr and
 * window.__hdg hooks. A zikr extra from an intent waits in pendingZikr until the page pulls it. A
 * download receiver checks a finished update against the SHA-256 recorded at enqueue time before
 * opening the installer.
 */
package com.zalvilio.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * المغلّف: يفتح الأصول المحلية (file://) مباشرة.
 * جسر أندرويد متاح للصفحة كـ window.AzkarBridge.
 */
public class MainActivity extends Activity {
  private WebView webView;
  /**
   * Id of the most recent update download enqueued by install; it stays -1 until then, so the
   * receiver ignores completions of any other download.
   */
  private long dlId = -1;

  /**
   * Zikr text delivered by an intent and held until takeZikr returns it once and clears it; a
   * newer intent overwrites an unread value.
   */
  String pendingZikr = null;

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // تنظيف قناة الإشعارات القديمة
    try { ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).deleteNotificationChannel("cannon1"); } catch (Exception ign) {}

    webView = new WebView(this);
    WebSettings s = webView.getSettings();
    s.setJavaScriptEnabled(true);
    s.setTextZoom(100);                 // لا تكبير كسور عند تغيير حجم الخط
    s.setLoadWithOverviewMode(false);
    s.setUseWideViewPort(false);        // العرض يتبع القياس الصفحي
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(true);
    s.setSupportZoom(false);
    s.setBuiltInZoomControls(false);
    webView.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url != null && url.startsWith("tel:")) {
          // فتح تطبيق الاتصال
          try { startActivity(new Intent(Intent.ACTION_DIAL, android.net.Uri.parse(url))); } catch (Exception ign) {}
          return true;
        }
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
          try { startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))); } catch (Exception ign) {}
          return true;
        }
        return false;
      }
    });
    // Every @JavascriptInterface method of Bridge becomes callable from page script as
    // window.AzkarBridge.name(...).
    webView.addJavascriptInterface(new Bridge(), "AzkarBridge");
    // خلفية داكنة أثناء تحميل الصفحة
    webView.setBackgroundColor(0xFF0A1F33);
    // The force-dark calls exist only from API 29, and each is wrapped in catch Throwable so a
    // WebView lacking them cannot abort onCreate; with force dark off, only the page's own
    // day/night theme sets the colours.
    if (Build.VERSION.SDK_INT >= 29) {
      try { webView.getSettings().setForceDark(android.webkit.WebSettings.FORCE_DARK_OFF); } catch (Throwable ign) {}
      try {
        webView.setForceDarkAllowed(false);
        getWindow().getDecorView().setForceDarkAllowed(false);
      } catch (Throwable ign) {}
    }
    setContentView(webView);
    webView.loadUrl("file:///android_asset/web/index.html");
    // The launch extra is only stored here; the page fetches it later through takeZikr.
    pendingZikr = getIntent() != null ? getIntent().getStringExtra("zikr") : null;

    // Stays registered for the activity's lifetime and is removed in onDestroy; the receiver
    // itself filters events by dlId.
    registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // When the activity is already running, an intent without a zikr extra changes nothing;
    // otherwise the new value replaces any unread one and the page is notified through
    // window.__zikr if it defines it.
    String z = intent != null ? intent.getStringExtra("zikr") : null;
    if (z != null && webView != null) {
      pendingZikr = z;
      webView.evaluateJavascript("window.__zikr&&window.__zikr()", null);
    }
  }

  // زر الرجوع يعود في تاريخ الصفحة (بين الصفحات الداخلية) بدل إغلاق التطبيق فوراً.
  @Override
  public void onBackPressed() {
    // Goes back through the WebView's history and leaves the activity only when no earlier page
    // remains.
    if (webView != null && webView.canGoBack()) webView.goBack();
    else super.onBackPressed();
  }

  // البوصلة: مستشعر متجه الدوران، مع تصحيح الانحراف
  // المغناطيسي إلى الشمال الحقيقي.
  private SensorManager sensorManager;
  /**
   * Doubles as the running flag: non-null means a listener is registered, which turns repeated
   * startCompass calls into no-ops.
   */
  private SensorEventListener sensorListener;

  /**
   * Posts its work to the UI thread because the bridge calls it from elsewhere. Magnetic
   * declination is computed once per start, at altitude 0, for the given position and the current
   * time. Without a rotation-vector sensor the page receives __hdg(null) and nothing is
   * registered, so a later call will try again.
   */
  void startCompass(final float lat, final float lon) {
    runOnUiThread(new Runnable() { public void run() {
      if (sensorListener != null) return;
      final float declination = new android.hardware.GeomagneticField(lat, lon, 0,
          System.currentTimeMillis()).getDeclination();
      sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
      final Sensor rv = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
      if (rv == null) {
        webView.evaluateJavascript("window.__hdg&&window.__hdg(null)", null);
        return;
      }
      sensorListener = new SensorEventListener() {
        @Override public void onSensorChanged(SensorEvent event) {
          long now = System.currentTimeMillis();
          if (now - lastHdg < 60) return;   // ~16 تحديثة/ثانية
          lastHdg = now;
          float[] R = new float[9];
          float[] o = new float[3];
          SensorManager.getRotationMatrixFromVector(R, event.values);
          SensorManager.getOrientation(R, o);
          // Azimuth o[0] lies in -π..π radians, and adding the declination can push it below zero;
          // adding 720 before % 360 keeps the result in 0..360, e.g. -170° plus 5° gives (-165 +
          // 720) % 360 = 195.
          double deg = (Math.toDegrees(o[0]) + declination + 720.0) % 360.0;
          webView.evaluateJavascript("window.__hdg&&window.__hdg(" + deg + ")", null);
        }
        @Override public void onAccuracyChanged(Sensor s, int a) {}
      };
      sensorManager.registerListener(sensorListener, rv, SensorManager.SENSOR_DELAY_UI);
    } });
  }

  /**
   * Runs on the UI thread so it stays ordered with startCompass; clearing the listener lets a
   * later start register again with a fresh declination.
   */
  void stopCompass() {
    runOnUiThread(new Runnable() { public void run() {
      if (sensorListener != null && sensorManager != null)
        sensorManager.unregisterListener(sensorListener);
      sensorListener = null;
    } });
  }

  /**
   * The compass is stopped on every pause, and nothing here restarts it on resume, so only another
   * compass(true, ...) call from the page does.
   */
  @Override
  protected void onPause() { super.onPause(); stopCompass(); }

  /**
   * Balances the registerReceiver call in onCreate.
   */
  @Override
  protected void onDestroy() { unregisterReceiver(downloadReceiver); super.onDestroy(); }

  /**
   * Bridge methods run on a WebView background thread, which is why those that touch views, start
   * activities or request permissions post their work through runOnUiThread.
   */
  class Bridge {
    @JavascriptInterface public int versionCode() {
      try {
        // Falls back to 1 when the package lookup throws NameNotFoundException.
        return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
      } catch (PackageManager.NameNotFoundException e) { return 1; }
    }
    // الثيم الفاتح/الداكن محفوظ بالمفتاح "theme" في "ui"
    @JavascriptInterface public String getTheme() {
      return getSharedPreferences("ui", MODE_PRIVATE).getString("theme", "");
    }
    @JavascriptInterface public void setTheme(String t) {
      // Only "day" and "night" are stored, and commit writes them synchronously; any other value
      // leaves the saved theme unchanged.
      if ("day".equals(t) || "night".equals(t))
        getSharedPreferences("ui", MODE_PRIVATE).edit().putString("theme", t).commit();
    }
    @JavascriptInterface public String takeZikr() {
      String z = pendingZikr; pendingZikr = null; return z == null ? "" : z;
    }
    /**
     * Clamps the interval to 15..1439 minutes (5 becomes 15, 2000 becomes 1439) and stores it in
     * the same "notif" file as NotifScheduler.PREFS, then rearms so the repeating reminder is
     * rebuilt with it.
     */
    @JavascriptInterface public void setMotMin(int min){
      // يُحصر الفاصل بين 15 و1439 دقيقة
      getSharedPreferences("notif", MODE_PRIVATE).edit().putInt("motMin", Math.max(15, Math.min(1439, min))).commit();
      NotifScheduler.rearm(MainActivity.this);
    }
    @JavascriptInterface public void setMotQuiet(boolean on){
      // Only stored; unlike the other setters, no alarms are rescheduled here.
      getSharedPreferences("notif", MODE_PRIVATE).edit().putBoolean("motQuiet", on).commit();
    }
    // يطلب صلاحية إظهار الإشعارات إن لم تكن ممنوحة
    @JavascriptInterface public void askNotif(){
      // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices are never
      // asked.
      if (Build.VERSION.SDK_INT >= 33
          && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            != android.content.pm.PackageManager.PERMISSION_GRANTED) {
        runOnUiThread(new Runnable() { public void run() {
          requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 7);
        } });
      }
    }
    @JavascriptInterface public String getPrefs(){
      android.content.SharedPreferences p = getSharedPreferences(NotifScheduler.PREFS, MODE_PRIVATE);
      // Hand-built JSON whose defaults match those read by NotifScheduler.applyRepeating; motMin
      // defaults from motHours, e.g. 4 hours gives 240 and 0 hours gives max(1, 0) * 60 = 60.
      int hours = p.getInt("motHours", 4);
      return "{\"prayers\":" + p.getBoolean("prayers", false) + ",\"azkar\":" + p.getBoolean("azkar", false)
           + ",\"mot\":" + p.getBoolean("mot", false) + ",\"upd\":" + p.getBoolean("upd", true)
           + ",\"morning\":" + p.getInt("morning", 360) + ",\"evening\":" + p.getInt("evening", 1020)
           + ",\"motHours\":" + hours
           + ",\"motMin\":" + p.getInt("motMin", Math.max(1, hours) * 60)
           + ",\"motQuiet\":" + p.getBoolean("motQuiet", true) + "}";
    }
    /**
     * apply writes to disk later, but it updates the in-memory preferences at once, so the rearm
     * that follows already reads the new values.
     */
    @JavascriptInterface public void setPrefs(boolean prayers, boolean azkar, boolean mot, boolean upd,
                                              int morning, int evening, int motHours){
      getSharedPreferences(NotifScheduler.PREFS, MODE_PRIVATE).edit()
        .putBoolean("prayers", prayers).putBoolean("azkar", azkar).putBoolean("mot", mot).putBoolean("upd", upd)
        .putInt("morning", morning).putInt("evening", evening).putInt("motHours", motHours).apply();
      NotifScheduler.rearm(MainActivity.this);
    }
    // إعداد تذكير الختمة: مُبدِّل + وقت بالدقائق منذ منتصف الليل
    @JavascriptInterface public void setKhatma(boolean on, int min){
      // The time is minutes since midnight; getKhatma's default 1260 is 21:00, the same as the 21
      // * 60 default in applyRepeating.
      getSharedPreferences("notif", MODE_PRIVATE).edit().putBoolean("khatma", on).putInt("khmin", min).apply();
      NotifScheduler.rearm(MainActivity.this);
    }
    @JavascriptInterface public String getKhatma(){
      android.content.SharedPreferences p = getSharedPreferences("notif", MODE_PRIVATE);
      return "{\"on\":" + p.getBoolean("khatma", false) + ",\"min\":" + p.getInt("khmin", 1260) + "}";
    }
    // مشاركة/حفظ ملف النسخة الاحتياطية عبر منتقي النظام
    @JavascriptInterface public void share(final String text){
      // Sends the text as text/plain through the system chooser, so the user picks the app that
      // saves or shares it.
      runOnUiThread(new Runnable() { public void run() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, text);
        i.putExtra(Intent.EXTRA_SUBJECT, "نسخة أذكار المسلم الاحتياطية");
        startActivity(Intent.createChooser(i, "حفظ النسخة الاحتياطية"));
      } });
    }
    @JavascriptInterface public void copy(final String text){
      runOnUiThread(new Runnable() { public void run() {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("backup", text));
      } });
    }
    // تشغيل/إيقاف البوصلة
    @JavascriptInterface public void compass(boolean on, double lat, double lon){
      // Coordinates are narrowed to float because startCompass and GeomagneticField take float.
      if (on) startCompass((float) lat, (float) lon); else stopCompass();
    }
    // إعداد الأذان: {"on":[ستة عناصر 0/1 أو منطقية],"sel":"id","silentOk":bool}
    @JavascriptInterface public void setAdhan(String json){
      // Stores each of the six entries of "on" as adhan_0 to adhan_5; optInt reads true as 0 and
      // optBoolean reads 1 as false, so checking both accepts either form, and missing entries
      // become false. Malformed JSON or a missing "on" array throws, and then nothing is written
      // and nothing is rescheduled.
      try {
        JSONObject o = new JSONObject(json);
        JSONArray on = o.getJSONArray("on");
        android.content.SharedPreferences.Editor ed =
          getSharedPreferences(NotifScheduler.PREFS, MODE_PRIVATE).edit();
        for (int i = 0; i < 6; i++)
          // العنصر مفعّل إن كان 1 أو true
          ed.putBoolean("adhan_" + i, on.optInt(i, 0) == 1 || on.optBoolean(i, false));
        ed.putString("adhanSel", o.optString("sel", "")).putBoolean("adhanSilentOk", o.optBoolean("silentOk", false)).apply();
        NotifScheduler.rearm(MainActivity.this);
      } catch (Exception ignore) {}
    }
    // معاينة/إيقاف صوت الأذان
    @JavascriptInterface public void adhanPreview(boolean primary){
      try {
        // The boolean only chooses the idx extra passed to AdhanService, 0 or 2.
        Intent si = new Intent(MainActivity.this, AdhanService.class)
          .putExtra("title", "معاينة الأذان").putExtra("idx", primary ? 0 : 2);
        startForegroundService(si);
      } catch (Exception ignore) {}
    }
    @JavascriptInterface public void adhanStop(){
      // Sends the stop action to the same service that adhanPreview starts.
      try { startService(new Intent(MainActivity.this, AdhanService.class).setAction(AdhanService.ACT_STOP)); } catch (Exception ignore) {}
    }
    // الواجهة تسلّم جدول أوقات الصلاة لجدولة التنبيهات
    @JavascriptInterface public void setPrayers(String json){ NotifScheduler.schedulePrayers(MainActivity.this, json); }
    // تحميل ملف التحديث في نطاق الملفات الخارجية + فتح مثبّت النظام عند الاكتمال
    @JavascriptInterface public void install(String url, String sha){
      // Removes an earlier update.apk so the download lands at the fixed path that the receiver
      // hashes. dlId and the expected hash are kept for the receiver, and any failure only shows a
      // toast.
      try {
        java.io.File dir = getExternalFilesDir("update");
        java.io.File old = new java.io.File(dir, "update.apk");
        if (old.exists()) old.delete();
        DownloadManager.Request req = new DownloadManager.Request(android.net.Uri.parse(url));
        req.setTitle("تحديث أذكار المسلم");
        req.setDescription("جاري تحميل التحديث…");
        req.setDestinationInExternalFilesDir(MainActivity.this, "update", "update.apk");
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        dlId = dm.enqueue(req);
        // Trimmed and lower-cased to match the lowercase hex from sha256, e.g. " AB12…" becomes
        // "ab12…"; null becomes "", which fails the receiver's 64-character check.
        pendingSha = sha == null ? "" : sha.trim().toLowerCase();
      } catch (Exception e) { toast("تعذر بدء التحميل"); }
    }
  }

  /**
   * Time of the last heading sent to the page; the listener skips events that arrive within 60 ms
   * of it.
   */
  private long lastHdg = 0;
  // بصمة الملف المعلنة تُقارَن ببصمة الملف المحمّل قبل الفتح
  private String pendingSha = "";

  private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context ctx, Intent intent) {
      long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
      // Completions of any download other than the last one enqueued are ignored.
      if (id != dlId) return;
      DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
      Cursor c = dm.query(new DownloadManager.Query().setFilterById(id));
      // A missing or empty cursor ends handling quietly, with no toast.
      if (c == null || !c.moveToFirst()) { if (c != null) c.close(); return; }
      int st = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
      c.close();
      if (st != DownloadManager.STATUS_SUCCESSFUL) { toast("فشل تحميل التحديث"); return; }
      // The check needs 64 characters, the hex length of a SHA-256 hash; sha256 returns "" on any
      // read error, which never equals such a hash, so the installer is not opened.
      java.io.File apk = new java.io.File(getExternalFilesDir("update"), "update.apk");
      // تحقّق بصمي: لا يُفتح ملف لا تطابق بصمته البصمة المعلنة
      if (pendingSha.length() != 64 || !pendingSha.equals(sha256(apk))) {
        toast("ملف التحديث غير سليم"); return;
      }
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setDataAndType(dm.getUriForDownloadedFile(id), "application/vnd.android.package-archive");
      // The read grant lets the installer open the DownloadManager content URI.
      i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
      try { startActivity(i); } catch (Exception e) { toast("تعذر فتح ملف التحديث"); }
    }
  };

  /**
   * Streams the file in 64 KiB blocks and writes each of the 32 digest bytes as two lowercase hex
   * digits, giving 64 characters; any exception yields "".
   */
  private static String sha256(java.io.File f) {
    try {
      java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
      java.io.FileInputStream is = new java.io.FileInputStream(f);
      byte[] buf = new byte[65536]; int n;
      while ((n = is.read(buf)) > 0) md.update(buf, 0, n);
      is.close();
      StringBuilder sb = new StringBuilder();
      for (byte b : md.digest()) sb.append(String.format("%02x", b));
      return sb.toString();
    } catch (Exception e) { return ""; }
  }

  /**
   * Posts to the UI thread because callers include bridge methods and the download receiver.
   */
  private void toast(final String m) {
    runOnUiThread(new Runnable() { public void run() {
      android.widget.Toast.makeText(MainActivity.this, m, android.widget.Toast.LENGTH_LONG).show();
    } });
  }
}
