/*
 * Turns the settings in the "notif" preferences into AlarmManager alarms that broadcast to
 * AlarmReceiver, plus UpdateReceiver for the periodic update check. applyRepeating sets or cancels
 * the daily and interval reminders. schedulePrayers stores the prayer-times JSON it is given and
 * sets or cancels alarms for each entry. rearm replays both from storage, so a caller that only
 * changed preferences can reschedule. Each alarm is identified by its request code: 200–203 for
 * reminders, 300 for updates, 1000+idx for prayer notices and 3000+idx for adhan.
 */
package com.zalvilio.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;

/**
 * جدولة الإشعارات المحلية — يقرأ الإعداد من SharedPreferences اسمه "notif".
 */
public class NotifScheduler {
  static final String PREFS = "notif";

  /**
   * A PendingIntent is matched by request code and intent target, not extras, so
   * FLAG_UPDATE_CURRENT replaces the extras of an existing one and cancel can pass placeholder
   * text.
   */
  static PendingIntent pi(Context ctx, int req, String kind, String title, String body) {
    Intent i = new Intent(ctx, AlarmReceiver.class)
      .putExtra("kind", kind).putExtra("title", title).putExtra("body", body);
    return PendingIntent.getBroadcast(ctx, req, i,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Uses an inexact alarm when API 31+ lacks exact-alarm permission, and also when the exact call
   * throws.
   */
  static void exact(Context ctx, int req, long at, String kind, String title, String body) {
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    PendingIntent p = pi(ctx, req, kind, title, body);
    try {
      if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p); // تراجع غير دقيق بلا إذن
      } else {
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p);
      }
    } catch (Exception e) {
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p);
    }
  }

  static void cancel(Context ctx, int req) {
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    // The placeholder extras do not affect matching, so this cancels whatever alarm uses the same
    // request code.
    am.cancel(pi(ctx, req, "x", "", ""));
  }

  /**
   * Next occurrence of a minute of the day; a time equal to or before now moves to tomorrow, e.g.
   * min 1020 at 18:00 gives 17:00 tomorrow.
   */
  static long atMinuteOfDay(int min) {
    java.util.Calendar c = java.util.Calendar.getInstance();
    c.set(java.util.Calendar.HOUR_OF_DAY, min / 60);
    c.set(java.util.Calendar.MINUTE, min % 60);
    c.set(java.util.Calendar.SECOND, 0);
    c.set(java.util.Calendar.MILLISECOND, 0);
    if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(java.util.Calendar.DAY_OF_YEAR, 1);
    return c.getTimeInMillis();
  }

  /** يطبّق التذكيرات المتكررة (الأذكار، الختمة، التذكير بالذكر) + جدولة فحص التحديث الدوري (كل 12 ساعة). */
  static void applyRepeating(Context ctx) {
    SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

    // Morning and evening use separate codes 200 and 201, so both alarms coexist and are cancelled
    // together.
    if (p.getBoolean("azkar", false)) {
      int m = p.getInt("morning", 360);  // دقائق من منتصف الليل
      int e = p.getInt("evening", 1020);
      am.setInexactRepeating(AlarmManager.RTC_WAKEUP, atMinuteOfDay(m), AlarmManager.INTERVAL_DAY,
        pi(ctx, 200, "azkar", "أذكار الصباح", "ابدأ يومك بذكر الله.. أذكار الصباح بانتظارك"));
      am.setInexactRepeating(AlarmManager.RTC_WAKEUP, atMinuteOfDay(e), AlarmManager.INTERVAL_DAY,
        pi(ctx, 201, "azkar", "أذكار المساء", "اختم يومك بذكر الله.. أذكار المساء بانتظارك"));
    } else { cancel(ctx, 200); cancel(ctx, 201); }

    if (p.getBoolean("khatma", false)) {
      int min = p.getInt("khmin", 21 * 60);
      am.setInexactRepeating(AlarmManager.RTC_WAKEUP, atMinuteOfDay(min), AlarmManager.INTERVAL_DAY,
        pi(ctx, 203, "khatma", "وردك من القرآن", "لا تنسَ ورد اليوم من الختمة.. افتح أذكار المسلم"));
    } else { cancel(ctx, 203); }

    if (p.getBoolean("mot", false)) {
      // Interval in minutes from motMin, falling back to motHours * 60 and never under 15; with
      // neither stored it is 240. The first alarm fires one interval after each run, so every
      // rearm restarts the cycle.
      int min = Math.max(15, p.getInt("motMin", Math.max(1, p.getInt("motHours", 4)) * 60));
      am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + min * 60000L,
        min * 60000L,
        pi(ctx, 202, "mot", "تذكير بالذكر", ""));
    } else { cancel(ctx, 202); }

    // فحص دوري للتحديث كل 12 ساعة
    if (p.getBoolean("upd", true)) {
      // RTC rather than RTC_WAKEUP, so the check waits until the device is awake.
      PendingIntent ui = PendingIntent.getBroadcast(ctx, 300,
        new Intent(ctx, UpdateReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
        AlarmManager.INTERVAL_HALF_DAY, ui);   // أول فحص بعد ساعة ثم كل 12 ساعة
    } else {
      // Rebuilds the same code-300 PendingIntent so cancel matches the alarm set above.
      am.cancel(PendingIntent.getBroadcast(ctx, 300,
        new Intent(ctx, UpdateReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
  }

  // يعيد كلتا الجدولتين من التخزين
  static void rearm(Context ctx) {
    applyRepeating(ctx);
    // With nothing stored, "[]" schedules no prayer alarms.
    String json = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("prayersJson", "[]");
    schedulePrayers(ctx, json);
  }

  /** يجدوِل تنبيهات الأوقات: إشعار تذكيري أو الأذان الحقيقي (حسب المفاتيح adhan_0..5). */
  static void schedulePrayers(Context ctx, String json) {
    // Each entry is [idx, epoch millis, name]. The JSON is saved first so rearm can replay it; a
    // bad entry stops the loop, keeping alarms already set for earlier entries.
    SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    p.edit().putString("prayersJson", json).apply();
    try {
      JSONArray arr = new JSONArray(json);
      for (int i = 0; i < arr.length(); i++) {
        JSONArray a = arr.getJSONArray(i);
        int idx = a.getInt(0); long at = a.getLong(1); String name = a.getString(2);
        // E.g. idx 13 gives notice code 1013, adhan code 3013 and slot 3, read from adhan_3.
        int req = 1000 + idx;
        cancel(ctx, req);                         // إلغاء المنبّه القديم
        int slot = idx % 10;                      // رقم الصلاة في مفاتيح adhan_N
        boolean adhanOn = p.getBoolean("adhan_" + slot, false);
        // أذان دقيق حين يكون الصوت مفعّلاً
        int adhanReq = 3000 + idx;
        // Past times are only cancelled, never scheduled.
        if (adhanOn && at > System.currentTimeMillis())
          exact(ctx, adhanReq, at, "adhan", "حان الآن موعد صلاة " + name, String.valueOf(slot));
        else
          cancel(ctx, adhanReq);
        // إشعار "حان الآن" فقط حين يكون الأذان معطّلاً
        if (!adhanOn && p.getBoolean("prayers", false)) {
          // A past time leaves only the cancellation made at the top of the loop.
          if (at > System.currentTimeMillis())
            exact(ctx, req, at, "prayer",
              "حان الآن موعد صلاة " + name, "حيّ على الصلاة.. أرحنا بها يا بلال");
        } else {
          // Clears the notice when adhan is on for the slot or prayer notices are off.
          cancel(ctx, req);
        }
      }
    } catch (Exception ignore) {}
  }
}
