/*
 * Posts and cancels status-bar notifications for the app, all on one shared channel. Each post
 * first registers that channel on Android O and later, so that it exists before the notify call.
 * It then builds the notification with the launcher icon and default priority, and hands it to the
 * compat manager under the caller's id. Cancelling with the same id removes it.
 */
package wendu.jsbdemo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class NotificationUtils {

    /**
     * id and isOngoing are unboxed, so neither may be null. Posting again with an id already in
     * use replaces that notification, and an ongoing notification cannot be swiped away by the
     * user.
     */
    public static void showNotification(Context context, String title, String text, Integer id, Boolean isOngoing) {
        String channelId = "Global";
        String channelName = "Global";
        String channelDescription = "Basic notifications";


        createNotificationChannel(context, channelId, channelName, channelDescription);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(isOngoing);

        // notificationId is a unique int for each notification that you must define
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(id, builder.build());

    }

    public static void hideNotification(Context context, Integer id) {
        NotificationManagerCompat.from(context).cancel(id);
    }


    private static void createNotificationChannel(Context context, String channelId, String name, String description) {
        // Channels exist only from API 26, so older versions register nothing and the builder's
        // channel id has no effect there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

}
