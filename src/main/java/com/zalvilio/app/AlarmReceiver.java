/*
 * Handles scheduled alarms told apart by the "kind" extra, and turns each into a notification or
 * an adhan, gated by switches in the "notif" preferences. "adhan" alarms carry the prayer index in
 * "body": they either start AdhanService or post a silent notification through AdhanService.build.
 * "mot" alarms go to showZikr, which posts a random short zikr unless it is quiet hours or close
 * to a prayer, the morning or evening azkar time, or the khatma time. Every other kind posts a
 * reminder with the intent's title and body on the reminders channel.
 */
package com.zalvilio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;

import java.util.Calendar;
import java.util.Random;

import org.json.JSONArray;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Shared by show and by the reminder branch of onReceive.
     */
    static final String reminderChannelId = "reminders";

    /**
     * The window is 600000 ms and is strict: a gap of 9 min 59 s is near, exactly 10 min is not.
     */
    static boolean near(long a, long b) { return Math.abs(a - b) < 10L * 60 * 1000; }

    static void showZikr(Context c, SharedPreferences sp) {
        Calendar now = Calendar.getInstance();
        long nowMs = now.getTimeInMillis();
        int hr = now.get(Calendar.HOUR_OF_DAY);
        boolean quiet = sp.getBoolean("motQuiet", true);
        // Quiet hours run from 23:00 through 05:59 and are on by default.
        if(quiet && (hr >= 23 || hr < 6)) return;          // ساعات هادئة
        try {                                               // تجنّب أوقات الصلاة
            // Each row must hold a time in milliseconds at index 1. On a parse error or a bad row
            // the check stops early, and the zikr is still shown.
            JSONArray arr = new JSONArray(sp.getString("prayersJson", "[]"));
            for(int i=0;i<arr.length();i++) {
                JSONArray row = arr.getJSONArray(i);
                if(near(nowMs, row.getLong(1))) return;
            }
        } catch(Exception e) { }
        // Minutes since midnight: for example, 06:05 gives 365.
        int nowMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        if(sp.getBoolean("azkar", false)) {                 // أذكار الصباح/المساء
            // With the default morning time of 360, a time of 06:05 (365) differs by 5, which is
            // under 10, so no zikr is shown.
            if(Math.abs(nowMin - sp.getInt("morning", 6*60)) < 10) return;
            if(Math.abs(nowMin - sp.getInt("evening", 17*60)) < 10) return;
        }
        if(sp.getBoolean("khatma", false)) {                // ورد الختمة
            // The default khatma time is 21*60 = 1260, which is 21:00.
            if(Math.abs(nowMin - sp.getInt("khmin", 21*60)) < 10) return;
        }
        // A new Random on each call picks uniformly from MOTS.
        int zikrIdx = new Random().nextInt(MOTS.length);
        String zikr = MOTS[zikrIdx];
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if(nm.getNotificationChannel("zikr") == null) {
            NotificationChannel ch = new NotificationChannel("zikr", "أذكار قصيرة", NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("ذكر قصير يظهر على الشاشة");
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        }
        // SINGLE_TOP together with CLEAR_TOP lets a MainActivity that is already running receive
        // the "zikr" extra instead of a second copy being stacked.
        Intent open = new Intent(c, MainActivity.class).putExtra("zikr", zikr).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Each zikr gets its own request code (5000 to 5017). With FLAG_UPDATE_CURRENT, a shared
        // code would overwrite the "zikr" extra of an earlier notification.
        PendingIntent pi = PendingIntent.getActivity(c, 5000 + zikrIdx, open, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(c, "zikr");
        b.setSmallIcon(c.getResources().getIdentifier("ic_stat", "drawable", c.getPackageName()))
         .setContentTitle("ذكر")
         .setContentText(zikr)
         .setStyle(new Notification.BigTextStyle().bigText(zikr))
         .setContentIntent(pi)
         .setAutoCancel(true)
         .setColor(Color.rgb(230, 179, 84));
        // The fixed id means a new zikr replaces the previous one instead of stacking beside it.
        nm.notify(7002, b.build());
    }
    /**
     * The array index also picks the request code from 5000, so its length sets the range of
     * codes used.
     */
    static final String[] MOTS = {
        "سبحان الله وبحمده، سبحان الله العظيم",
        "لا حول ولا قوة إلا بالله",
        "أستغفر الله العظيم وأتوب إليه",
        "اللهم صلِّ وسلم على نبينا محمد",
        "لا إله إلا الله وحده لا شريك له، له الملك وله الحمد وهو على كل شيء قدير",
        "سبحان الله، والحمد لله، ولا إله إلا الله، والله أكبر",
        "حسبي الله لا إله إلا هو عليه توكلت وهو رب العرش العظيم",
        "اللهم إنك عفوٌّ تحب العفو فاعفُ عني",
        "رب اغفر لي وتب علي إنك أنت التواب الرحيم",
        "لا إله إلا أنت سبحانك إني كنت من الظالمين",
        "اللهم أعني على ذكرك وشكرك وحسن عبادتك",
        "يا حي يا قيوم برحمتك أستغيث",
        "ربنا آتنا في الدنيا حسنة وفي الآخرة حسنة وقنا عذاب النار",
        "بسم الله الذي لا يضر مع اسمه شيء في الأرض ولا في السماء وهو السميع العليم",
        "اللهم إني أسألك العفو والعافية في الدنيا والآخرة",
        "رضيت بالله ربًّا وبالإسلام دينًا وبمحمد صلى الله عليه وسلم نبيًّا",
        "سبحان الله العظيم، سبحان الله وبحمده",
        "اللهم اغفر لي وارحمني واهدني وعافني وارزقني"
    };

    /**
     * Posts a one-off reminder that opens MainActivity. This path creates the channel without a
     * description, and whichever path creates the channel first sets its settings.
     */
    static void show(Context c, String title, String body) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if(nm.getNotificationChannel(reminderChannelId) == null) {
            NotificationChannel ch = new NotificationChannel(reminderChannelId, "التذكيرات", NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(ch);
        }
        Intent open = new Intent(c, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(c, 0, open, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(c, reminderChannelId);
        b.setSmallIcon(c.getResources().getIdentifier("ic_stat", "drawable", c.getPackageName()))
         .setContentTitle(title)
         .setContentText(body)
         .setContentIntent(pi)
         .setAutoCancel(true)
         .setColor(Color.rgb(230, 179, 84));
        // The id falls in 1..100000: a clock ending in 99999 gives 100000. Posts in different
        // milliseconds usually get different ids and stack, but two in the same millisecond share
        // an id and the second replaces the first.
        nm.notify((int)(System.currentTimeMillis() % 100000) + 1, b.build());
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        // kind may be null. The literal-first equals calls handle that, and a null kind ends up as
        // a plain reminder.
        String kind = intent.getStringExtra("kind");
        SharedPreferences sp = c.getSharedPreferences("notif", Context.MODE_PRIVATE);
        // أذان: تشغيل الصوت عبر خدمة أمامية، أو إشعار فقط في الوضع الصامت أو عند عدم توفر صوت
        if("adhan".equals(kind)) {
            int idx = 2;
            // A missing or non-numeric "body" leaves idx at 2.
            try { idx = Integer.parseInt(intent.getStringExtra("body")); } catch(Exception e){}
            // Each prayer has its own switch, adhan_<idx>, which is off by default.
            if(!sp.getBoolean("adhan_"+idx, false)) return;
            String aTitle = intent.getStringExtra("title");
            AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
            // Both vibrate mode and silent mode count as silent.
            boolean silentMode = (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL);
            boolean okSilent = sp.getBoolean("adhanSilentOk", false);
            boolean inSilent = silentMode && !okSilent;
            // A result of 0 means no sound is selected or its resource is missing.
            boolean hasAudio = AdhanService.resolve(c, idx) != 0;
            if(inSilent || !hasAudio) {
                NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
                // Not ongoing, so there is no stop button and a tap dismisses it. It uses the same
                // millisecond-based id as the reminders.
                nm.notify((int)(System.currentTimeMillis() % 100000) + 1, AdhanService.build(c, aTitle, "حيّ على الصلاة.. أرحنا بها يا بلال", false));
            } else {
                Intent svc = new Intent(c, AdhanService.class).putExtra("title", aTitle).putExtra("idx", idx);
                try {
                    // Any exception is swallowed, which leaves this alarm with no sound and no
                    // notification.
                    c.startForegroundService(svc);
                } catch(Exception e) { }
            }
            return;
        }
        // Kinds not checked in these lines skip the switches and go straight to the reminder
        // notification.
        if("prayer".equals(kind) && !sp.getBoolean("prayers", false)) return;
        if("azkar".equals(kind) && !sp.getBoolean("azkar", false)) return;
        if("mot".equals(kind) && !sp.getBoolean("mot", false)) return;
        if("khatma".equals(kind) && !sp.getBoolean("khatma", false)) return;
        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");
        // A zikr uses none of the intent's title or body; showZikr picks its own text.
        if("mot".equals(kind)) { showZikr(c, sp); return; }
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if(nm.getNotificationChannel(reminderChannelId) == null) {
            NotificationChannel ch = new NotificationChannel(reminderChannelId, "التذكيرات", NotificationManager.IMPORTANCE_HIGH);
            // This path gives the reminders channel a description, which show does not.
            ch.setDescription("تنبيهات الصلاة والأذكار");
            nm.createNotificationChannel(ch);
        }
        Intent open = new Intent(c, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(c, 0, open, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(c, reminderChannelId);
        b.setSmallIcon(c.getResources().getIdentifier("ic_stat", "drawable", c.getPackageName()))
         .setContentTitle(title)
         .setContentText(body)
         .setContentIntent(pi)
         .setAutoCancel(true)
         .setColor(Color.rgb(230, 179, 84));
        // Same id scheme as show: 1..100000, taken from the current millisecond.
        nm.notify((int)(System.currentTimeMillis() % 100000) + 1, b.build());
    }
}
