/*
 * Receives FCM pushes and turns each one into a local notification, and passes each new
 * registration token to PushTokenManager. onMessageReceived takes the "body" entry of the message
 * data and hands it to showNotification. showNotification builds the notification with a fallback
 * icon, an optional accent colour and a tap action that opens LauncherActivity.
 */
package jp.drabelio.android.cl_smart.fcm;

import android.support.v4.app.NotificationCompat;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.push.registration.PushTokenManager;

import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.LauncherActivity;

/**
 * FCMのプッシュ受信サービスです。
 * <p/>
 * 受信したメッセージの data にある "body" をローカルのNotificationとして表示します。
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private void showNotification(String messageBody) {
        // ステータスバー用アイコン。ic_notification が無い場合はアプリ起動アイコンを使う
        int icon = 0;
        // getIdentifier returns 0 when no ic_notification drawable exists. Below Lollipop the
        // lookup is skipped and icon stays 0, so in both cases the launcher icon is used.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            icon = getResources().getIdentifier("ic_notification", "drawable", getPackageName());
        }
        if(icon == 0) {
            icon = R.drawable.ic_launcher;
        }
        // 通知チャンネルID 文字列リソースから取り出す
        String channelId = this.getString(R.string.default_notification_channel_id);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        // Notification表示されたときのスモールアイコン
        builder.setSmallIcon(icon);
        // Notification表示されたときの大きいアイコン
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));

        // アイコン色があればそれを設定
        Integer color = CLApplication.getColorConfig().getAccentColor();
        // A null accent colour means none is configured, so the system's default colour is kept.
        if(color != null) {
            builder.setColor(color);
        }
        // 通知の表示タイトル
        builder.setContentTitle(getString(R.string.app_name));
        // メッセージ本文
        builder.setContentText(messageBody);
        // サブテキスト
        builder.setSubText(messageBody);
        // 通知領域から通知をタップすると自動的にキャンセルされるように設定
        builder.setAutoCancel(true);
        // 通知の優先度（高）
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND);

        // 通知タップ時の起動アクティビティをintentで設定
        Intent intent = new Intent(this, LauncherActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // rather than creating a new one per message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        // 通知する
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Because the id is always 0, each new push replaces the notification still shown from the
        // previous one instead of adding another.
        manager.notify(0, builder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // data の body パラメータを通知メッセージとして表示する。
        showNotification(message.getData().get("body"));
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        new PushTokenManager().onTokenRefresh(token);
    }

}
