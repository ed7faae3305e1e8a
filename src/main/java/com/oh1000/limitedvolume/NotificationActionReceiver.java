/*
 * Handles the three notification-bar buttons, which arrive as broadcasts: one toggles volume
 * limiting, one toggles volume freezing and one opens MainActivity. onReceive checks the pattern
 * lock first, and while it is locked any button only opens MainActivity. Otherwise a toggle flips
 * its stored mode in PreferenceStore, restoring the last chosen mode when switching on, then calls
 * NotificationHelper.showNotification so the buttons redraw. Each press is logged to Firebase
 * Analytics through logEvent.
 */
package com.oh1000.limitedvolume;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.oh1000.limitedvolume.patternlock_util.PatternLockState;

/**
 *
 * 通知バーのボタンルーチン。
 * １．音声の設定制限をON/OFFする
 * ２．音声の音量固定をON/OFFする
 * ３．アプリを直接起動する
 *
 */
public class NotificationActionReceiver extends BroadcastReceiver {
	
	/**
	 * Created on the first logEvent call and reused for later events on this receiver instance.
	 */
	private  FirebaseAnalytics analytics = null;
	/**
	 * Sends a SELECT_CONTENT event with "menu" set to the button name and "status" to the outcome,
	 * such as "limit" and "on". Any failure is printed and swallowed, so logging cannot stop the
	 * button's action.
	 */
	private void logEvent(Context context,
						  String screenName, String itemid/*該当項目の変数*/, String itemType) {
		try {
			if (analytics == null) {
				analytics = FirebaseAnalytics.getInstance(context);
			}
			Bundle parameters = new Bundle();
			parameters.putString("menu", itemid);
			parameters.putString("status", itemType);

			analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, parameters);
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	 /**
	  * Priority 1000 only affects the order of ordered broadcasts. Headset plug is included, but
	  * onReceive does nothing with it.
	  */
	 public IntentFilter createIntentFilter() {
    	//フィルター
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		filter.addAction("com.oh1000.LimitedVolume.noti_action_limit");
		filter.addAction("com.oh1000.LimitedVolume.noti_action_freeze");
		filter.addAction("com.oh1000.LimitedVolume.noti_action_goto_app");
		filter.setPriority(1000);
		return filter;
    }
   

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		try {
			// パターンロック中の場合はアプリ起動だけとする
			if (PatternLockState.isLocked(context) && !action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
				// Headset plug is excluded above, so any action other than the limit and freeze
				// buttons is logged as "goto app". The "(patternlock)" suffix keeps these presses
				// apart from unlocked ones.
				String name  = action.equalsIgnoreCase("com.oh1000.LimitedVolume.noti_action_limit") ? "limit" :
						       action.equalsIgnoreCase("com.oh1000.LimitedVolume.noti_action_freeze") ? "lock" :"goto app" ;
				logEvent(context, "notibar action", name + "(patternlock)", "start");
				Intent i = new Intent(context, MainActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|
							   Intent.FLAG_ACTIVITY_NEW_TASK|
							   Intent.FLAG_ACTIVITY_CLEAR_TOP|
							   Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				context.startActivity(i);
				// Collapses open system dialogs such as the notification shade. It is sent here
				// because the return below skips the same broadcast at the end of onReceive.
				context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
				return ;
			}
		}catch( Exception e) { e.printStackTrace(); return ; }

		try {
			// 音量設定ボタンが押された場合
			if( action.equalsIgnoreCase("com.oh1000.LimitedVolume.noti_action_limit")) {
				// ENABLE_FEATURE_NO means limiting is off and any other value is an active limit
				// mode. A press therefore turns limiting on when it is off, and off from any mode.
				int mode =  PreferenceStore.getVolumeCheckMode(context);
				// 3: 音量制限オフ
				if( mode == PreferenceStore.ENABLE_FEATURE_NO){
					// Switching on restores the last chosen mode rather than a fixed default. The
					// notification labels the button with this same mode.
					mode = PreferenceStore.getLastLimitVolumeMode(context);
					PreferenceStore.setVolumeCheckMode(context, mode);
					logEvent(context, "notibar action", "limit", "on");
					AudioManager audioManager = (AudioManager) context.getSystemService( Context.AUDIO_SERVICE);
					// Each frozen stream's current volume is written back unchanged, with flags 0
					// so no volume UI appears.
					if( PreferenceStore.getFreezeVolumeRing(context)) {
						int volume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
						audioManager.setStreamVolume(AudioManager.STREAM_RING, volume, 0);
					}
					if( PreferenceStore.getFreezeVolumeMusic(context)) {
						int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
					}
				} else {
					// Only the check mode is overwritten and the last limit mode is kept, so the
					// next press can restore it.
					PreferenceStore.setVolumeCheckMode(context, PreferenceStore.ENABLE_FEATURE_NO);
					logEvent(context, "notibar action", "limit", "off");
				}
				// Redraws the notification so the icon and colours match the mode just stored.
				NotificationHelper.showNotification(context);

				return;
			}
			// 音量固定ボタンが押された場合
			if (action.equalsIgnoreCase("com.oh1000.LimitedVolume.noti_action_freeze")) {
				// 2 means freezing is off; any other value is a freeze mode.
				int mode = PreferenceStore.getEnableFreezeMode(context);
				// 2: 音量固定オフ
				if( mode == 2) {
					mode = PreferenceStore.getLastFreezeVolumeMode(context);
					PreferenceStore.setEnableFreezeMode(context, mode);
					AudioManager audioManager = (AudioManager) context.getSystemService( Context.AUDIO_SERVICE);
					// Snapshots the current music and ring volumes. In the immediate freeze mode,
					// VolumeEventReceiver.restoreFrozenVolume writes these values back whenever a
					// stream moves away from them.
					int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					PreferenceStore.setFreezeVolumeValueNowMusic(context, volume);
					volume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
					PreferenceStore.setFreezeVolumeValueNowRing(context, volume);
					logEvent(context, "notibar action", "lock", "on");
				} else {
					PreferenceStore.setEnableFreezeMode(context, 2);
					logEvent(context, "notibar action", "lock", "off");
				}

				NotificationHelper.showNotification(context);
				return;
			}
			// アプリ起動ボタン以外は何もしない
			if (!action.equalsIgnoreCase("com.oh1000.LimitedVolume.noti_action_goto_app")) {
				return;
			}
			// アプリ起動ボタンが押された場合
			logEvent(context, "notibar action", "goto app", "start");
			Intent i = new Intent(context, MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|
						   Intent.FLAG_ACTIVITY_NEW_TASK|
						   Intent.FLAG_ACTIVITY_CLEAR_TOP|
						   Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(i);
		} catch( Exception e) {
			e.printStackTrace();
			return ;
		}
        try {
            // Only the go-to-app path reaches this; the two toggles return earlier and leave the
            // shade open. A failure is ignored because the activity has already been started.
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        } catch (Exception e) {}
	}
}
