/*
 * Posts an auto-cancelling notification that opens MainActivity when tapped and uses the launcher
 * icon. showNotification uses the channel-based builder on API 26 and above and the legacy builder
 * below. Both post under the same id, so each new notification replaces the previous one, and
 * neither version plays a sound.
 */
package accessibility;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.velrimex.barrage.R;
import com.velrimex.barrage.ui.activity.MainActivity;

public class NotificationHelper {

    /**
     * Shared fixed id; reusing it makes every showNotification call update one notification
     * instead of adding more.
     */
    private static int notificationId = 0x1235;

    /**
     * Registers channel "1" with lights and sound off before building. Registering an existing
     * channel id again does not create a duplicate, so repeated calls are harmless.
     * NotificationChannel needs API 26, which showNotification checks before calling this.
     */
    @TargetApi(26)
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public static Notification buildNotification(Context context, String title, String content){
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        String groupId = "1";
        NotificationChannel channel = new NotificationChannel(groupId, "弹幕通知", NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableLights(false);
        channel.setSound(null,null);
        manager.createNotificationChannel(channel);
        Intent intent = new Intent(context,MainActivity.class);
        Notification.Builder  builder = new Notification.Builder(context,groupId)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, 0))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentText(content)
                .setWhen(System.currentTimeMillis());
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;//点击后自动取消
        return notification;
    }


    /**
     * Builder for releases below API 26. With no channel available, sound is cleared on the
     * notification itself.
     */
    public static Notification buildLegacyNotification(Context context, String title, String content){
        Notification.Builder  builder = new Notification.Builder(context)
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context,MainActivity.class), 0))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentText(content)
                .setSound(null)
                .setWhen(System.currentTimeMillis());
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;//点击后自动取消
        return notification;
    }


    public static void showNotification(Context context, String title, String content){
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            manager.notify(notificationId,buildNotification(context,title,content));
        } else {
            manager.notify(notificationId,buildLegacyNotification(context,title,content));
        }
    }
}
