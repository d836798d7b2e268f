/*
 * Plays a one-shot vibration described by JSON holding equal-length "timings" and "amplitudes"
 * arrays. Nothing happens if either array is missing or their lengths differ. Parse and vibrator
 * errors are sent to the crash reporter instead of being thrown.
 */
package accessibility;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velrimex.barrage.MyApp;
import com.tencent.bugly.crashreport.CrashReport;

/**
 * 震动助手
 */

public class VibrationHelper {

    public static void vibrateFromJson(String vibrationJson) {
        try {
            JSONObject jsonObject = JSON.parseObject(vibrationJson);
            // 震动时长
            long[] timings = jsonObject.getObject("timings", long[].class);
            // 强度
            int[] amplitudes = jsonObject.getObject("amplitudes", int[].class);
            // Example input: {"timings":[0,200,100,300],"amplitudes":[0,255,0,128]} holds four
            // matching segments. A third timing would fail the length check.
            if (timings != null && amplitudes != null && timings.length == amplitudes.length) {
                Vibrator vibrator =  (Vibrator) MyApp.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // A repeat index of -1 plays the waveform once; each timing lasts for the
                    // amplitude at the same index.
                    vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1));
                } else {
                    // Before Android 8.0, amplitudes are ignored and the timings are used as an
                    // alternating off/on pattern, starting with a delay.
                    vibrator.vibrate(timings, -1);
                }
            }
        } catch (Exception e ) {
            // 异常上报
            CrashReport.postCatchedException(e);
        }
    }
}
