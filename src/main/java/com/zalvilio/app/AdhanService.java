/*
 * Plays the adhan sound as a foreground media-playback service, and builds the notifications that
 * go with it. AlarmReceiver calls resolve to find the sound and build to post a plain
 * notification; when sound is wanted it starts this service with "title" and "idx" extras.
 * onStartCommand first puts the service in the foreground with an ongoing notification that has a
 * stop button, then takes transient audio focus and plays the clip. The stop button sends ACT_STOP
 * back into onStartCommand. Every way of ending (stop button, no sound, player failure,
 * completion) goes through shutdown, which shares mediaPlayer, focus and audioManager with
 * onStartCommand.
 */
package com.zalvilio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

// خدمة تشغيل الأذان — تعمل في المقدّمة (foreground) أثناء تشغيل الصوت.
public class AdhanService extends Service {

    static final String adhanChannelId = "adhan1";
    static final String ACT_STOP = "com.zalvilio.app.ADHAN_STOP";
    /**
     * Id of the ongoing foreground notification that startForeground posts.
     */
    static final int notificationId = 7001;

    /**
     * Set only while a clip is loaded; shutdown and releasePlayer release it and set it back to null.
     */
    MediaPlayer mediaPlayer;
    AudioFocusRequest focus;
    AudioManager audioManager;

    // يحل معرّف المورد. sel فارغ = بدون صوت (0). غير ذلك: adhan_<sel>_fajr للفجر إن وُجد، وإلا adhan_<sel>.
    static int resolve(Context c, int idx) {
        SharedPreferences sp = c.getSharedPreferences("notif", Context.MODE_PRIVATE);
        String sel = sp.getString("adhanSel", "");
        if(sel.length()==0) return 0;
        int resId = 0;
        // Index 0 is the only one that tries a fajr variant: with sel "a", idx 0 looks up
        // adhan_a_fajr first. Any other idx goes straight to adhan_a.
        if(idx == 0) resId = c.getResources().getIdentifier("adhan_" + sel + "_fajr", "raw", c.getPackageName());
        // getIdentifier returns 0 when no such raw resource exists, so a result of 0 means nothing
        // can be played.
        if(resId == 0) resId = c.getResources().getIdentifier("adhan_" + sel, "raw", c.getPackageName());
        return resId;
    }

    static void ensureChannel(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only when it is absent, so a channel that already exists keeps
        // its current settings.
        if(nm.getNotificationChannel(adhanChannelId) == null) {
            NotificationChannel ch = new NotificationChannel(adhanChannelId, "الأذان",
                NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("إشعار الأذان عند دخول وقت الصلاة");
            // The channel has no sound of its own; the only audio comes from the MediaPlayer.
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        }
    }

    static Notification build(Context c, String title, String body, boolean ongoing) {
        ensureChannel(c);
        Intent open = new Intent(c, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(c, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(c, adhanChannelId);
        b.setSmallIcon(c.getResources().getIdentifier("ic_stat", "drawable", c.getPackageName()))
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(pi)
            .setColor(Color.rgb(230, 179, 84))
            .setCategory(Notification.CATEGORY_ALARM);
        // Ongoing notifications get a stop button and can't be swiped away. Others cancel
        // themselves when tapped.
        if(ongoing) {
            Intent stop = new Intent(c, AdhanService.class).setAction(ACT_STOP);
            // Request code 1 keeps this stop PendingIntent apart from the content PendingIntent,
            // which uses code 0.
            PendingIntent spi = PendingIntent.getService(c, 1, stop,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Icon ico = Icon.createWithResource(c, c.getResources().getIdentifier("ic_stat", "drawable", c.getPackageName()));
            b.addAction(new Notification.Action.Builder(ico, "إيقاف الأذان", spi).build());
            b.setOngoing(true);
        } else {
            b.setAutoCancel(true);
        }
        return b.build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sent by the stop button that build adds; it ends playback without starting anything new.
        if(intent != null && ACT_STOP.equals(intent.getAction())) { shutdown(); return START_NOT_STICKY; }
        final String title = intent != null ? intent.getStringExtra("title") : "الأذان";
        // When the intent is null, the index falls back to 2, which is not the fajr index.
        final int idx = intent != null ? intent.getIntExtra("idx", 2) : 2;
        int resId = resolve(this, idx);
        Notification n = build(this, title, "الله أكبر.. حيّ على الصلاة", true);
        // ابدأ الأمامية فوراً داخل المهلة.
        try {
            // From API 29 the foreground call passes the media-playback type.
            if(Build.VERSION.SDK_INT >= 29) {
                startForeground(notificationId, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(notificationId, n);
            }
        } catch(Exception ex) { stopSelf(); return START_NOT_STICKY; }
        // A missing sound is checked only after startForeground, so a service launched with
        // startForegroundService has still called startForeground before it stops.
        if(resId == 0) { shutdown(); return START_NOT_STICKY; }
        try {
            // A second start while a clip is playing drops the old player, so only one clip plays
            // at a time.
            if(mediaPlayer != null) { mediaPlayer.release(); mediaPlayer = null; }
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(aa).build();
            audioManager.requestAudioFocus(focus);
            // Returns null if the resource can't be prepared; that case is handled on the next
            // line.
            mediaPlayer = MediaPlayer.create(this, resId, aa, audioManager.generateAudioSessionId());
            if(mediaPlayer == null) { shutdown(); return START_NOT_STICKY; }
            // When the clip ends, the service releases focus and stops itself.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) { shutdown(); }
            });
            mediaPlayer.start();
        } catch(Exception e) {
            shutdown();
        }
        // The system will not recreate the service after killing it, so an interrupted adhan is
        // not replayed.
        return START_NOT_STICKY;
    }

    /**
     * Each step has its own try, so a failure in one does not skip the others. The null checks
     * make a second call skip the player steps.
     */
    void shutdown() {
        try { if(mediaPlayer != null) mediaPlayer.stop(); } catch(Exception e) { }
        try { if(mediaPlayer != null) mediaPlayer.release(); } catch(Exception e) { }
        mediaPlayer = null;
        try {
            if(audioManager != null && focus != null)
                audioManager.abandonAudioFocusRequest(focus);
        } catch(Exception e) { }
        // true removes the ongoing notification together with the foreground state.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    void releasePlayer() {
        // Runs from onDestroy and only releases the player; audio focus and foreground state are
        // not touched here.
        try { if(mediaPlayer != null) mediaPlayer.release(); } catch(Exception e) { }
        mediaPlayer = null;
    }

    @Override
    public IBinder onBind(Intent i) { return null; }
}
