/*
 * Wraps two notification builders behind one chainable API, using the platform builder with a
 * channel on Android O and later and the AndroidX compat builder below it. The choice is made once
 * in the constructor, and every setter and build forward to whichever builder was created.
 */
package app.notify;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * The NewApi lint check is silenced because the SDK test in the constructor decides which builder,
 * and so which API level, each call reaches.
 */
@SuppressLint("NewApi")
public class CompatNotificationBuilder
{
	/**
	 * Exactly one of these two is non-null after construction; each setter tests builder first, so
	 * the legacy path runs only below O.
	 */
	public Notification.Builder builder = null;
	public NotificationCompat.Builder legacy = null;

	public CompatNotificationBuilder(Context application, NotificationChannel channel)
	{
		// Below O the channel is never read, so a null channel is accepted there; from O on it
		// must be non-null for its id.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			legacy = new NotificationCompat.Builder(application);
		} else {
			builder = new Notification.Builder(application, channel.getId());
		}
	}

	/**
	 * Each setter returns this so calls can be chained before build.
	 */
	public CompatNotificationBuilder setWhen(long when)
	{
		if (builder != null) {
			builder.setWhen(when);
		} else {
			legacy.setWhen(when);
		}
		return this;
	}

	@SuppressLint("NewApi")
	public CompatNotificationBuilder setColor(int argb)
	{
		if (builder != null) {
			builder.setColor(argb);
		} else {
			legacy.setColor(argb);
		}
		return this;
	}

	@SuppressLint("NewApi")
	public CompatNotificationBuilder setContentText(String text)
	{
		if (builder != null) {
			builder.setContentText(text);
		} else {
			legacy.setContentText(text);
		}
		return this;
	}

	@SuppressLint("NewApi")
	public CompatNotificationBuilder setContentTitle(CharSequence title)
	{
		if (builder != null) {
			builder.setContentTitle(title);
		} else {
			legacy.setContentTitle(title);
		}
		return this;
	}

	public CompatNotificationBuilder setLargeIcon(Bitmap icon)
	{
		if (builder != null) {
			builder.setLargeIcon(icon);
		} else {
			// scales the icon down to the compat notification limits
			legacy.setLargeIcon(icon);
		}
		return this;
	}

	public CompatNotificationBuilder setProgress(int max, int progress, boolean indeterminate)
	{
		if (builder != null) {
			builder.setProgress(max, progress, indeterminate);
		} else {
			legacy.setProgress(max, progress, indeterminate);
		}
		return this;
	}

	@SuppressLint("NewApi")
	public CompatNotificationBuilder setSmallIcon(int icon)
	{
		if (builder != null) {
			builder.setSmallIcon(icon);
		} else {
			legacy.setSmallIcon(icon);
		}
		return this;
	}

	@SuppressLint("NewApi")
	public CompatNotificationBuilder setTicker(CharSequence title)
	{
		if (builder != null) {
			builder.setTicker(title);
		} else {
			legacy.setTicker(title);
		}
		return this;
	}

	public CompatNotificationBuilder setAutoCancel(boolean autoCancel)
	{
		if (builder != null) {
			builder.setAutoCancel(autoCancel);
		} else {
			legacy.setAutoCancel(autoCancel);
		}
		return this;
	}

	public CompatNotificationBuilder setGroup(String groupKey)
	{
		if (builder != null) {
			builder.setGroup(groupKey);
		} else {
			legacy.setGroup(groupKey);
		}
		return this;
	}

	public CompatNotificationBuilder setGroupSummary(boolean isGroupSummary)
	{
		if (builder != null) {
			builder.setGroupSummary(isGroupSummary);
		} else {
			legacy.setGroupSummary(isGroupSummary);
		}
		return this;
	}

	public Notification build()
	{
		// Returns the Notification built by whichever builder is in use; both builders produce the
		// same platform type.
		return builder != null ? builder.build() : legacy.build();
	}
}
