// Stand-in for the phone's Honor ads identifier service, which no registry here serves: it
// answers from the device's state (Settings.Secure "honor_oaid" and "limit_ad_tracking") and
// fails when the device has no id.
package com.hihonor.ads.identifier;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;

public class AdvertisingIdClient {

    public static boolean isAdvertisingIdAvailable(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), "honor_oaid") != null;
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        String id = Settings.Secure.getString(context.getContentResolver(), "honor_oaid");
        if (id == null) {
            throw new IOException("no advertising id on this device");
        }
        Info info = new Info();
        info.id = id;
        info.isLimit = Settings.Secure.getInt(context.getContentResolver(), "limit_ad_tracking", 0) == 1;
        return info;
    }

    public static class Info {
        public String id;
        public boolean isLimit;
    }
}
