/*
 * Posts a local notification when an alarm broadcast arrives, then arms the next alarm from a
 * queue kept in the "local_notification.xml" preferences. onReceive first checks the intent's
 * "class" extra against the stored "localClass", then builds a notification whose tap opens that
 * activity and posts it under the id "num". It then drops one entry by decrementing the counter
 * "n". If entries remain, it parses the entry at index n-1 as a tab-separated time and text and
 * schedules the following broadcast with num+1.
 */
package com.velverel.lib;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.velverel.zclash.R;

import java.lang.reflect.Method;

public class LocalNotificationReceiver extends BroadcastReceiver {

	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		String className = intent.getStringExtra("class");
		SharedPreferences pref = context.getSharedPreferences("local_notification.xml", Context.MODE_PRIVATE);
		// A missing "class" extra yields null, which String.equals never matches, so such
		// broadcasts return here without posting or rescheduling.
		if (!pref.getString("localClass", "").equals(className))
			return;
		String notificationTitle = intent.getStringExtra("title");
		if (notificationTitle == null)
			notificationTitle = "";
		int icon = R.mipmap.notify_icon;
		int num = intent.getIntExtra("num", 0);
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			long when = intent.getLongExtra("when", System.currentTimeMillis());
			String notificationText = intent.getStringExtra("content");
			// Class.forName throws for an unknown name, which skips posting but still falls
			// through to the scheduling block below.
			Intent notificationIntent = new Intent(context, Class.forName(className));
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			Notification notification;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { // < Android 3.0
				notification = new Notification();
				notification.tickerText = notificationText;
				notification.icon = icon;
				notification.when = when;
				notification.defaults = Notification.DEFAULT_SOUND;
				// setLatestEventInfo is looked up reflectively
				try {
					// Failures in this lookup or call are swallowed, so the notification is still
					// posted, only without title and text.
					Method m = notification.getClass().getDeclaredMethod(
						"setLatestEventInfo", new Class[] {
							Context.class, CharSequence.class, CharSequence.class, PendingIntent.class
						});
					m.invoke(notification, context, notificationTitle, notificationText, contentIntent);
				} catch (Exception e) {}
			} else {
				Notification.Builder builder = new Notification.Builder(context);
				builder.setContentIntent(contentIntent);
				Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon);
				builder.setLargeIcon(bitmap);
				builder.setSmallIcon(icon);
				builder.setTicker(notificationText);
				builder.setWhen(when);
				builder.setDefaults(Notification.DEFAULT_SOUND);
				builder.setContentTitle(notificationTitle);
				builder.setContentText(notificationText);
				
				// getNotification is used below Android 4.1 because build() is only available from
				// there on.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) // < Android 4.1
					notification = builder.getNotification();
				else
					notification = builder.build();
			}
			mNotificationManager.notify(num, notification);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try { // schedule next alarm.
			int n = pref.getInt("n", 0);
			if (n > 0) {
				SharedPreferences.Editor editor = pref.edit();
				// Example: with n=3, key "n2" is removed and n is stored as 2, then "n1" is read
				// for the next alarm.
				editor.remove("n" + (--n));
				editor.putInt("n", n);
				editor.commit();
				if (n > 0) {
					String val = pref.getString("n" + (n - 1), null);
					// The first tab field must parse as epoch milliseconds and the second supplies
					// the text; otherwise the resulting exception lands in the catch and no alarm
					// is set.
					if (val != null && val.length() >= 10) {
						String[] lines = val.split("\t");
						long nextTime = Long.parseLong(lines[0]);
						AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
						Intent i = new Intent(context, LocalNotificationReceiver.class);
						i.setAction("lib.action.notify");
						i.putExtra("content", lines[1]);
						i.putExtra("title", notificationTitle);
						i.putExtra("when", nextTime);
						i.putExtra("icon", icon);
						i.putExtra("class", className);
						// Incrementing the id keeps the next notification from replacing this one.
						i.putExtra("num", num + 1);
						// Request code 0 with FLAG_UPDATE_CURRENT matches any earlier pending
						// broadcast, so cancel then set replaces it rather than adding a second
						// alarm.
						PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
						alarmManager.cancel(pi);
						alarmManager.set(AlarmManager.RTC_WAKEUP, nextTime, pi);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
