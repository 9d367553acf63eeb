/*
 * Checks a remote JSON manifest on a background thread each time a broadcast arrives, and shows a
 * notification when it lists a newer version. goAsync keeps the broadcast alive while the thread
 * fetches the manifest and compares android.versionCode with the installed code. The announced
 * code is saved in the "notif" preferences, so each version is announced only once.
 */
package com.zalvilio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UpdateReceiver extends BroadcastReceiver {
    /**
     * Default manifest address; a system property named update.url replaces it when the fetch
     * runs.
     */
    static final String UPDATE_URL = "https://updates.example/update/manifest.json";

    @Override
    public void onReceive(final Context c, Intent intent) {
        // The pending result is finished in the finally block on every path, including the early
        // return and exceptions.
        final PendingResult pr = goAsync();
        new Thread(new Runnable() {
            public void run() {
                try {
                    SharedPreferences sp = c.getSharedPreferences("notif", Context.MODE_PRIVATE);
                    // A missing key counts as enabled.
                    if (!sp.getBoolean("upd", true)) return;

                    // جلب ملف التحديث من السيرفر (بدون أي بيانات للمستخدم)
                    HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("update.url", UPDATE_URL)).openConnection();
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    StringBuilder sb = new StringBuilder();
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                        String line;
                        while ((line = br.readLine()) != null) sb.append(line);
                    } finally {
                        conn.disconnect();
                    }

                    // A malformed body, or a missing "android" object or versionCode, throws and
                    // ends the run with no notification.
                    JSONObject obj = new JSONObject(sb.toString());
                    JSONObject android = obj.getJSONObject("android");
                    int latest = android.getInt("versionCode");
                    int current = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;

                    // التحقق: هل يوجد تحديث جديد وهل سبق تنبيهنا عنه؟
                    if (latest > current && sp.getInt("notifiedVc", 0) < latest) {
                        sp.edit().putInt("notifiedVc", latest).apply();
                        AlarmReceiver.show(c, "تحديث جديد لتطبيق أذكار المسلم",
                            "الإصدار " + android.optString("versionName") + " متاح الآن. افتح التطبيق ثم الإعدادات للتحديث.");
                    }
                } catch (Exception e) {
                    // صامت - لا يزعج المستخدم عند فشل الشبكة
                } finally {
                    pr.finish();
                }
            }
        }).start();
    }
}
