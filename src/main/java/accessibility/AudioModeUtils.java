/*
 * Switches the device ringer between normal and silent. On Android 7.0 and later, checkDndAccess
 * makes sure the app holds notification policy access and opens the system settings screen when it
 * does not. The two setters change the ringer mode through the application-wide AudioManager, so
 * checkDndAccess should be called first, because any exception from the change is swallowed and
 * leaves the mode unchanged.
 */
package accessibility;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;

import com.velrimex.barrage.MyApp;

public class AudioModeUtils {
	/**
	 * 检测是否开启通知权限
	 */
	public static boolean checkDndAccess(Context context) {
		//android 7.0不开启不能操作静音功能
		try {
			NotificationManager noti = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// A false return means the settings screen was just opened and the caller should stop.
			// Earlier versions, and any exception thrown here, fall through to true.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !noti.isNotificationPolicyAccessGranted()) {
		 		context.startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
		 		return false;
		    }
		}catch(Exception e) {
			e.printStackTrace();
		}
	    return true;
	}

	/**
	 * 设置响铃
	 */
	public static void setRingerNormal() {
		try {
			AudioManager am = (AudioManager) MyApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
			if (am != null) {
				am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				am.getStreamVolume(AudioManager.STREAM_RING);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置静音
	 */
	public static void setRingerSilent() {
		try {
			AudioManager am = (AudioManager) MyApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
			if (am != null) {
				am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				am.getStreamVolume(AudioManager.STREAM_RING);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	
	
}
