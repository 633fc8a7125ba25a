/*
 * Reads the device IMEI synchronously and hands it to the callback on the calling thread, exactly
 * once, giving null when it can't be read.
 */
package device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import core.ResultCallback;

public class ImeiProvider {

    /**
     * Answers the device IMEI, or null when READ_PHONE_STATE is not granted or the device gives
     * none.
     */
    public static void fetch(Context context, ResultCallback<String> callback) {
        String imei = null;
        // Without READ_PHONE_STATE, the telephony service is never queried.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                if (manager != null) {
                    // API 26 (O) and later use getImei; older releases only have getDeviceId.
                    imei = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? manager.getImei() : manager.getDeviceId();
                }
            } catch (SecurityException ignored) {
                // Android 10+ keeps the IMEI from apps without the privileged permission.
            }
        }
        // Reached on every path, so the caller always gets an answer.
        callback.onResult(imei);
    }
}
