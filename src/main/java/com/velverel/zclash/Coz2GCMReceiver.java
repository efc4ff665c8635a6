/*
 * Turns incoming GCM message broadcasts into a status-bar notification whose title and text come
 * from the "title" and "message" extras. Tapping it opens an activity named by the "class" extra,
 * or else the package's NozomiActivity. The notification is built one of three ways depending on
 * the Android API level. It is posted under a fixed id.
 */
package com.velverel.zclash;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.lang.reflect.Method;

public class Coz2GCMReceiver extends BroadcastReceiver {
	@Override
	@SuppressLint("NewApi")
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		String messageType = gcm.getMessageType(intent);

		// Broadcasts without extras are ignored, and only the MESSAGE_TYPE_MESSAGE type posts a
		// notification; other GCM types fall through silently.
		if (extras != null && !extras.isEmpty()) {
			String msg = intent.getStringExtra("message");
			String title = intent.getStringExtra("title");
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				NotificationManager mNotificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);

				// This literal is kept only if the package lookup below throws, and in that case a
				// missing title also stays null.
				String className = "com.velverel.zclash.NozomiActivity";
				try {
				
					PackageManager packageManager = context.getPackageManager();
					ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
					if (title == null) {
						title = (String) packageManager.getApplicationLabel(applicationInfo);
					}
					className = context.getPackageName() + ".NozomiActivity";
				} catch (final PackageManager.NameNotFoundException e) {
				}
				// A "class" extra overrides both the default and the package-based name, so the
				// sender decides which activity opens.
				if (intent.hasExtra("class")) {
					className = intent.getStringExtra("class");
				}

				Intent notificationIntent;
				try {
					notificationIntent = new Intent(context,
							Class.forName(className));
				} catch (ClassNotFoundException e) {
					// An unknown class name drops the message without posting any notification.
					return;
				}

				// Request code 0 with FLAG_UPDATE_CURRENT makes every message reuse the same
				// pending intent slot.
				PendingIntent contentIntent = PendingIntent.getActivity(
						context, 0, notificationIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				
				Notification notification = null;
				
				// Below Honeycomb there is no Notification.Builder, so fields are set directly and
				// setLatestEventInfo is invoked reflectively. Any failure there is swallowed, and
				// the notification is still posted without title or text.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					notification = new Notification();
					notification.tickerText = msg;
					notification.icon = R.mipmap.notify_icon;
					notification.defaults = Notification.DEFAULT_SOUND;

					try {
						Method deprecatedMethod = notification.getClass()
								.getDeclaredMethod("setLatestEventInfo",
										Context.class, CharSequence.class,
										CharSequence.class,
										PendingIntent.class);
						deprecatedMethod.invoke(notification, context, title,
								msg, contentIntent);
					} catch (Exception e) {
					}
				} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					Notification.Builder builder = new Notification.Builder(
							context);
					builder.setContentIntent(contentIntent);
					Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon);
					builder.setLargeIcon(icon);
					builder.setSmallIcon(R.mipmap.notify_icon);
					builder.setTicker(msg);
					builder.setDefaults(Notification.DEFAULT_SOUND);
					builder.setContentTitle(title);
					builder.setContentText(msg);
					// getNotification is used here because build() only exists from Jelly Bean on.
					notification = builder.getNotification();
				} else {
					Notification.Builder builder = new Notification.Builder(
							context);
					builder.setContentIntent(contentIntent);
					Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon);
					builder.setLargeIcon(icon);
					builder.setSmallIcon(R.mipmap.notify_icon);
					builder.setTicker(msg);
					builder.setDefaults(Notification.DEFAULT_SOUND);
					builder.setContentTitle(title);
					builder.setContentText(msg);
					// BigTextStyle shows the full message when the notification is expanded,
					// rather than one truncated line.
					builder.setStyle(new Notification.BigTextStyle()
							.bigText(msg));
					notification = builder.build();
				}

				// The fixed id 0 means each new message replaces the previous notification instead
				// of adding another.
				mNotificationManager.notify(0, notification);
			}
		}
	}
}
