/*
 * Posts status bar notifications on one high-importance channel, each opening MainActivity with an
 * "open_tab" extra naming the tab. The constructor creates the channel on API 26 and later, so
 * notify can post to it straight away. notify keys both the PendingIntent and the notification by
 * the same id, so reusing an id replaces the earlier notification and its target tab. Any
 * exception while posting is swallowed, so callers never see a failure.
 */
package ir.ralrovo.riaziamoz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Posts status bar notifications for live class events; tapping one opens
 * MainActivity on the given tab.
 */
public class LiveMonitor {
    /**
     * Constructing again re-registers the same id, which Android treats as an update rather than a
     * second channel.
     */
    private static final String CHANNEL_ID = "riaziamoz_live_alerts";
    /**
     * Holds the application context, so no activity is referenced by this object.
     */
    private final Context ctx;

    public LiveMonitor(Context appCtx) {
        this.ctx = appCtx.getApplicationContext();
        ensureChannel();
    }

    private void ensureChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "اعلان کلاس زنده و تمرین جدید", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("اطلاع‌رسانی شروع کلاس زنده استاد و تمرین‌های جدید");
            nm.createNotificationChannel(ch);
        }
    }

    public void notify(int id, String title, String text, String targetTab) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            Intent intent = new Intent(ctx, MainActivity.class);
            // If MainActivity is already on top, the existing instance receives the intent instead
            // of a new one being started.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("open_tab", targetTab);

            // FLAG_IMMUTABLE exists from API 23 and is required from API 31.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    : PendingIntent.FLAG_UPDATE_CURRENT;

            // The id doubles as the request code, so notify(1, …, "live") followed by notify(1, …,
            // "hw") leaves one PendingIntent whose extra is updated to "hw".
            PendingIntent pi = PendingIntent.getActivity(ctx, id, intent, flags);

            // The channel constructor is only available from API 26.
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(ctx, CHANNEL_ID)
                    : new Notification.Builder(ctx);

            b.setSmallIcon(R.mipmap.ic_launcher)
             .setContentTitle(title)
             .setContentText(text)
             .setAutoCancel(true)
             .setContentIntent(pi);

            // The expanded view shows the full text, while the collapsed view still uses
            // setContentText.
            b.setStyle(new Notification.BigTextStyle().bigText(text));
            nm.notify(id, b.build());
        } catch (Exception ignored) {}
    }
}
