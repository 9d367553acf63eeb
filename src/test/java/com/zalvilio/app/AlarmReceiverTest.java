/*
 * Fires AlarmReceiver.onReceive directly with the kind, title and body extras that scheduled
 * alarms carry, then checks the results: notifications in the Robolectric NotificationManager,
 * services started, and what MainActivity and its bridge receive. Each alarm kind is gated by
 * switches in the "notif" SharedPreferences, which tests write with commit() before firing. Adhan
 * alarms either start AdhanService in the foreground or fall back to a plain notification. Short
 * zikr alarms post notification 7002, whose tap hands the text to the page once, and they hold off
 * at quiet or busy times.
 */
package com.zalvilio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Tests write the receiver's switches here before each alarm; commit() rather than apply() makes
   * the write complete before onReceive runs.
   */
  private final SharedPreferences notif = app.getSharedPreferences("notif", Context.MODE_PRIVATE);

  /**
   * Calls onReceive synchronously on a fresh receiver, so whatever it posts or starts is visible
   * on the next line.
   */
  private void alarm(String kind, String title, String body) {
    new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class)
        .putExtra("kind", kind).putExtra("title", title).putExtra("body", body));
  }

  private List<Notification> posted() {
    // The shadow lists the notifications currently posted; cancelAll() at the end of each loop
    // turn empties it, so each turn can expect exactly one.
    return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
  }

  @Test
  public void remindersPostTheirTitleAndBodyOnlyWhenSwitchedOn() {
    for (String kind : new String[] {"prayer", "azkar", "khatma"}) {
      alarm(kind, "t", "b");
      // With its switch still off the alarm must post nothing; the switch key is "prayers" for
      // kind "prayer" and the kind itself otherwise.
      assertEquals(kind, 0, posted().size());
      notif.edit().putBoolean(kind.equals("prayer") ? "prayers" : kind, true).commit();
      alarm(kind, "t", "b");
      assertEquals(kind, 1, posted().size());
      Notification n = posted().get(0);
      assertEquals(AlarmReceiver.reminderChannelId, n.getChannelId());
      assertEquals("t", n.extras.getString(Notification.EXTRA_TITLE));
      assertEquals("b", n.extras.getString(Notification.EXTRA_TEXT));
      app.getSystemService(NotificationManager.class).cancelAll();
    }
    // A kind with no switch of its own still posts: after the loop's cancelAll this is the only
    // notification.
    alarm("other", "t", "b");
    assertEquals(1, posted().size());
  }

  @Test
  public void adhanAlarmPlaysTheFajrSoundInTheForegroundUntilDone() {
    // adhan_0 switches the adhan on for prayer index 0, which the alarm carries as its body "0";
    // adhanSel "a" picks the sound set.
    notif.edit().putBoolean("adhan_0", true).putString("adhanSel", "a").commit();
    alarm("adhan", "الفجر", "0");
    // Instead of posting, the receiver starts AdhanService, and that exact intent is then run
    // through a real service lifecycle.
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(AdhanService.class.getName(), started.getComponent().getClassName());

    // The host's part: the media the player is handed is there to play.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    ServiceController<AdhanService> sc = Robolectric.buildService(AdhanService.class, started).create().startCommand(0, 1);
    AdhanService svc = sc.get();
    Notification n = shadowOf(svc).getLastForegroundNotification();
    // The foreground notification is ongoing, and its first action is a PendingIntent that sends
    // ACT_STOP back to the service.
    assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals(AdhanService.ACT_STOP, shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());
    assertTrue(svc.mediaPlayer.isPlaying());
    // Index 0 with set "a" selects the fajr variant, while index 2 below gets plain adhan_a.
    assertEquals(R.raw.adhan_a_fajr, shadowOf(svc.mediaPlayer).getSourceResId());
    // Completion releases the player (the field becomes null) and the service stops itself.
    shadowOf(svc.mediaPlayer).invokeCompletionListener();
    assertNull(svc.mediaPlayer);
    assertTrue(shadowOf(svc).isStoppedBySelf());

    // The same service instance takes further start commands with rising start ids; an idx extra
    // alone starts a new player after the earlier one finished.
    sc.withIntent(new Intent(app, AdhanService.class).putExtra("idx", 2)).startCommand(0, 2);
    assertEquals(R.raw.adhan_a, shadowOf(svc.mediaPlayer).getSourceResId());
    // ACT_STOP drops the player without waiting for completion.
    sc.withIntent(new Intent(app, AdhanService.class).setAction(AdhanService.ACT_STOP)).startCommand(0, 3);
    assertNull(svc.mediaPlayer);
  }

  @Test
  public void adhanInSilentModeOrWithoutSoundIsAPlainNotification() {
    notif.edit().putBoolean("adhan_3", true).putString("adhanSel", "a").commit();
    // Vibrate mode with adhanSilentOk unset gives a plain notification; the second alarm allows
    // silent mode but clears adhanSel, which also gives a plain one.
    app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
    alarm("adhan", "العصر", "3");
    notif.edit().putBoolean("adhanSilentOk", true).putString("adhanSel", "").commit();
    alarm("adhan", "العصر", "3");
    // Neither alarm started AdhanService; both posted non-ongoing notifications on the adhan
    // channel, titled with the alarm's title.
    assertNull(shadowOf(app).getNextStartedService());
    assertEquals(2, posted().size());
    for (Notification n : posted()) {
      assertEquals(AdhanService.adhanChannelId, n.getChannelId());
      assertEquals("العصر", n.extras.getString(Notification.EXTRA_TITLE));
      assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
    }
    notif.edit().putBoolean("adhan_3", false).commit();
    // With adhan_3 off nothing more is posted, so the count stays at two.
    alarm("adhan", "العصر", "3");
    assertEquals(2, posted().size());
  }

  @Test
  public void shortZikrOpensTheAppWhichHandsItToThePageOnce() {
    // motQuiet false takes quiet hours out of play, so the test passes at any clock time.
    notif.edit().putBoolean("mot", true).putBoolean("motQuiet", false).commit();
    alarm("mot", "", "");
    // Short zikr uses the fixed id 7002 on channel "zikr", with its text drawn from
    // AlarmReceiver.MOTS.
    Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7002);
    assertEquals("zikr", n.getChannelId());
    String zikr = n.extras.getString(Notification.EXTRA_TEXT);
    assertTrue(java.util.Arrays.asList(AlarmReceiver.MOTS).contains(zikr));
    Intent tap = shadowOf(n.contentIntent).getSavedIntent();

    // Launching MainActivity with the tap intent stores the zikr for the page: the first takeZikr
    // returns it, and the second returns "" because taking consumes it.
    ActivityController<MainActivity> launched = Robolectric.buildActivity(MainActivity.class, tap).setup();
    MainActivity.Bridge bridge = MainActivityTest.bridge(launched.get());
    assertEquals(zikr, bridge.takeZikr());
    assertEquals("", bridge.takeZikr());

    // A tap while the activity already runs arrives as a new intent, which calls the page's __zikr
    // hook (guarded in case the page lacks it) and stores the zikr again.
    launched.newIntent(tap);
    assertEquals("window.__zikr&&window.__zikr()",
        shadowOf(MainActivityTest.webView(launched.get())).getLastEvaluatedJavascript());
    assertEquals(zikr, bridge.takeZikr());
  }

  @Test
  public void shortZikrHoldsOffInQuietHoursAndNearPrayerAzkarOrKhatma() {
    // motQuiet is left unset here, and the alarm at local 02:xx must post nothing.
    notif.edit().putBoolean("mot", true).commit();
    TimeZone zone = TimeZone.getDefault();
    try {
      // A zone where it is now 02:00-02:59, inside the quiet hours.
      int offset = (2 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 36) % 24 - 12;
      // %+03d always prints the sign and two digits, giving for example GMT-12:00 or GMT+06:00.
      TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
      alarm("mot", "", "");
    } finally {
      // The default zone is JVM-wide, so it is restored before the later calendars are read and
      // before other tests run.
      TimeZone.setDefault(zone);
    }
    Calendar now = Calendar.getInstance();
    int min = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
    notif.edit().putBoolean("motQuiet", false)
        .putString("prayersJson", "[[0," + (now.getTimeInMillis() + 300000) + ",\"الفجر\"]]").commit();
    alarm("mot", "", "");
    // Evening azkar and then the khatma reminder are set to the current minute, each on its own,
    // since the previous blocker is removed first.
    notif.edit().remove("prayersJson").putBoolean("azkar", true).putInt("evening", min).commit();
    alarm("mot", "", "");
    notif.edit().putBoolean("azkar", false).putBoolean("khatma", true).putInt("khmin", min).commit();
    alarm("mot", "", "");
    // None of the four alarms posted anything.
    assertEquals(0, posted().size());
  }
}
