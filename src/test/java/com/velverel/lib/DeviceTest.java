/*
 * Robolectric tests that launch NozomiActivity and check two things: StaticUtil's device id and
 * UUID handling, and the alarm broadcast that shows local notifications. Each test starts from a
 * freshly set-up activity with external storage reported as mounted, and ends by taking the
 * activity through pause, stop and destroy. The UUID tests read device_uuid.xml, whose uuid_ext
 * flag records whether the id reached the hidden file in Downloads. The notification tests fill
 * local_notification.xml with a queue and read back the shown notifications and the next scheduled
 * alarm.
 */
package com.velverel.lib;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.velverel.Engine;
import com.velverel.zclash.NozomiActivity;
import com.velverel.zclash.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private static final String GAME = "com.velverel.zclash.NozomiActivity";
    private ActivityController<NozomiActivity> game;
    private NozomiActivity activity;

    @Before
    public void launch() {
        game = Robolectric.buildActivity(NozomiActivity.class).setup();
        activity = game.get();
        // The mounted state is set after setup, so it holds for the test bodies but not for
        // anything the launch itself did.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void endGame() {
        game.pause().stop().destroy();
    }

    private SharedPreferences prefs(String name) {
        return activity.getSharedPreferences(name, 0);
    }

    private static File idFile() {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // mkdirs makes sure the Downloads directory exists before a test writes the file into it.
        downloads.mkdirs();
        return new File(downloads, ".com.velverel.externals");
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    private static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes());
    }

    private boolean uuidExt() {
        return prefs("device_uuid.xml").getBoolean("uuid_ext", false);
    }

    /** Android answers the activity's request for the write permission. */
    private void permissionResult(int grant) {
        // Expects the activity's last permission request to carry code 20, then replays Android's
        // answer: 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        assertEquals(20, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(20, new String[] {WRITE_EXTERNAL_STORAGE}, new int[] {grant});
    }

    @Test
    public void deviceIdFallsBackToAndroidIdThenToAGeneratedOne() {
        ContentResolver settings = activity.getContentResolver();
        Settings.Secure.putString(settings, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        assertEquals("a1b2c3d4e5f60718", StaticUtil.getDeviceId(activity));

        // Without an ANDROID_ID, a generated id starting with UU is used, and the ANDROID_ID set
        // next does not replace it: getDeviceId and getUUID both still return the generated id.
        Settings.Secure.putString(settings, Settings.Secure.ANDROID_ID, null);
        String id = StaticUtil.getDeviceId(activity);
        assertTrue(id.startsWith("UU"));
        Settings.Secure.putString(settings, Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals(id, StaticUtil.getDeviceId(activity));
        assertEquals(id, StaticUtil.getUUID(activity));

        // With READ_PHONE_STATE granted, the telephony device id is preferred over both.
        shadowOf(activity.getApplication()).grantPermissions(READ_PHONE_STATE);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        assertEquals("356938035643809", StaticUtil.getDeviceId(activity));
    }

    @Test
    public void uuidIsWrittenToDownloadsWhenTheActivityGrantsWrite() throws Exception {
        String id = StaticUtil.getUUID(activity);
        assertTrue(id.startsWith("UU"));
        // Without the write permission, the first call leaves the Downloads file unwritten, and
        // the application context gets the same stored id.
        assertFalse(idFile().exists());
        assertEquals(id, StaticUtil.getUUID(activity.getApplicationContext()));
        permissionResult(0);
        assertEquals(id, read(idFile()));
        assertTrue(uuidExt());
    }

    @Test
    public void storedIdWinsThenTheDownloadsFileThenANewOne() throws Exception {
        String id = StaticUtil.getUUID(activity);
        permissionResult(-1);
        assertFalse(idFile().exists());
        // A default of true shows that a denial stores uuid_ext as false rather than leaving it
        // unset.
        assertFalse(prefs("device_uuid.xml").getBoolean("uuid_ext", true));

        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        write(idFile(), "FILE-ID-0123456789");
        // The id stored in preferences wins over different file content and is written back over
        // the file.
        assertEquals(id, StaticUtil.getUUID(activity));
        assertEquals(id, read(idFile()));
        assertTrue(uuidExt());

        prefs("device_uuid.xml").edit().clear().commit();
        // With preferences cleared, the id is read back from the file, which now holds it.
        assertEquals(id, StaticUtil.getUUID(activity));
        assertTrue(uuidExt());

        prefs("device_uuid.xml").edit().clear().commit();
        // This shorter content is not accepted as an id: a new UU id is generated and written over
        // the file.
        write(idFile(), "FILE-ID-012345");
        id = StaticUtil.getUUID(activity);
        assertTrue(id.startsWith("UU"));
        assertEquals(id, read(idFile()));
    }

    /** The alarm goes off, as Android delivers it to the manifest's receiver. */
    private void alarm(String className, String content, int num) {
        activity.sendBroadcast(new Intent("lib.action.notify").putExtra("class", className)
                .putExtra("title", "Raid").putExtra("content", content).putExtra("num", num));
        // Runs what the receiver posted to the main looper.
        Engine.runGLThread();
    }

    private ShadowNotificationManager notes() {
        return shadowOf(activity.getSystemService(NotificationManager.class));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(activity.getSystemService(AlarmManager.class));
    }

    private String shown(int num) {
        Bundle extras = notes().getNotification(num).extras;
        return extras.getString(Notification.EXTRA_TITLE) + ": " + extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void alarmShowsItsNotificationAndSetsTheNextFromTheQueue() {
        SharedPreferences queue = prefs("local_notification.xml");
        // Each queue entry is a trigger time in milliseconds, a tab and the text, and n holds the
        // entry count. Traced: the alarm for first (num 5) shows it, drops n from 3 to 2 and
        // removes n2; the next alarm is n1's, at 1800000000000, as RTC_WAKEUP. Firing that alarm
        // shows second as notification 6, schedules n0's 1900000000000 and leaves n at 1.
        queue.edit().putString("localClass", GAME).putInt("n", 3).putString("n0", "1900000000000\tthird")
                .putString("n1", "1800000000000\tsecond").putString("n2", "1700000000000\tfirst").commit();
        alarm(GAME, "first", 5);
        assertEquals("Raid: first", shown(5));
        assertEquals(R.mipmap.notify_icon, notes().getNotification(5).getSmallIcon().getResId());
        assertEquals(2, queue.getInt("n", 0));
        assertNull(queue.getString("n2", null));

        ShadowAlarmManager.ScheduledAlarm next = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, next.type);
        assertEquals(1800000000000L, next.triggerAtTime);
        alarms().fireAlarm(next);
        Engine.runGLThread();
        assertEquals("Raid: second", shown(6));
        assertEquals(1900000000000L, alarms().getNextScheduledAlarm().triggerAtTime);
        assertEquals(1, queue.getInt("n", 0));
    }

    @Test
    public void otherClassOrShortEntryScheduleNothing() {
        SharedPreferences queue = prefs("local_notification.xml");
        queue.edit().putString("localClass", GAME).putInt("n", 2).putString("n0", "123456789")
                .putString("n1", "1700000000000\tfirst").commit();
        // An alarm naming a class other than localClass shows nothing and leaves the queue as it
        // was.
        alarm("com.velverel.Other", "first", 1);
        assertEquals(0, notes().size());
        assertEquals(2, queue.getInt("n", 0));

        // The matching class shows its notification and pops n1; the remaining n0 entry, which has
        // no tab and no text, schedules no alarm.
        alarm(GAME, "first", 1);
        assertEquals(1, notes().size());
        assertEquals(1, queue.getInt("n", 0));
        assertNull(alarms().getNextScheduledAlarm());
    }
}
