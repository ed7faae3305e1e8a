/*
 * Builds and posts the app's persistent notification, whose custom layouts carry buttons for
 * volume limiting, volume freezing and opening the app. createNotificationChannel registers the
 * silent, low-importance channel that the builder uses from API 26. buildNotification wires each
 * button to a broadcast matched by NotificationActionReceiver's filter. It fills both the
 * collapsed and the expanded layout from PreferenceStore through buildLimitViews and
 * buildExtendedLimitViews. showNotification is the entry point after a setting changes: below API
 * 26 it posts under id 1, which cancelNotification removes, and from API 26 it hands over to
 * VolumeLimiterService.startLimiter.
 */
package com.oh1000.limitedvolume;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * 通知バーに関するルーチンを提供する
 */

public class NotificationHelper {


    /**
     * Notification ChannelのInitialize
     */
    public static void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The name and description come from string resources, so they follow the device
            // language.
            CharSequence name = context.getString(R.string.noti_channel_1);
            String description = context.getString(R.string.noti_channel_1_desc);

            // The id comes from the same string resource that buildNotification passes to the
            // builder, which ties the notification to this channel. IMPORTANCE_LOW posts the
            // notification without sound or a heads-up popup.
            NotificationChannel channel = new NotificationChannel(
                    context.getString(R.string.noti_channel_1_id),
                    name, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(description);
            channel.setShowBadge(true);
            // A null sound keeps the channel silent on top of its low importance.
            channel.setSound(null, null);



            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            // Calling this again with the same id does not create a second channel.
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Builds the ongoing notification with three button handlers. isService decides whether
     * tapping the notification body opens MainActivity; showNotification passes true.
     */
    public static Notification buildNotification(final Context context, boolean isService) {
        // The collapsed and expanded layouts are separate RemoteViews, so every button handler
        // below is attached to both.
        RemoteViews views = buildLimitViews(context);
        RemoteViews viewsExtend = buildExtendedLimitViews(context);

        PendingIntent pendingIntent;
        // 音量制限ボタン
        Intent intentLimit = new Intent("com.oh1000.LimitedVolume.noti_action_limit");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // All three button broadcasts use request code 0, yet they give distinct
            // PendingIntents because their actions differ. From API 31 a mutability flag is
            // required, so FLAG_IMMUTABLE is used there; older versions use FLAG_UPDATE_CURRENT.
            pendingIntent = PendingIntent.getBroadcast(context, 0, intentLimit, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, 0, intentLimit, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        views.setOnClickPendingIntent(R.id.use_limit, pendingIntent);
        viewsExtend.setOnClickPendingIntent(R.id.use_limit, pendingIntent);


        // 0-100固定ボタン
        Intent intentFreeze = new Intent("com.oh1000.LimitedVolume.noti_action_freeze");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(context, 0, intentFreeze, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, 0, intentFreeze, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        views.setOnClickPendingIntent(R.id.use_freeze,pendingIntent);
        viewsExtend.setOnClickPendingIntent(R.id.use_freeze,pendingIntent);

        //アプリ起動ボタン
        Intent intentGoto = new Intent("com.oh1000.LimitedVolume.noti_action_goto_app");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(context, 0, intentGoto, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, 0, intentGoto, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        views.setOnClickPendingIntent(R.id.goto_app,pendingIntent);
        viewsExtend.setOnClickPendingIntent(R.id.goto_app,pendingIntent);

        NotificationCompat.Builder mBuilder;
        // From API 26 the builder needs the channel id registered by createNotificationChannel;
        // older versions use the constructor without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a Notification channel
            mBuilder = new NotificationCompat.Builder(context, context.getString(R.string.noti_channel_1_id));

        } else {
            mBuilder = new NotificationCompat.Builder(context.getApplicationContext());
        }
        //ステータスバーに表示するアイコンを指定
        mBuilder.setSmallIcon(R.drawable.ic_statusbar);
        mBuilder.setTicker(context.getText(R.string.app_name));
        //通知時間
        mBuilder.setWhen(System.currentTimeMillis());
        // Title and text stay empty because the visible content comes from the custom views set
        // further down.
        mBuilder.setContentTitle("");
        mBuilder.setContentText("");
        mBuilder.setLargeIcon((android.graphics.Bitmap) null);
        // Sound and lights are switched off so that each redraw after a toggle stays silent.
        mBuilder.setSound(null);
        //ライトなども開始時は沈黙させる
        mBuilder.setLights(0, 0, 0);

        // Only with isService does a tap outside the buttons open MainActivity; otherwise tapping
        // the body does nothing.
        if( isService ) {
            // タップ時の処理を作成
            Intent contentIntent = new Intent(context, MainActivity.class);
            // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward instead of
            // stacking a new copy. NEW_TASK is required when an activity is started from outside
            // an activity.
            contentIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent contentPendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Each build uses this fixed request code with the same intent, so it reuses the
                // matching PendingIntent. Before API 31, FLAG_UPDATE_CURRENT refreshes its extras.
                contentPendingIntent = PendingIntent.getActivity(context, -65389260, contentIntent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                contentPendingIntent = PendingIntent.getActivity(context, -65389260, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            mBuilder.setContentIntent(contentPendingIntent);
        }
        mBuilder.setCustomContentView(views);
        mBuilder.setCustomBigContentView(viewsExtend);
        Notification notification = mBuilder.build();
        // Plain assignment replaces any flags set by build(), leaving only FLAG_NO_CLEAR and
        // FLAG_ONGOING_EVENT, so the user cannot swipe the notification away.
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

        return notification;
    }


    /**
     * Fills the collapsed layout from the stored settings. buildExtendedLimitViews repeats the
     * same steps on the expanded layout, so a change to one usually needs the same change in the
     * other.
     */
    public static RemoteViews buildLimitViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notibarview );

        // 0:常時 1:ヘッドセット接続時 2:ヘッドセット未接続時 4:Bluetooth接続時
        int flag = PreferenceStore.getLastLimitVolumeMode(context);
        // Maps the last limit mode to its label; for example, 1 gives the connected-headset text.
        // An unlisted value such as 3 gives 0, and the layout's own text then stays. The last mode
        // is shown even while limiting is off because it is the mode the button restores.
        int stringId = flag == 0 ?R.string.notiview_limit_opt_always:
                flag == 1 ?R.string.notiview_limit_opt_connected_headset:
                flag == 2 ?R.string.notiview_limit_opt_unconnected_headset:
                flag == 4 ?R.string.notiview_limit_opt_connected_bluetooth:0;
        if( stringId != 0) {
            views.setTextViewText(R.id.use_limit_mode_text, context.getText(stringId));
        }

        // From API 21 a different go-to-app icon replaces the layout default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            views.setImageViewResource(R.id.goto_app_icon_imageview, R.drawable.notiview_go_app_lollipop);
        }

        int textColor;
        // 音量制限の状態でアイコンを変更する（3: 音量制限オフ）
        if( PreferenceStore.getVolumeCheckMode(context) == PreferenceStore.ENABLE_FEATURE_NO) {
            views.setImageViewResource(R.id.use_limit_icon, R.drawable.notiview_limit_off);
            views.setTextColor(R.id.use_limit_text, Color.parseColor("#999999"));
            textColor = (Color.parseColor("#999999"));
        } else {
            views.setImageViewResource(R.id.use_limit_icon, R.drawable.notiview_limit_on);
            views.setTextColor(R.id.use_limit_text, Color.parseColor("#1581BE"));
            textColor = (Color.parseColor("#1581BE"));
        }
        views.setTextColor(R.id.use_limit_mode_text, textColor);

        // 0:すぐに固定 1:画面オフ時に固定
        flag = PreferenceStore.getLastFreezeVolumeMode(context);
        // 0 means freeze immediately and 1 means freeze when the screen turns off. Any other value
        // leaves the layout text in place.
        stringId = (flag == 0) ? R.string.notiview_freeze_now :
                   (flag == 1)? R.string.notiview_freeze_when_screen_off: 0;
        if( stringId != 0) {
            views.setTextViewText(R.id.use_freeze_mode_text, context.getText(stringId));
        }

        // 音量固定の状態でアイコンを変更する（2: 音量固定オフ）
        if( PreferenceStore.getEnableFreezeMode(context) == 2) {
            views.setImageViewResource(R.id.use_freeze_icon, R.drawable.notiview_lock_off);
            views.setTextColor(R.id.use_freeze_text, Color.parseColor("#999999"));
            textColor = (Color.parseColor("#999999"));
        } else {
            views.setImageViewResource(R.id.use_freeze_icon, R.drawable.notiview_lock_on);
            views.setTextColor(R.id.use_freeze_text, Color.parseColor("#1581BE"));
            textColor = (Color.parseColor("#1581BE"));
        }
        views.setTextColor(R.id.use_freeze_mode_text, textColor);
        return views;
    }


    public static RemoteViews buildExtendedLimitViews(Context context) {
        // Uses the expanded layout but sets the same view ids with the same rules as
        // buildLimitViews, so both layouts must define these ids.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notibarview_extend );
        // 0:常時 1:ヘッドセット接続時 2:ヘッドセット未接続時 4:Bluetooth接続時
        int flag = PreferenceStore.getLastLimitVolumeMode(context);
        int stringId = flag == 0 ?R.string.notiview_limit_opt_always:
                       flag == 1 ?R.string.notiview_limit_opt_connected_headset:
                       flag == 2 ?R.string.notiview_limit_opt_unconnected_headset:
                       flag == 4 ?R.string.notiview_limit_opt_connected_bluetooth:0;
        if( stringId != 0) {
            views.setTextViewText(R.id.use_limit_mode_text, context.getText(stringId));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            views.setImageViewResource(R.id.goto_app_icon_imageview, R.drawable.notiview_go_app_lollipop);
        }

        // 音量制限の状態でアイコンを変更する（3: 音量制限オフ）
        int textColor ;
        // Same colouring rule as the collapsed view: grey when limiting is off, blue for any
        // active mode.
        if( PreferenceStore.getVolumeCheckMode(context) == PreferenceStore.ENABLE_FEATURE_NO) {
            views.setImageViewResource(R.id.use_limit_icon, R.drawable.notiview_limit_off);
            views.setTextColor(R.id.use_limit_text, Color.parseColor("#999999"));
            textColor = Color.parseColor("#999999");
        } else {
            views.setImageViewResource(R.id.use_limit_icon, R.drawable.notiview_limit_on);
            views.setTextColor(R.id.use_limit_text, Color.parseColor("#1581BE"));
            textColor = Color.parseColor("#1581BE");
        }
        views.setTextColor(R.id.use_limit_mode_text, textColor);

        // 0:すぐに固定 1:画面オフ時に固定
        flag = PreferenceStore.getLastFreezeVolumeMode(context);
        stringId = (flag == 0) ? R.string.notiview_freeze_now :
                   (flag == 1)? R.string.notiview_freeze_when_screen_off: 0;
        if( stringId != 0) {
            views.setTextViewText(R.id.use_freeze_mode_text, context.getText(stringId));
        }

        // 音量固定の状態でアイコンを変更する（2: 音量固定オフ）
        if( PreferenceStore.getEnableFreezeMode(context) == 2) {
            views.setImageViewResource(R.id.use_freeze_icon, R.drawable.notiview_lock_off);
            views.setTextColor(R.id.use_freeze_text, Color.parseColor("#999999"));
            textColor = Color.parseColor("#999999");
        } else {
            views.setImageViewResource(R.id.use_freeze_icon, R.drawable.notiview_lock_on);
            views.setTextColor(R.id.use_freeze_text, Color.parseColor("#1581BE"));
            textColor = Color.parseColor("#1581BE");
        }
        views.setTextColor(R.id.use_freeze_mode_text, textColor);
        return views;
    }



    /**
     *  通知バーの制御を行う
     */
    public static void showNotification(final Context context) {
        try {
            // When the user has hidden the notification bar, nothing is posted or started and any
            // existing notification is left untouched.
            if( PreferenceStore.getVisibleNotiBar(context) == false) {
                return ;
            }
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 nothing is posted here; the call goes to
                // VolumeLimiterService.startLimiter and returns.
                VolumeLimiterService.startLimiter(context);
                return ;
            } else {
                // Passes true so that tapping the body opens the app. Notifying again under id 1
                // replaces the previous notification, which is how each toggle redraws it.
                Notification notification = buildNotification(context, true);
                if (notification != null) {
                    NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
                    notificationManagerCompat.notify(1, notification);
                }
            }
        } catch( Exception e ) { e.printStackTrace(); }
    }

    /**
     * 通知バーから自分の情報を削除する
     */
    public static void cancelNotification(final Context context) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels id 1, the same id that showNotification posts under below API 26.
        notificationManager.cancel(1);
    }

}
