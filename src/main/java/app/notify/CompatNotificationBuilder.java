package app.notify;

import a.d.b.e;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;

import com.service.secretary.R;

@SuppressLint("NewApi")
public class CompatNotificationBuilder
{
	public Notification.Builder builder = null;
	public e legacy = null;

	public CompatNotificationBuilder(Context application, NotificationChannel channel)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			legacy = new e(application);
		} else {
			builder = new Notification.Builder(application, channel.getId());
		}
	}

	public CompatNotificationBuilder setWhen(long when)
	{
		if (builder != null) {
			builder.setWhen(when);
		} else {
			legacy.u.when = when;
		}
		return this;
	}

	@SuppressLint("NewApi")
	public CompatNotificationBuilder setColor(int argb)
	{
		if (builder != null) {
			builder.setColor(argb);
		} else {
			legacy.s = argb;
		}
		return this;
	}

	@SuppressLint("NewApi")
	public CompatNotificationBuilder setContentText(String text)
	{
		if (builder != null) {
			builder.setContentText(text);
		} else {
			legacy.e = e.b(text);
		}
		return this;
	}

	@SuppressLint("NewApi")
	public CompatNotificationBuilder setContentTitle(CharSequence title)
	{
		if (builder != null) {
			builder.setContentTitle(title);
		} else {
			legacy.d = e.b(title);
		}
		return this;
	}

	public CompatNotificationBuilder setLargeIcon(Bitmap icon)
	{
		if (builder != null) {
			builder.setLargeIcon(icon);
		} else {
			// scale the icon down to the compat notification limits
			if (icon != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
				Resources res = legacy.a_5.getResources();
				int maxWidth = res.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_width);
				int maxHeight = res.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_height);
				if (icon.getWidth() > maxWidth || icon.getHeight() > maxHeight) {
					double scale = Math.min((double) maxWidth / Math.max(1, icon.getWidth()),
							(double) maxHeight / Math.max(1, icon.getHeight()));
					icon = Bitmap.createScaledBitmap(icon, (int) Math.ceil(icon.getWidth() * scale),
							(int) Math.ceil(icon.getHeight() * scale), true);
				}
			}
			legacy.g = icon;
		}
		return this;
	}

	public CompatNotificationBuilder setProgress(int max, int progress, boolean indeterminate)
	{
		if (builder != null) {
			builder.setProgress(max, progress, indeterminate);
		} else {
			legacy.k = max;
			legacy.l = progress;
			legacy.m = indeterminate;
		}
		return this;
	}

	@SuppressLint("NewApi")
	public CompatNotificationBuilder setSmallIcon(int icon)
	{
		if (builder != null) {
			builder.setSmallIcon(icon);
		} else {
			legacy.u.icon = icon;
		}
		return this;
	}

	@SuppressLint("NewApi")
	public CompatNotificationBuilder setTicker(CharSequence title)
	{
		if (builder != null) {
			builder.setTicker(title);
		} else {
			legacy.u.tickerText = e.b(title);
		}
		return this;
	}

	public Notification build()
	{
		return builder != null ? builder.build() : legacy.a();
	}
}
