/*
 * Posts a status-bar notification for each new chat message while the service is alive. onCreate
 * registers a receiver on the local broadcast bus for IMChatManager.ACTION_NEW_MESSAGE, and
 * onDestroy unregisters it, so nothing is shown before creation or after destruction. Each
 * intent's serialized "ChatMessage" extra becomes the notification's title and text. onBind
 * returns null, so the service can only be started, and START_STICKY asks the system to recreate
 * it after it is killed.
 */
package com.veltera.im.service.wawp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.veltera.im.R;
import com.veltera.im.manager.IMChatManager;
import com.veltera.im.model.ChatMessage;
import com.veltera.im.utils.CommonUtil;

/**
 * 登录期间收到新消息时发状态栏通知
 */
public class MessageService extends Service {

    private static final String CHANNEL_ID = "im_message";
    /**
     * Every notification uses this one ID, so each new message replaces the previous notification
     * instead of stacking.
     */
    private static final int NOTIFICATION_ID = 1;

    private BroadcastReceiver receiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Creating a channel whose ID already exists
        // does not create a second one, so running onCreate again is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "新消息",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ChatMessage msg = (ChatMessage) intent.getSerializableExtra("ChatMessage");
                // Intents without the extra, or with an extra that deserializes to null, are
                // ignored.
                if (msg != null) {
                    showNotification(msg);
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter(IMChatManager.ACTION_NEW_MESSAGE));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    private void showNotification(ChatMessage msg) {
        // Blank means null or whitespace only, per CommonUtil.isBlank; a nickname of " " therefore
        // falls back to fromusernick.
        String title = CommonUtil.isBlank(msg.getNickname()) ? msg.getFromusernick() : msg.getNickname();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_head_default)
                .setContentTitle(title)
                .setContentText(msg.getContent())
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Must be the same receiver instance that was registered. Otherwise the process-wide
        // LocalBroadcastManager keeps referencing the destroyed service and keeps calling it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
}
